/*
 * Builds a mixed search result list from one response that carries songs, artists, albums,
 * playlists and videos. parse unwraps the RawResponse envelope, and responseToItem appends
 * children grouped by kind in that fixed order. One mapper per kind builds a cell whose title
 * highlights the keyword. Every mapper except the song one ends by calling addSubscription, which
 * attaches a click target to a display page keyed by kind and id; song cells get neither a
 * subscription nor an image.
 */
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

public class OnlineSearchAllParser implements AbsNormalOnlineParser<DisplayItem> {
    public static OnlineSearchAllParser create() {
        return new OnlineSearchAllParser();
    }

    /**
     * An empty or null body is not parsed; responseToItem then returns an empty list_dynamic item.
     */
    @Override
    public DisplayItem parse(String json) throws Throwable {
        Response response = null;
        if (!TextUtils.isEmpty(json)) {
            response = JSON.parseObject(json, new TypeReference<RawResponse<OnlineSearchAllParser.Response>>() {
            }).response;
        }
        return responseToItem(response);
    }

    /**
     * The parent item always gets a fresh child list, so callers see a non-null, possibly empty
     * list even when nothing matched.
     */
    private DisplayItem responseToItem(Response response) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "list_dynamic";
        displayItem.children = new ArrayList();
        // Each category is null-checked on its own, so a response missing one list still shows the
        // others. Children go in as songs first, then artists, albums, playlists and videos; for
        // example, 2 songs and 1 video give three children with the video last.
        if (!(response == null || response.content == null)) {
            List<AbsNormalOnlineParser.MusicTrack> songs = response.content.songList;
            if (songs != null && songs.size() > 0) {
                for (int i = 0; i < songs.size(); i++) {
                    displayItem.children.add(songToDisplayItem(songs.get(i), response.keyword));
                }
            }
            List<AbsNormalOnlineParser.SearchSinger> artists = response.content.artistList;
            if (artists != null && artists.size() > 0) {
                for (int i = 0; i < artists.size(); i++) {
                    displayItem.children.add(artistToDisplayItem(artists.get(i), response.keyword));
                }
            }
            List<AbsNormalOnlineParser.MusicAlbum> albums = response.content.albumList;
            if (albums != null && albums.size() > 0) {
                for (int i = 0; i < albums.size(); i++) {
                    displayItem.children.add(albumToDisplayItem(albums.get(i), response.keyword));
                }
            }
            List<AbsNormalOnlineParser.Playlist> songGroups = response.content.songGroupList;
            if (songGroups != null && songGroups.size() > 0) {
                for (int i = 0; i < songGroups.size(); i++) {
                    displayItem.children.add(songGroupToDisplayItem(songGroups.get(i), response.keyword));
                }
            }
            List<AbsNormalOnlineParser.MusicVideo> videos = response.content.videoList;
            if (videos != null && videos.size() > 0) {
                for (int i = 0; i < videos.size(); i++) {
                    displayItem.children.add(videoToDisplayItem(videos.get(i), response.keyword));
                }
            }
        }
        return displayItem;
    }

    /**
     * Song cells are double-line instant-search rows built from musicTrack.toSong(); no image or
     * click subscription is set here.
     */
    private DisplayItem songToDisplayItem(AbsNormalOnlineParser.MusicTrack musicTrack, String keyword) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.id = String.valueOf(musicTrack.contentId);
        displayItem.title = DisplayItemUtils.addSearchHighlight(musicTrack.title, keyword);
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

    /**
     * The item id comes from searchSinger.id, while the click URI uses the id of the converted
     * SongGroup, so the two values are taken from different objects.
     */
    private DisplayItem artistToDisplayItem(AbsNormalOnlineParser.SearchSinger searchSinger, String keyword) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.id = String.valueOf(searchSinger.id);
        displayItem.title = DisplayItemUtils.addSearchHighlight(searchSinger.title, keyword);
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

    /**
     * Album cells take their image from the 200 size of musicAlbum.images, left null when images
     * is missing, rather than from the converted album's pictures.
     */
    private DisplayItem albumToDisplayItem(AbsNormalOnlineParser.MusicAlbum musicAlbum, String keyword) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.title = DisplayItemUtils.addSearchHighlight(musicAlbum.title, keyword);
        displayItem.id = musicAlbum.contentId;
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "cell_listitem_searchinstantalbum";
        displayItem.uiType.extra = new ArrayMap();
        displayItem.uiType.extra.put("html_tag_in_title", String.valueOf(1));
        // The converted album is stored only as the media object; none of its fields feed the
        // cell's text or image.
        Album album = musicAlbum.toAlbum();
        displayItem.img = new DisplayItem.Image();
        displayItem.img.url = musicAlbum.images == null ? null : musicAlbum.images.getImage200();
        displayItem.data = new MediaData();
        displayItem.data.type = "album";
        displayItem.data.setObject(album);
        addSubscription(displayItem, musicAlbum.contentId, "album");
        return displayItem;
    }

    /**
     * Playlists open under the recommend display path keyed by contentId.
     */
    private DisplayItem songGroupToDisplayItem(AbsNormalOnlineParser.Playlist playlist, String keyword) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.title = DisplayItemUtils.addSearchHighlight(playlist.title, keyword);
        displayItem.id = String.valueOf(playlist.contentId);
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "cell_listitem_searchinstantsonggroup";
        displayItem.uiType.extra = new ArrayMap();
        displayItem.uiType.extra.put("html_tag_in_title", String.valueOf(1));
        SongGroup songGroup = playlist.toSongGroup();
        displayItem.data = new MediaData();
        displayItem.data.type = "songgroup";
        displayItem.data.setObject(songGroup);
        addSubscription(displayItem, String.valueOf(playlist.contentId), "recommend");
        return displayItem;
    }

    /**
     * Videos use content_id for both the item id and the URI; because data.type is video,
     * addSubscription sets fullActivity=true.
     */
    private DisplayItem videoToDisplayItem(AbsNormalOnlineParser.MusicVideo musicVideo, String keyword) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.id = String.valueOf(musicVideo.content_id);
        displayItem.title = DisplayItemUtils.addSearchHighlight(musicVideo.title, keyword);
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

    private void addSubscription(DisplayItem displayItem, String id, String kind) {
        if (displayItem != null && displayItem.data != null && !TextUtils.isEmpty(displayItem.data.type)) {
            Subscription.Target target = new Subscription.Target();
            target.action = "view";
            target.pkg = "self";
            target.method = "activity";
            target.uri = new Uri.Builder().scheme("miui-music").authority("display").appendPath(kind).appendPath(id).appendQueryParameter("anim", "overlap").appendQueryParameter("check_online_service", String.valueOf(true)).appendQueryParameter("fullActivity", String.valueOf("video".equals(displayItem.data.type))).build();
            displayItem.subscription = new Subscription();
            displayItem.subscription.subscribe("click", target);
        }
    }

    /**
     * Maps the JSON keys albums, artists, playlists, songs and videos to per-kind lists; any of
     * them may be absent and stay null.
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

    /**
     * content holds the per-kind lists and keyword feeds title highlighting; length, start and
     * total are mapped but not read by the mappers here.
     */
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
