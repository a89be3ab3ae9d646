/*
 * Integer codes for kinds of playlist, plus a helper that turns a short text name into one of
 * those codes. Negative codes mark local pseudo-lists such as recent downloads and now playing,
 * and the codes from 101 to 110 fall between TYPE_ONLINE_GT and TYPE_ONLINE_LT.
 */
package com.miui.player.content;

public interface PlaylistType {

    int TYPE_INVALID = -1;
    int TYPE_NORMAL = 0;
    int TYPE_PRESET = 1;

    int TYPE_ONLINE_GT = 100;
    int TYPE_PRESET_MUSIC = -2;
    int TYPE_FM = 101; // 私人FM
    @Deprecated
    int TYPE_BILLBOARD = 102; // 排行榜
    int TYPE_RECOMMEND = 103; // 推荐
    int TYPE_ARTIST = 104;// 歌手
    // 最近下载
    int TYPE_DOWNLOAD = -4;
    // 当前播放列表
    int TYPE_NOWPLAYING = -3;
    int TYPE_ONLINE_LT = 200;
    @Deprecated
    int TYPE_INDIVIDUATION_RECOMMEND = 109;
    int TYPE_ARTIST_ALBUM = 105;
    @Deprecated
    int TYPE_ARTIST_LIST = 106;
    @Deprecated
    int TYPE_SPECIAL = 107;
    @Deprecated
    int TYPE_FM_ARTIST = 108;
    @Deprecated
    int TYPE_LIVE_RADIO = 110;

    final class Helper {
        /**
         * Matching is exact and case-sensitive. A null or unknown name falls through every check
         * and gives TYPE_INVALID; for example "Album" returns -1 while "album" returns 105.
         */
        public static int fromString(String listType) {
            if ("fm".equals(listType)) return TYPE_FM;
            if ("billboard".equals(listType)) return TYPE_BILLBOARD;
            if ("recommend".equals(listType)) return TYPE_RECOMMEND;
            if ("artist".equals(listType)) return TYPE_ARTIST;
            if ("album".equals(listType)) return TYPE_ARTIST_ALBUM;
            if ("fm_artists".equals(listType)) return TYPE_FM_ARTIST;
            if ("playlist".equals(listType)) return TYPE_NORMAL;
            return TYPE_INVALID;
        }
    }
}
