/*
 * Parses the followed-artists response into DownloadPlayList entries typed as artists. parse reads
 * the JSON envelope with fastjson, and getFavoriteList converts each entry of the followedArtist
 * array in order.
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
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.List;

public class FavoriteArtistParser implements AbsNormalOnlineParser<List<DownloadPlayList>> {
    private static final String TAG = "FavoriteArtistParser";

    @Override
    public List<DownloadPlayList> parse(String remote) throws Throwable {
        // Empty input returns null, while a missing envelope or response returns an empty list.
        if (TextUtils.isEmpty(remote)) {
            MusicLog.e(TAG, "response is null!!!!!!!!!!!!!!");
            return null;
        }
        RawResponse<Response> raw = JSON.parseObject(remote,
                new TypeReference<RawResponse<Response>>() {
                });

        if (raw == null || raw.response == null) {
            return new ArrayList<DownloadPlayList>();
        }
        return getFavoriteList(raw.response);
    }

    public static Parser<List<DownloadPlayList>,String> create(){
        return new FavoriteArtistParser();
    }

    private static class Response {
        @JSONField(name = "start")
        public int start;
        @JSONField(name = "end")
        public int end;
        @JSONField(name = "total")
        public int total;
        /**
         * The followedArtist JSON key is mapped onto content.
         */
        @JSONField(name = "followedArtist")
        public List<ArtistItem> content;
    }

    private static class ArtistItem extends AbsNormalOnlineParser.AbsModelWithImage {
        @JSONField(name = "id")
        public long id;
        @JSONField(name = "title")
        public String title;

        /**
         * Every artist converts, using its id as the online id and its title as the name. A
         * missing id becomes "0", and missing images give a null picture URL.
         */
        public DownloadPlayList toSyncPlayList() {
            DownloadPlayList playlist = new DownloadPlayList();

            playlist.setOnlineId(String.valueOf(id));
            playlist.setPicUrl(images == null?null:images.getImage());
            playlist.setListType(PlaylistType.TYPE_ARTIST);
            playlist.setName(title);

            return playlist;
        }
    }

    private  List<DownloadPlayList> getFavoriteList(Response response) {
        List<DownloadPlayList> list = new ArrayList<DownloadPlayList>();
        // response is non-null here because parse checks it first; a null or empty artist array
        // yields an empty list.
        List<ArtistItem> content = response.content;
        if (content != null && content.size() > 0) {
            for (ArtistItem line : content) {
                DownloadPlayList playList = line.toSyncPlayList();
                if (playList!=null) {
                    list.add(playList);
                }
            }
        }
        return list;
    }
}
