/*
 * Converts a JSON song-search response into a DisplayItem tree for a result list. parse decodes
 * the string into a RawResponse wrapper and passes its response body to responseToItem. That
 * method creates the root list and adds one child per track, each built by audioToItem. An empty
 * string, or a body with no content, still yields a root whose children list is empty rather than
 * null. The search keyword travels from the body into each child's highlighted title.
 */
package com.miui.player.parser;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.MusicTrackEvent;

import java.util.ArrayList;
import java.util.List;

public class OnlineSearchSongParser implements AbsNormalOnlineParser<DisplayItem> {

    /**
     * Fields map to the JSON keys named in their annotations; keyword and content are the two that
     * item building reads.
     */
    private static class Response {
        @JSONField(name = "total")
        public int total;
        @JSONField(name = "length")
        public int length;
        @JSONField(name = "start")
        public int start;
        @JSONField(name = "keyword")
        public String keyword;
        @JSONField(name = "content")
        public List<MusicTrack> content;
    }

    public static OnlineSearchSongParser create() {
        return new OnlineSearchSongParser();
    }

    @Override
    public DisplayItem parse(String responseString) throws Throwable {
        Response response = null;
        if (!TextUtils.isEmpty(responseString)) {
            // The anonymous TypeReference subclass keeps the full generic type at runtime, so
            // fastjson can build the nested Response instead of a plain map.
            RawResponse<Response> rawResponse = JSON.parseObject(responseString, new TypeReference<RawResponse<Response>>() {
            });
            response = rawResponse.response;
        }
        return responseToItem(response);
    }

    private DisplayItem responseToItem(Response response) {
        DisplayItem root = new DisplayItem();
        root.uiType = new UIType();
        root.uiType.type = "list_dynamic_song";
        root.children = new ArrayList<>();
        if (response == null || response.content == null) {
            return root;
        }
        String keyword = response.keyword;
        final List<MusicTrack> content = response.content;
        // An index loop is used so the child at position 0 can be told apart from the rest.
        for (int i = 0; i < content.size(); i++) {
            DisplayItem child = audioToItem(content.get(i), keyword);
            root.children.add(child);
            // the first result carries extra statistics info
            if (i == 0) {
                JSONObject extra = new JSONObject();
                // A new JSONObject is created for stat_info here, so the first child's statistics
                // object is not shared with any other item.
                extra.put("stat_to", Integer.valueOf(MusicTrackEvent.TO_FIREBASE));
                child.stat_info = new JSONObject();
                child.stat_info.put("extra", extra);
            }
        }
        return root;
    }

    /**
     * The track is converted to a Song once; that Song supplies the subtitle and is stored as the
     * item's media data. Example: artist A and album B give the subtitle "A | B", and a null name
     * shows as the text null through string concatenation.
     */
    private DisplayItem audioToItem(MusicTrack audio, String keyword) {
        Song song = audio.toSong();
        DisplayItem item = new DisplayItem();
        item.id = String.valueOf(audio.contentId);
        item.title = DisplayItemUtils.addSearchHighlight(audio.title, keyword);
        item.subtitle = song.mArtistName + " | " + song.mAlbumName;
        item.uiType = new UIType();
        item.uiType.type = "cell_listitem_song_doubleline_new";
        item.uiType.extra = new ArrayMap<>();
        item.uiType.extra.put("is_doubleline", String.valueOf(1));
        item.uiType.extra.put("html_tag_in_title", String.valueOf(1));
        item.img = new DisplayItem.Image();
        // A track without an images object leaves the cell with a null image URL instead of
        // failing.
        item.img.url = audio.images == null ? null : audio.images.getImage200();
        item.data = new MediaData();
        item.data.type = "song";
        item.data.setObject(song);
        return item;
    }
}
