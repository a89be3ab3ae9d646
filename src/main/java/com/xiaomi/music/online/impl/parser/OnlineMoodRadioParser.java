/*
 * Parses a paged JSON response whose content array holds tracks into a SongList, converting each
 * entry in order with MusicTrack.toSong. A missing response body, or an absent or empty content
 * array, returns a SongList on which setContent was never called.
 */
package com.xiaomi.music.online.impl.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongList;

import java.util.ArrayList;
import java.util.List;

public class OnlineMoodRadioParser implements AbsNormalOnlineParser<SongList> {

    public OnlineMoodRadioParser() {
    }

    public static OnlineMoodRadioParser create() {
        return new OnlineMoodRadioParser();
    }

    @Override
    public SongList parse(String json) throws Throwable {
        RawResponse<Response> response = JSON.parseObject(json,
                new TypeReference<RawResponse<Response>>() {
                });
        Response res = response.response;
        SongList songList = new SongList();
        // Checking res as well as content means an envelope without a response object still
        // returns a SongList instead of failing.
        if (res != null && res.content != null && !res.content.isEmpty()) {
            // Presized to the track count, since each entry becomes exactly one Song.
            List<Song> songs = new ArrayList<>(res.content.size());
            for (AbsNormalOnlineParser.MusicTrack mt : res.content) {
                songs.add(mt.toSong());
            }
            songList.setContent(songs);
        }
        return songList;
    }

    /**
     * start, length and total describe the page and are bound from JSON, but parse reads only
     * content.
     */
    private static class Response {
        @JSONField
        public int start;

        @JSONField
        public int length;

        @JSONField
        public int total;

        @JSONField
        public List<MusicTrack> content;
    }
}
