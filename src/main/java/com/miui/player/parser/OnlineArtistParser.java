/*
 * One parser class serves three artist tabs, chosen by the type given to create. Songs become a
 * shuffle-playable list, albums a two-column grid, and recommended playlists another two-column
 * grid. parse unwraps the response once and dispatches on mType. An empty body, or a missing or
 * empty list for that tab, gives an "emptyview" item with a tab-specific picture. Album and
 * playlist cells each carry a click subscription that opens the matching detail display.
 */
package com.miui.player.parser;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.Subscription;
import com.miui.player.display.model.UIType;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Album;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.parser.Parser;

import java.util.ArrayList;
import java.util.List;

public class OnlineArtistParser implements AbsNormalOnlineParser<DisplayItem> {
    public static final int TYPE_SONG = 1;
    public static final int TYPE_ALBUM = 2;
    public static final int TYPE_RECOMMEND = 3;
    /**
     * Fixed at construction. Values other than the three TYPE_ constants make parse return null.
     */
    private int mType;

    public static Parser create(int type) {
        return new OnlineArtistParser(type);
    }

    public OnlineArtistParser(int type) {
        mType = type;
    }

    @Override
    public DisplayItem parse(String body) throws Throwable {
        // An empty body skips JSON parsing and leaves response null. Each builder then returns its
        // empty view instead of throwing.
        Response response = null;
        if (!TextUtils.isEmpty(body)) {
            response = JSON.parseObject(body,
                    new TypeReference<RawResponse<Response>>() {
                    }).response;
        }
        switch (mType) {
            case TYPE_SONG:
                return getSongDisplayItem(response);
            case TYPE_ALBUM:
                return getAlbumDisplayItem(response);
            case TYPE_RECOMMEND:
                return getPlaylistDisplayItem(response);
        }
        return null;
    }

    private DisplayItem getSongDisplayItem(Response response) {
        if (response == null) return getEmptyView(TYPE_SONG);

        List<MusicTrack> musicTracks = response.songs;
        if (musicTracks == null || musicTracks.size() == 0) return getEmptyView(TYPE_SONG);

        DisplayItem item = new DisplayItem();
        item.uiType = new UIType();
        item.uiType.type = "list_dynamic_song";
        item.uiType.setParamInt("is_shuffle_play", 1);

        item.children = new ArrayList<>();
        for (MusicTrack track : musicTracks) {
            Song song = track.toSong();
            DisplayItem child = DisplayItem.createDisplayItem("cell_listitem_song");
            // Only the title is set on song cells; artist details travel in the Song object held
            // in data.
            child.title = song.mName;
            child.uiType.extra = new ArrayMap<>();
            child.uiType.extra.put("is_doubleline", String.valueOf(1));
            child.data = new MediaData();
            child.data.type = "song";
            child.data.setObject(song);
            item.children.add(child);
        }
        return item;
    }

    private DisplayItem getAlbumDisplayItem(Response response) {
        if (response == null) return getEmptyView(TYPE_ALBUM);

        List<MusicAlbum> albums = response.albums;
        if (albums == null || albums.size() == 0) return getEmptyView(TYPE_ALBUM);

        // The application context is used only to load string resources for the grid title.
        Context context = ApplicationHelper.instance().getContext();

        DisplayItem item = DisplayItem.createDisplayItem("grid_dynamic_album");
        item.uiType.extra = new ArrayMap<>();
        item.uiType.extra.put("column_num", "2");

        item.children = new ArrayList<>();
        // The title is formatted with the album count. Seven albums fill all_album_count with 7.
        item.title = context.getString(R.string.all_album_count, albums.size());
        for (MusicAlbum musicAlbum : albums) {

            Album album = musicAlbum.toAlbum();

            DisplayItem child = DisplayItem.createDisplayItem(
                    "cell_griditem_album_big_old");
            child.title = album.name;
            child.subtitle = musicAlbum.releaseYear;
            child.img = new DisplayItem.Image();
            child.img.url = album.pic_large_url;
            child.uiType.extra = new ArrayMap<>();
            child.uiType.extra.put("is_doubleline", String.valueOf(1));
            child.data = new MediaData();
            child.data.type = "album";
            child.data.setObject(album);

            Subscription.Target clickTarget = new Subscription.Target();
            clickTarget.action = "view";
            clickTarget.pkg = "self";
            clickTarget.method = "activity";
            clickTarget.uri = new Uri.Builder()
                    .scheme("miui-music")
                    .authority("display")
                    .appendPath("album")
                    .appendPath(String.valueOf(album.id))
                    .appendQueryParameter("anim", "overlap")
                    .appendQueryParameter("check_online_service", String.valueOf(true))
                    .build();
            child.subscription = new Subscription();
            child.subscription.subscribe("click", clickTarget);
            item.children.add(child);
        }
        return item;
    }

