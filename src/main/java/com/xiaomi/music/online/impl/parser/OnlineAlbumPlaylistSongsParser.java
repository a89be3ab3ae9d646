/*
 * Turns a JSON track listing into a SongList. parse uses fastjson to unwrap the RawResponse
 * envelope, and getSongList converts each track found under the musiclisting key with
 * MusicTrack.toSong, keeping the response order.
 */
package com.xiaomi.music.online.impl.parser;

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

public class OnlineAlbumPlaylistSongsParser implements AbsNormalOnlineParser<SongList> {

    public static Parser create() {
        return new OnlineAlbumPlaylistSongsParser();
    }

    @Override
    public SongList parse(String json) throws Throwable {
        // The anonymous TypeReference subclass keeps the generic arguments at runtime, so fastjson
        // builds the nested Response inside RawResponse instead of a plain map.
        RawResponse<OnlineAlbumPlaylistSongsParser.Response> response = JSON.parseObject(json,
                new TypeReference<RawResponse<OnlineAlbumPlaylistSongsParser.Response>>() {
                });
        OnlineAlbumPlaylistSongsParser.Response res = response.response;
        return getSongList(res);
    }

    private SongList getSongList(Response response) {
        SongList songList = new SongList();
        List<Song> list = new ArrayList<>();
        List<AbsNormalOnlineParser.MusicTrack> tracks = response.musicListing.tracks;
        // A null or empty track list skips the loop, so the SongList still receives an empty
        // content list rather than none.
        if (tracks != null && tracks.size() > 0) {
            for (AbsNormalOnlineParser.MusicTrack mt : tracks) {
                list.add(mt.toSong());
            }
        }
        songList.setContent(list);
        return songList;
    }

    private static class Response {

        @JSONField(name = "musiclisting")
        public AbsNormalOnlineParser.MusicListing musicListing;

        @JSONField(name = "musicalbum")
        public AbsNormalOnlineParser.MusicAlbum musicAlbum;

        @JSONField(name = "playlist")
        public AbsNormalOnlineParser.Playlist playlist;

    }
}
