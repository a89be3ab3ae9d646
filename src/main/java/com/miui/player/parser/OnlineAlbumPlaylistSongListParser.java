/*
 * Parses the same album/playlist response shape into a plain list of Song objects, one per track,
 * in track order. It is for callers that need playable songs rather than display items. Null or
 * empty tracks give an empty, non-null list.
 */
package com.miui.player.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.Parser;

import java.util.ArrayList;
import java.util.List;

public class OnlineAlbumPlaylistSongListParser implements AbsNormalOnlineParser<List<Song>> {

    public static Parser<List<Song>, String> create() {
        return new OnlineAlbumPlaylistSongListParser();
    }

    @Override
    public List<Song> parse(String jsonBody) throws Throwable {
        Response response = JSON.parseObject(jsonBody,
                new TypeReference<RawResponse<Response>>() {
                }).response;
        return getSongList(response);
    }

    private List<Song> getSongList(Response response) {
        List<Song> songList = new ArrayList<>();
        // The musiclisting object must be present in the JSON; only its tracks are read.
        List<MusicTrack> musicTracks = response.musicListing.tracks;
        if (musicTracks != null && musicTracks.size() > 0) {
            for (MusicTrack track : musicTracks) {
                Song song = track.toSong();
                songList.add(song);
            }
        }
        return songList;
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