    private DisplayItem getPlaylistDisplayItem(Response response) {
        if (response == null) return getEmptyView(TYPE_RECOMMEND);

        List<Playlist> playlists = response.playlists;
        if (playlists == null || playlists.size() == 0) return getEmptyView(TYPE_RECOMMEND);

        Context context = ApplicationHelper.instance().getContext();

        DisplayItem item = DisplayItem.createDisplayItem("grid_dynamic_album");
        item.uiType.extra = new ArrayMap<>();
        item.uiType.extra.put("column_num", "2");

        item.children = new ArrayList<>();
        // Formatted with the playlist count, in the same way as the album grid title.
        item.title = context.getString(R.string.all_playlist_count, playlists.size());
        for (Playlist playlist : playlists) {

            SongGroup songGroup = playlist.toSongGroup();

            DisplayItem child = DisplayItem.createDisplayItem(
                    "cell_griditem_songgroup_withplay");
            child.title = songGroup.name;
            child.img = new DisplayItem.Image();
            child.img.url = songGroup.pic_large_url;
            child.uiType.extra = new ArrayMap<>();
            child.uiType.extra.put("is_doubleline", String.valueOf(1));
            child.data = new MediaData();
            child.data.type = "songgroup";
            child.data.setObject(songGroup);

            Subscription.Target clickTarget = new Subscription.Target();
            clickTarget.action = "view";
            clickTarget.pkg = "self";
            clickTarget.method = "activity";
            clickTarget.uri = new Uri.Builder()
                    .scheme("miui-music")
                    .authority("display")
                    .appendPath("recommend")
                    .appendPath(String.valueOf(songGroup.id))
                    .appendQueryParameter("anim", "overlap")
                    .appendQueryParameter("check_online_service", String.valueOf(true))
                    .build();
            child.subscription = new Subscription();
            child.subscription.subscribe("click", clickTarget);
            item.children.add(child);
        }
        return item;
    }

    /**
     * Every tab shares the no-results title. The picture is chosen by type, and TYPE_RECOMMEND
     * reuses the no-album picture. Any other type leaves the image URL null.
     */
    private DisplayItem getEmptyView(int type) {
        Context context = ApplicationHelper.instance().getContext();

        DisplayItem item = new DisplayItem();
        item.uiType = new UIType();
        item.uiType.type = "emptyview";
        item.img = new DisplayItem.Image();
        item.title = context.getString(R.string.no_results_return);

        switch (type) {
            case TYPE_SONG:
                item.img.url = UIHelper.getUriByResourceId(context.getResources(),
                        R.drawable.empty_page_no_track).toString();
                break;
            case TYPE_ALBUM:
                item.img.url = UIHelper.getUriByResourceId(context.getResources(),
                        R.drawable.empty_page_no_album).toString();
                break;
            case TYPE_RECOMMEND:
                item.img.url = UIHelper.getUriByResourceId(context.getResources(),
                        R.drawable.empty_page_no_album).toString();
                break;
        }
        return item;
    }

    /**
     * All three lists are mapped, but each parse reads only the one that matches mType.
     */
    private static class Response {
        @JSONField(name = "songs")
        public List<AbsNormalOnlineParser.MusicTrack> songs;

        @JSONField(name = "albums")
        public List<AbsNormalOnlineParser.MusicAlbum> albums;

        @JSONField(name = "playlists")
        public List<Playlist> playlists;
    }
}
