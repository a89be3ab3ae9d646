/*
 * Parses a favorites response into one mixed list of Song and DownloadPlayList objects. parse
 * reads the JSON envelope with fastjson, then getFavoriteList asks each item first for a Song and,
 * failing that, for a playlist, and keeps whichever it gets. Items of any other type are dropped.
 * The list is raw-typed, so callers tell the elements apart by their class.
 */
package com.miui.player.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.cloud.hungama.DownloadPlayList;
import com.miui.player.content.PlaylistType;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAllOnlineParser implements AbsNormalOnlineParser<List> {
    private static final String TAG = "FavoriteAllOnlineParser";

    @Override
    public List parse(String remote) throws Throwable {
        // Empty input returns null, whereas a response with no content returns an empty list.
        if (TextUtils.isEmpty(remote)) {
            MusicLog.e(TAG, "response is null!!!!!!!!!!!!!!");
            return null;
        }
        RawResponse<Response> raw = JSON.parseObject(remote,
                new TypeReference<RawResponse<Response>>() {
                });

        // A null envelope is passed on as a null response, which getFavoriteList turns into an
        // empty list.
        return getFavoriteList(raw != null ? raw.response : null);
    }

    /**
     * Factory typed as the generic Parser interface, so callers need not name this class.
     */
    public static Parser<List,String> create(){
        return new FavoriteAllOnlineParser();
    }

    /**
     * Paging envelope of the response; only content feeds the result.
     */
    private static class Response {
        @JSONField(name = "content")
        public List<FavoriteItem> content;
        @JSONField(name = "start")
        public int start;
        @JSONField(name = "length")
        public int length;
        @JSONField(name = "total")
        public int total;
    }

    private static class FavoriteItem extends AbsNormalOnlineParser.AbsModelWithImage {
        @JSONField(name = "type")
        public String type;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "content_id")
        public long contentId;
        @JSONField(name = "album_name")
        public String albumName;
        @JSONField(name = "album_id")
        public long albumId;

        /**
         * Only a track item becomes a Song. Its content id serves as both the local and the online
         * id, and its album id fills both album id fields; a missing id turns into "0". The cover
         * comes from images.getImage(), or is null when there are no images.
         */
        public Song toSong() {
            Song song = null;

            if (TextUtils.equals(type,"track")) {
                song = new Song();
                song.mAlbumId = String.valueOf(albumId);
                song.mAlbumName = albumName;
                song.mAlbumUrl = images!=null?images.getImage():null;
                song.mId  = String.valueOf(contentId);
                song.mName = title;
                song.mOnlineAlbumId = String.valueOf(albumId);
                song.mOnlineId = String.valueOf(contentId);
                song.mSource = 5;
            }

            return song;
        }

        /**
         * Only album and playlist items become a DownloadPlayList keyed by content id. An album is
         * named by album_name and typed as an artist album; a playlist is named by title and typed
         * as a recommended list. Other types return null.
         */
        public DownloadPlayList toSyncPlayList() {
            DownloadPlayList playlist = null;

            if (TextUtils.equals(type,"album")|| TextUtils.equals(type,"playlist")) {
                playlist = new DownloadPlayList();
                playlist.setOnlineId(String.valueOf(contentId));
                playlist.setPicUrl(images!=null?images.getImage():null);
                if (TextUtils.equals(type,"album")) {
                    playlist.setListType(PlaylistType.TYPE_ARTIST_ALBUM);
                    playlist.setName(albumName);
                } else {
                    playlist.setListType(PlaylistType.TYPE_RECOMMEND);
                    playlist.setName(title);
                }
            }

            return playlist;
        }
    }

    private  List getFavoriteList(Response response) {
        List list = new ArrayList();
        List<FavoriteItem> content = response != null ? response.content : null;
        if (content != null && content.size() > 0) {
            // Song is tried first, and continue skips the playlist conversion, so one item never
            // produces two entries.
            for (FavoriteItem line : content) {
                Song song = line.toSong();
                if (song != null) {
                    list.add(song);
                    continue;
                }

                DownloadPlayList playList = line.toSyncPlayList();
                if (playList!=null) {
                    list.add(playList);
                }
            }
        }
        return list;
    }
}
