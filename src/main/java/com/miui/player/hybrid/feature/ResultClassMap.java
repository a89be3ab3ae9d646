/*
 * Turns the extras of selected broadcasts into JSON for RegisterBroadcastObserver. A fixed,
 * unmodifiable map ties each known action to a ResultCarrier class. toJSONObject creates a fresh
 * carrier for the intent's action, lets it read the extras and serializes it. A step that fails
 * returns null, logging under the broadcast observer's tag.
 */
package com.miui.player.hybrid.feature;

import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;

import com.alibaba.fastjson.JSONObject;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicLog;

import java.util.Collections;
import java.util.Map;

/*package*/ final class ResultClassMap {
    /**
     * Written once in the static block below and read-only afterwards. All four playback actions
     * share the Playback carrier.
     */
    private static Map<String, Class<? extends ResultCarrier>> MAP;

    static {
        Map<String, Class<? extends ResultCarrier>> map = new ArrayMap<>();
        map.put("com.miui.player.metachanged", Playback.class);
        map.put("com.miui.player.queuechanged", Playback.class);
        map.put("com.miui.player.playbackcomplete", Playback.class);
        map.put("com.miui.player.playstatechanged", Playback.class);
        MAP = Collections.unmodifiableMap(map);
    }

    public static JSONObject toJSONObject(Intent intent) {
        final String TAG = RegisterBroadcastObserver.TAG;
        String action = intent.getAction();
        if (action == null) {
            MusicLog.e(TAG, "no action");
            return null;
        }

        // An action that is not in the map yields null, which is the case for every broadcast
        // other than the four playback ones.
        Class<? extends ResultCarrier> clz = MAP.get(action);
        if (clz == null) {
            MusicLog.e(TAG, "no carrier");
            return null;
        }

        try {
            // Reflective creation needs an accessible no-argument constructor in each carrier
            // class. A failure is logged and gives null.
            ResultCarrier carrier = clz.newInstance();
            // A carrier that returns false, such as Playback with null extras, gives null rather
            // than an empty object.
            if (carrier.fill(intent.getExtras())) {
                return JSON.toJSONObject(carrier);
            }
        } catch (InstantiationException e) {
            MusicLog.e(TAG, "action=" + action + ", clz=" + clz, e);
        } catch (IllegalAccessException e) {
            MusicLog.e(TAG, "action=" + action + ", clz=" + clz, e);
        }
        return null;
    }

    /**
     * Implemented by classes that copy broadcast extras into public fields for JSON serialization.
     */
    public interface ResultCarrier {
        /**
         * @param extras extras may be null
         * @return true 解析成功
         */
        boolean fill(Bundle extras);
    }

    @JsFeatureType
    public final static class Playback implements ResultCarrier {
        public boolean isBlocking;
        public boolean isPlaying;
        public String artistName;
        public String trackName;
        public String albumName;
        public String globalId;
        public String trackPath;
        public long position;
        public long duration;
        public long bufferedPos;
        public int  updateVersion;

        /**
         * Missing keys fall back to the Bundle defaults: null strings, false and 0. Example: a
         * playstatechanged broadcast with playing=true and position=5000 gives isPlaying true,
         * position 5000 and the rest at their defaults.
         */
        @Override
        public boolean fill(Bundle extras) {
            if (extras == null) {
                return false;
            }
            globalId = extras.getString("global_id");
            artistName = extras.getString("artist");
            albumName = extras.getString("album");
            trackName = extras.getString("track");
            trackPath = extras.getString("track_path");
            isBlocking = extras.getBoolean("blocking");
            isPlaying = extras.getBoolean("playing");
            position = extras.getLong("position");
            duration = extras.getLong("duration");
            bufferedPos = extras.getLong("buffered_pos");
            updateVersion = extras.getInt("update_version");
            return true;
        }
    }
}
