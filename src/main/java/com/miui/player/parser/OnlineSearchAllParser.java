package com.miui.player.parser;

import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.Subscription;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Album;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.online.model.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens a mixed search response into one list_dynamic container.
 */
public class OnlineSearchAllParser implements AbsNormalOnlineParser<DisplayItem> {
    public static OnlineSearchAllParser create() {
        return new OnlineSearchAllParser();
    }

    @Override
    public DisplayItem parse(String str) throws Throwable {
        Response response = null;
        // Null or empty input skips parsing and yields an empty container instead of throwing.
        if (!TextUtils.isEmpty(str)) {
            response = (Response) JSON.parseObject(str, new TypeReference<RawResponse<OnlineSearchAllParser.Response>>() {
            }).response;
        }
        return responseToItem(response);
    }

    private DisplayItem responseToItem(Response response) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "list_dynamic";
        displayItem.children = new ArrayList();
        // Each of the five lists may be absent or empty, and each one is skipped independently of
        // the others.
        if (!(response == null || response.content == null)) {
            List<AbsNormalOnlineParser.MusicTrack> list = response.content.songList;
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    displayItem.children.add(songToDisplayItem(list.get(i), response.keyword));
                }
            }
            List<AbsNormalOnlineParser.SearchSinger> list2 = response.content.artistList;
            if (list2 != null && list2.size() > 0) {
                for (int i2 = 0; i2 < list2.size(); i2++) {
                    displayItem.children.add(artistToDisplayItem(list2.get(i2), response.keyword));
                }
            }
            List<AbsNormalOnlineParser.MusicAlbum> list3 = response.content.albumList;
            if (list3 != null && list3.size() > 0) {
                for (int i3 = 0; i3 < list3.size(); i3++) {
                    displayItem.children.add(albumToDisplayItem(list3.get(i3), response.keyword));
                }
            }
            List<AbsNormalOnlineParser.Playlist> list4 = response.content.songGroupList;
            if (list4 != null && list4.size() > 0) {
                for (int i4 = 0; i4 < list4.size(); i4++) {
                    displayItem.children.add(songGroupToDisplayItem(list4.get(i4), response.keyword));
                }
            }
            List<AbsNormalOnlineParser.MusicVideo> list5 = response.content.videoList;
            if (list5 != null && list5.size() > 0) {
                for (int i5 = 0; i5 < list5.size(); i5++) {
                    displayItem.children.add(videoToDisplayItem(list5.get(i5), response.keyword));
                }
            }
        }
        return displayItem;
    }

    /**
     * Song items get no image and no click subscription, unlike the other four kinds of item.
     */
    private DisplayItem songToDisplayItem(AbsNormalOnlineParser.MusicTrack musicTrack, String str) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.id = String.valueOf(musicTrack.contentId);
        displayItem.title = DisplayItemUtils.addSearchHighlight(musicTrack.title, str);
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "cell_listitem_searchinstantsong";
        displayItem.uiType.extra = new ArrayMap();
        displayItem.uiType.extra.put("is_doubleline", String.valueOf(1));
        displayItem.uiType.extra.put("html_tag_in_title", String.valueOf(1));
        Song song = musicTrack.toSong();
        displayItem.data = new MediaData();
        displayItem.data.type = "song";
        displayItem.data.setObject(song);
        return displayItem;
    }

    private DisplayItem artistToDisplayItem(AbsNormalOnlineParser.SearchSinger searchSinger, String str) {
        DisplayItem displayItem = new DisplayItem();
        // The item id comes from the singer record, while the click URI uses the id of the song
        // group converted from it.
        displayItem.id = String.valueOf(searchSinger.id);
        displayItem.title = DisplayItemUtils.addSearchHighlight(searchSinger.title, str);
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "cell_listitem_searchinstantartist";
        displayItem.uiType.extra = new ArrayMap();
        displayItem.uiType.extra.put("is_doubleline", String.valueOf(1));
        displayItem.uiType.extra.put("html_tag_in_title", String.valueOf(1));
        SongGroup songgroup = searchSinger.toSonggroup();
        displayItem.data = new MediaData();
        displayItem.data.type = "songgroup";
        displayItem.data.setObject(songgroup);
        addSubscription(displayItem, String.valueOf(songgroup.id), "artist");
        return displayItem;
    }

    private DisplayItem albumToDisplayItem(AbsNormalOnlineParser.MusicAlbum musicAlbum, String str) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.title = DisplayItemUtils.addSearchHighlight(musicAlbum.title, str);
        displayItem.id = musicAlbum.contentId;
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "cell_listitem_searchinstantalbum";
        displayItem.uiType.extra = new ArrayMap();
        displayItem.uiType.extra.put("html_tag_in_title", String.valueOf(1));
        Album album = musicAlbum.toAlbum();
        displayItem.img = new DisplayItem.Image();
        // This uses the 200-size image from the album's image set, which is null when the set is
        // missing. The dedicated album search uses pic_large_url instead.
        displayItem.img.url = musicAlbum.images == null ? null : musicAlbum.images.getImage200();
        displayItem.data = new MediaData();
        displayItem.data.type = "album";
        displayItem.data.setObject(album);
        addSubscription(displayItem, musicAlbum.contentId, "album");
        return displayItem;
    }

    private DisplayItem songGroupToDisplayItem(AbsNormalOnlineParser.Playlist playlist, String str) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.title = DisplayItemUtils.addSearchHighlight(playlist.title, str);
        displayItem.id = String.valueOf(playlist.contentId);
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "cell_listitem_searchinstantsonggroup";
        displayItem.uiType.extra = new ArrayMap();
        displayItem.uiType.extra.put("html_tag_in_title", String.valueOf(1));
        SongGroup songGroup = playlist.toSongGroup();
        displayItem.data = new MediaData();
        displayItem.data.type = "songgroup";
        displayItem.data.setObject(songGroup);
        // Playlists open under the "recommend" display path, which is the same target the playlist
        // search uses.
        addSubscription(displayItem, String.valueOf(playlist.contentId), "recommend");
        return displayItem;
    }

    private DisplayItem videoToDisplayItem(AbsNormalOnlineParser.MusicVideo musicVideo, String str) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.id = String.valueOf(musicVideo.content_id);
        displayItem.title = DisplayItemUtils.addSearchHighlight(musicVideo.title, str);
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "cell_listitem_searchinstantvideo";
        displayItem.uiType.extra = new ArrayMap();
        displayItem.uiType.extra.put("html_tag_in_title", String.valueOf(1));
        Video video = musicVideo.toVideo();
        displayItem.data = new MediaData();
        displayItem.data.type = "video";
        displayItem.data.setObject(video);
        addSubscription(displayItem, String.valueOf(musicVideo.content_id), "video");
        return displayItem;
    }

    /**
     * The subscription is added only when the item has data with a non-empty type. Every caller
     * here sets the type first, so each caller gets one.
     */
    private void addSubscription(DisplayItem displayItem, String str, String str2) {
        if (displayItem != null && displayItem.data != null && !TextUtils.isEmpty(displayItem.data.type)) {
            Subscription.Target target = new Subscription.Target();
            target.action = "view";
            target.pkg = "self";
            target.method = "activity";
            // The path is display/<kind>/<id>, and fullActivity is true only for "video" data. For
            // example, video 42 gives display/video/42 with fullActivity=true.
            target.uri = new Uri.Builder().scheme("miui-music").authority("display").appendPath(str2).appendPath(str).appendQueryParameter("anim", "overlap").appendQueryParameter("check_online_service", String.valueOf(true)).appendQueryParameter("fullActivity", String.valueOf("video".equals(displayItem.data.type))).build();
            displayItem.subscription = new Subscription();
            displayItem.subscription.subscribe("click", target);
        }
    }

    /**
     * The JSON keys albums, artists, playlists, songs and videos map onto these differently named
     * lists.
     */
    private static class Content {
        @JSONField(name = "albums")
        public List<AbsNormalOnlineParser.MusicAlbum> albumList;
        @JSONField(name = "artists")
        public List<AbsNormalOnlineParser.SearchSinger> artistList;
        @JSONField(name = "playlists")
        public List<AbsNormalOnlineParser.Playlist> songGroupList;
        @JSONField(name = "songs")
        public List<AbsNormalOnlineParser.MusicTrack> songList;
        @JSONField(name = "videos")
        public List<AbsNormalOnlineParser.MusicVideo> videoList;

        private Content() {
        }
    }

    private static class Response {
        @JSONField(name = "content")
        public Content content;
        @JSONField(name = "keyword")
        public String keyword;
        @JSONField(name = "length")
        public int length;
        @JSONField(name = "start")
        public int start;
        @JSONField(name = "total")
        public int total;

        private Response() {
        }
    }
}
