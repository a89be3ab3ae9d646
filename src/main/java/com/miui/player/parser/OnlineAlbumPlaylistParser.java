/*
 * Builds the song list for an album or playlist detail page. Each track becomes a double-line song
 * cell. When at least one track exists, a nesting loader footer is added that points at a
 * "similar" display URI. The album wins over the playlist, both for the list id and for which
 * footer is built. If neither is present, the id stays unset and no footer is added.
 */
package com.miui.player.parser;

import android.net.Uri;
import android.util.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.Parser;

import java.util.ArrayList;
import java.util.List;

public class OnlineAlbumPlaylistParser implements AbsNormalOnlineParser<DisplayItem> {
    /**
     * Sent as the length query parameter of the similar-items URI.
     */
    private static final String SIMILAR_PAGE_LENGTH_LIMITE = "6";

    public static Parser create() {
        return new OnlineAlbumPlaylistParser();
    }

    @Override
    public DisplayItem parse(String jsonBody) throws Throwable {
        Response response = JSON.parseObject(jsonBody,
                new TypeReference<RawResponse<Response>>() {
                }).response;
        return getListDisplayItem(response);
    }

    private DisplayItem getListDisplayItem(Response response) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "list_dynamic_songgroup";
        displayItem.uiType.setParamInt("is_shuffle_play", 1);
        displayItem.children = new ArrayList<>();
        MusicAlbum musicAlbum = response.musicAlbum;
        Playlist playlist = response.playlist;
        if (musicAlbum != null) {
            displayItem.id = musicAlbum.contentId;
        } else if (playlist != null) {
            // The playlist id is numeric here, so it is turned into a string to match the album
            // case.
            displayItem.id = String.valueOf(playlist.contentId);
        }
        // musicListing must be present. Null or empty tracks give an empty children list with no
        // footer.
        List<MusicTrack> musicTracks = response.musicListing.tracks;
        if (musicTracks != null && musicTracks.size() > 0) {
            for (MusicTrack track : musicTracks) {
                // The title comes straight from the track, while the subtitle comes from the
                // converted Song's artist name.
                Song song = track.toSong();
                DisplayItem item = DisplayItem.createDisplayItem("cell_listitem_song_doubleline");
                item.title = track.title;
                item.subtitle = song.mArtistName;
                item.uiType.extra = new ArrayMap<>();
                item.uiType.extra.put("is_doubleline", String.valueOf(1));
                item.data = new MediaData();
                item.data.type = "song";
                item.data.setObject(song);
                displayItem.children.add(item);
            }

            // 最后添加相似推荐标签
            if (musicAlbum != null) {
                DisplayItem item1 = DisplayItem.createDisplayItem("loader_container_nesting");
                item1.next_url = new Uri.Builder()
                        .scheme("miui-music")
                        .authority("display")
                        .appendPath("similar")
                        .appendPath("album")
                        .appendQueryParameter("content_id", displayItem.id)
                        .appendQueryParameter("type", "album")
                        .appendQueryParameter("length", SIMILAR_PAGE_LENGTH_LIMITE)
                        .build()
                        .toString();
                item1.uiType.setParamInt("hide_footer_divider", 1);
                // Footers are replaced by a new one-item list rather than appended to.
                displayItem.footers = new ArrayList<>();
                displayItem.footers.add(item1);
            } else if (playlist != null) {
                DisplayItem item1 = DisplayItem.createDisplayItem("loader_container_nesting");
                item1.next_url = new Uri.Builder()
                        .scheme("miui-music")
                        .authority("display")
                        .appendPath("similar")
                        .appendPath("playlist")
                        .appendQueryParameter("content_id", displayItem.id)
                        .appendQueryParameter("type", "album")
                        .appendQueryParameter("length", SIMILAR_PAGE_LENGTH_LIMITE)
                        .build()
                        .toString();
                item1.uiType.setParamInt("hide_footer_divider", 1);
                displayItem.footers = new ArrayList<>();
                displayItem.footers.add(item1);
            }
        }
        return displayItem;
    }

    private static class Response {
        @JSONField(name = "musicalbum")
        public MusicAlbum musicAlbum;
        @JSONField(name = "playlist")
        public Playlist playlist;
        @JSONField(name = "musiclisting")
        public MusicListing musicListing;
    }
}
