/*
 * Parses a page of similar songs into a shuffle-playable song group and computes the URL of the
 * following page. setStartUrl must be called before parse for paging to work, because
 * generateNextUrl returns null while mStartUrl is unset. parse converts each track to a Song cell,
 * then sets next_url from the page's start and total. An empty page returns early with next_url
 * left unset.
 */
package com.miui.player.parser;

import android.util.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.Parser;

import java.util.ArrayList;

public class SimilarSongParser implements PageableUrl, Parser<DisplayItem, String> {

    /**
     * Upper bound on the start value; once start reaches 10, no further page is requested.
     */
    private static final int MAX_PAGE = 10;

    private String mStartUrl;

    @JSONType
    /* package */static class MusicTrackListResponse {
        @JSONField
        public int total;

        @JSONField
        public int start;

        @JSONField
        public ArrayList<AbsNormalOnlineParser.MusicTrack> content;
    }

    public static Parser create() {
        return new SimilarSongParser();
    }

    @Override
    public void setStartUrl(String url) {
        mStartUrl = url;
    }

    @Override
    public String generateNextUrl(int start, int total) {
        // Without a start URL there is nothing to page from.
        if (mStartUrl == null) {
            return null;
        }
        // Example: start 3 with total 20 asks for start 4, while start 10, or start 5 with total
        // 5, ends paging with null.
        if (start >= MAX_PAGE || start >= total) {
            return null;
        }
        // Passes mStartUrl, the key start and the value start + 1 to concatQuery.
        return NetworkUtil.concatQuery(mStartUrl, "start", String.valueOf(start + 1));
    }

    @Override
    public DisplayItem parse(String r) throws Throwable {
        DisplayItem root = new DisplayItem();
        root.uiType = new UIType();
        root.uiType.type = "list_dynamic_songgroup";
        root.uiType.setParamInt("is_shuffle_play", 1);
        root.children = new ArrayList<DisplayItem>();

        RawResponse<MusicTrackListResponse> response = JSON.parseObject(r, new TypeReference<RawResponse<MusicTrackListResponse>>() {
        });
        MusicTrackListResponse listResponse = response == null ? null : response.response;
        // A null wrapper, a null body or an empty content list returns the empty group.
        if (listResponse == null || listResponse.content == null || listResponse.content.isEmpty())
            return root;

        final ArrayList<AbsNormalOnlineParser.MusicTrack> tracks = listResponse.content;
        for (AbsNormalOnlineParser.MusicTrack track : tracks) {
            Song song = track.toSong();
            DisplayItem item = DisplayItem.createDisplayItem("cell_listitem_song_doubleline");
            item.title = track.title;
            item.subtitle = song.mArtistName;
            item.uiType.extra = new ArrayMap<String, String>();
            item.uiType.extra.put("is_doubleline", String.valueOf(1));
            item.data = new MediaData();
            item.data.type = "song";
            item.data.setObject(song);
            root.children.add(item);
        }

        root.next_url = generateNextUrl(listResponse.start, listResponse.total);

        return root;
    }
}
