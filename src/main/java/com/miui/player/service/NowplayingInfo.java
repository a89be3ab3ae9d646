package com.miui.player.service;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.miui.player.content.preference.PreferenceCache;
import com.xiaomi.music.util.MusicLog;

/**
 * The last now-playing state, kept by MediaPlaybackService in PreferenceCache (shared by every
 * process) so that the UI can show it while the service is not bound.
 */
public class NowplayingInfo {
    private static final String TAG = "NowplayingInfo";
    private static final String PREF_NOWPLAYING_INFO = "nowplaying_info";

    public String globalId;
    public String trackName;
    public String artistName;
    public boolean isPlaying;

    /**
     * Returns null when the service has never saved a state.
     */
    public static NowplayingInfo load(Context context) {
        String json = PreferenceCache.getString(context, PREF_NOWPLAYING_INFO);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSON.parseObject(json, NowplayingInfo.class);
        } catch (RuntimeException e) {
            MusicLog.e(TAG, "bad nowplaying info, json=" + json, e);
            return null;
        }
    }

    void save(Context context) {
        PreferenceCache.setString(context, PREF_NOWPLAYING_INFO, JSON.toJSONString(this));
    }
}
