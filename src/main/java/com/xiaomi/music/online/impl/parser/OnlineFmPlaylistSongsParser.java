/*
 * Builds a SongList from a JSON response that may hold its tracks either at the top level or under
 * musiclisting, and may carry a single artist for the whole list. parse unwraps the RawResponse
 * envelope. getSongList converts each track with MusicTrack.toSong and then, when both an artist
 * id and an artist name are present, writes them onto every song, replacing whatever toSong had
 * set.
 */
package com.xiaomi.music.online.impl.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongList;
import com.xiaomi.music.parser.Parser;

import java.util.ArrayList;
import java.util.List;

public class OnlineFmPlaylistSongsParser implements AbsNormalOnlineParser<SongList> {

    public static Parser create() {
        return new OnlineFmPlaylistSongsParser();
    }

    @Override
    public SongList parse(String json) throws Throwable {
        RawResponse<Response> response = JSON.parseObject(json,
                new TypeReference<RawResponse<Response>>() {
                });
        Response res = response.response;
        return getSongList(res);
    }

    private SongList getSongList(Response response) {
        SongList songList = new SongList();
        List<Song> list = new ArrayList<>();

        // The top-level tracks array wins whenever it is present, even when it is empty;
        // musiclisting is read only when the tracks key is absent, so {"tracks":[a,b]} yields two
        // songs whatever musiclisting holds.
        List<AbsNormalOnlineParser.MusicTrack> tracks = response.tracks == null ? response.musicListing.tracks : response.tracks;
        if (tracks != null && tracks.size() > 0) {
            for (AbsNormalOnlineParser.MusicTrack mt : tracks) {
                list.add(mt.toSong());
            }
        }
        songList.setContent(list);

        // Both values must be non-empty; with only one of them present, the per-track artist data
        // from toSong is left as it was.
        if (!TextUtils.isEmpty(response.mArtistId) && !TextUtils.isEmpty(response.mArtistName)) {
            for (Song song : songList) {
                song.mArtistId = response.mArtistId;
                song.mArtistName = response.mArtistName;
            }
        }
        return songList;
    }

    /**
     * Maps the keys artist_id, artist_name, tracks and musiclisting. getSongList uses the artist
     * pair only as an override applied after the tracks are converted.
     */
    private static class Response {
        @JSONField(name = "artist_id")
        public String mArtistId;

        @JSONField(name = "artist_name")
        public String mArtistName;

        @JSONField(name = "tracks")
        public List<MusicTrack> tracks;

        @JSONField(name = "musiclisting")
        public AbsNormalOnlineParser.MusicListing musicListing;

    }
}
