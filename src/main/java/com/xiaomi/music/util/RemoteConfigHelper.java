/*
 * Resolves app configuration values by key through three layers: a built-in default from
 * DEFAULT_VALUES, then any value cached in the registered SharedPreferences, then the live value
 * from a registered IRemoteConfig. When a remote source is present its answer wins and is written
 * back into the preferences, so later reads made without a remote source still see the last remote
 * value. Both sources are injected through setters, kept in static fields guarded by one lock, and
 * either may be absent. getObject builds on getString to turn a JSON string value into an object.
 */
package com.xiaomi.music.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RemoteConfigHelper {

    private static final boolean DEFAULT_VALUE_DEV_ADMOB_TEST_SWITCH = true;
    private static final boolean DEFAULT_VALUE_IS_MAIN_PAGE_AD_OPEN = false;

    public static final String KEY_DEV_ADMOB_TEST_SWITCH = "dev_admob_test_switch";
    public static final String KEY_IS_MAIN_PAGE_AD_OPEN = "main_page_list";

    public static final String KEY_VOLLEY_CACHE_EXPIRATION = "volley_cache_expiration";
    private static final long DEFAULT_VALUE_VOLLEY_CACHE_EXPIRATION = 1800000L;

    public static final String KEY_NEW_USER_PROTECTION_INTERVAL = "new_user_protection_interval";
    // 默认以7天为周期
    private static final long DEFAULT_NEW_USER_PROTECTION_INTERVAL = 7 * 24L;

    public static final String KEY_ONLINE_SERVICE_BLACK_LIST = "online_service_black_list";
    private static final String DEFAULT_VALUE_ONLINE_SERVICE_BLACK_LIST = "";

    public static final String KEY_IS_NOWPLAYING_ALBUM_AD_OPEN = "nowplaying_album_ad";
    private static final boolean DEFAULT_VALUE_IS_NOWPLAYING_ALBUM_AD_OPEN = false;

    public static final String KEY_IS_LOCAL_SONG_LIST_AD_OPEN = "local_song_list_ad";
    private static final boolean DEFAULT_VALUE_IS_LOCAL_SONG_LIST_AD_OPEN = false;

    public static final String KEY_IS_DOWNLOADING_AD_OPEN = "downloading_ad";
    private static final boolean DEFAULT_VALUE_IS_DOWNLOADING_AD_OPEN = false;

    public static final String KEY_IS_FEED_FLOW_FIRST_AD_OPEN = "feed_flow_first_ad";
    private static final boolean DEFAULT_VALUE_IS_FEED_FLOW_FIRST_AD_OPEN = false;

    public static final String KEY_IS_FEED_FLOW_SECOND_AD_OPEN = "feed_flow_second_ad";
    private static final boolean DEFAULT_VALUE_IS_FEED_FLOW_SECOND_AD_OPEN = false;

    public static final String KEY_IS_BANNER_FIRST_AD_OPEN = "banner_first_ad";
    private static final boolean DEFAULT_VALUE_IS_BANNER_FIRST_AD_OPEN = false;

    public static final String KEY_IS_BANNER_SECOND_AD_OPEN = "banner_second_ad";
    private static final boolean DEFAULT_VALUE_IS_BANNER_SECOND_AD_OPEN = false;

    public static final String KEY_NOWPLAYING_AD = "nowplaying_ad";
    private static final String DEFAULT_VALUE_NOWPLAYING_AD = "";

    public static final String KEY_LOCAL_SONG_LIST_AD_POSITION = "local_song_list_ad_position";
    private static final long DEFAULT_VALUE_LOCAL_SONG_LIST_AD_POSITION = 5L;

    public static final String KEY_ONLINE_TAB_BUBBLE_IMG_URL = "online_tab_bubble_img_url";
    private static final String DEFAULT_VALUE_ONLINE_TAB_BUBBLE_IMG_URL = "";

    public static final String KEY_SHOW_ONLINE_PAGE_PERCENT = "show_online_page_percent";
    /**
     * This is an int, so it boxes to Integer in DEFAULT_VALUES. It must be read with getLong,
     * which casts through Number, because getBoolean or getString would fail the cast.
     */
    private static final int DEFAULT_SHOW_ONLINE_PAGE_PERCENT = 0;

    public static final String KEY_EXPOSURE_MIN_TIME = "key_exposure_min_time";
    /**
     * This is a public default of 1000, and it is also registered in DEFAULT_VALUES under
     * KEY_EXPOSURE_MIN_TIME.
     */
    public static final long VALUE_EXPOSURE_MIN_TIME = 1 * 1000L;

    public static final String KEY_NEED_REFRESH_INTERVAL_IN_MINUTES = "key_need_refresh_interval_in_minutes";
    /**
     * Evaluates to 240 and, like the exposure default, is public and also registered in
     * DEFAULT_VALUES.
     */
    public static final long VALUE_NEED_REFRESH_INTERVAL_IN_MINUTES = 4 * 60L;

    public static final String KEY_FEED_FLOW_AD_PARAM = "feed_flow_ad_param";
    private static final String DEFAULT_VALUE_FEED_FLOW_AD_PARAM = "";

    public static final String KEY_BANNER_AD_PARAM = "banner_ad_param";
    private static final String DEFAULT_VALUE_BANNER_AD_PARAM = "";

    public static final String KEY_BANNER_OP_PARAM = "banner_op_param";
    private static final String DEFAULT_VALUE_BANNER_OP_PARAM = "";

    public static final String KEY_SAVE_STATE_BUNDLE_CLEAR_SWITCH = "save_state_bundle_clear_switch";
    private static final boolean DEFAULT_VALUE_SAVE_STATE_BUNDLE_CLEAR_SWITCH = false;

    public static final String KEY_BUNDLE_CLEAR_THRESHOLD = "bundle_clear_threshold";
    private static final long DEFAULT_VALUE_BUNDLE_CLEAR_THRESHOLD = 500L;

    /**
     * Guards only the two static source references below; reads through those sources and of the
     * default map happen outside it.
     */
    private static final Object LOCK = new Object();

    /**
     * Every key passed to the getters must be registered here with a default of the matching type,
     * because the getters unbox or cast the default before consulting any other source.
     */
    protected static final Map<String, Object> DEFAULT_VALUES = new HashMap<>();

    static {
        DEFAULT_VALUES.put(KEY_DEV_ADMOB_TEST_SWITCH, DEFAULT_VALUE_DEV_ADMOB_TEST_SWITCH);
        DEFAULT_VALUES.put(KEY_IS_MAIN_PAGE_AD_OPEN, DEFAULT_VALUE_IS_MAIN_PAGE_AD_OPEN);
        DEFAULT_VALUES.put(KEY_VOLLEY_CACHE_EXPIRATION, DEFAULT_VALUE_VOLLEY_CACHE_EXPIRATION);
        DEFAULT_VALUES.put(KEY_NEW_USER_PROTECTION_INTERVAL, DEFAULT_NEW_USER_PROTECTION_INTERVAL);
        DEFAULT_VALUES.put(KEY_ONLINE_SERVICE_BLACK_LIST, DEFAULT_VALUE_ONLINE_SERVICE_BLACK_LIST);
        DEFAULT_VALUES.put(KEY_IS_NOWPLAYING_ALBUM_AD_OPEN, DEFAULT_VALUE_IS_NOWPLAYING_ALBUM_AD_OPEN);
        DEFAULT_VALUES.put(KEY_IS_LOCAL_SONG_LIST_AD_OPEN, DEFAULT_VALUE_IS_LOCAL_SONG_LIST_AD_OPEN);
        DEFAULT_VALUES.put(KEY_IS_DOWNLOADING_AD_OPEN, DEFAULT_VALUE_IS_DOWNLOADING_AD_OPEN);
        DEFAULT_VALUES.put(KEY_IS_FEED_FLOW_FIRST_AD_OPEN, DEFAULT_VALUE_IS_FEED_FLOW_FIRST_AD_OPEN);
        DEFAULT_VALUES.put(KEY_IS_FEED_FLOW_SECOND_AD_OPEN, DEFAULT_VALUE_IS_FEED_FLOW_SECOND_AD_OPEN);
        DEFAULT_VALUES.put(KEY_IS_BANNER_FIRST_AD_OPEN, DEFAULT_VALUE_IS_BANNER_FIRST_AD_OPEN);
        DEFAULT_VALUES.put(KEY_IS_BANNER_SECOND_AD_OPEN, DEFAULT_VALUE_IS_BANNER_SECOND_AD_OPEN);
        DEFAULT_VALUES.put(KEY_NOWPLAYING_AD, DEFAULT_VALUE_NOWPLAYING_AD);
        DEFAULT_VALUES.put(KEY_LOCAL_SONG_LIST_AD_POSITION, DEFAULT_VALUE_LOCAL_SONG_LIST_AD_POSITION);
        DEFAULT_VALUES.put(KEY_ONLINE_TAB_BUBBLE_IMG_URL, DEFAULT_VALUE_ONLINE_TAB_BUBBLE_IMG_URL);
        DEFAULT_VALUES.put(KEY_SHOW_ONLINE_PAGE_PERCENT, DEFAULT_SHOW_ONLINE_PAGE_PERCENT);
        DEFAULT_VALUES.put(RemoteConfigHelper.KEY_EXPOSURE_MIN_TIME, RemoteConfigHelper.VALUE_EXPOSURE_MIN_TIME);
        DEFAULT_VALUES.put(RemoteConfigHelper.KEY_NEED_REFRESH_INTERVAL_IN_MINUTES, RemoteConfigHelper.VALUE_NEED_REFRESH_INTERVAL_IN_MINUTES);
        DEFAULT_VALUES.put(KEY_FEED_FLOW_AD_PARAM, DEFAULT_VALUE_FEED_FLOW_AD_PARAM);
        DEFAULT_VALUES.put(KEY_BANNER_AD_PARAM, DEFAULT_VALUE_BANNER_AD_PARAM);
        DEFAULT_VALUES.put(KEY_BANNER_OP_PARAM, DEFAULT_VALUE_BANNER_OP_PARAM);
        DEFAULT_VALUES.put(KEY_SAVE_STATE_BUNDLE_CLEAR_SWITCH, DEFAULT_VALUE_SAVE_STATE_BUNDLE_CLEAR_SWITCH);
        DEFAULT_VALUES.put(KEY_BUNDLE_CLEAR_THRESHOLD, DEFAULT_VALUE_BUNDLE_CLEAR_THRESHOLD);
    }

    /**
     * This is the live remote source; while it is null, values come from the preferences cache or
     * the defaults.
     */
    private static IRemoteConfig sIRemoteConfig;
    public static void setIRemoteConfig(IRemoteConfig iRemoteConfig) {
        synchronized (LOCK) {
            sIRemoteConfig = iRemoteConfig;
        }
    }
    private static IRemoteConfig getIRemoteConfig() {
        synchronized (LOCK) {
            return sIRemoteConfig;
        }
    }

    /**
     * This caches the last remote values; while it is null, nothing is cached and only defaults or
     * remote values are returned.
     */
    private static SharedPreferences sSharedPreferences = null;
    public static void setSharedPreferences(SharedPreferences sharedPreferences) {
        synchronized (LOCK) {
            sSharedPreferences = sharedPreferences;
        }
    }
    public static SharedPreferences getSharedPreferences() {
        synchronized (LOCK) {
            return sSharedPreferences;
        }
    }

    public static boolean getBoolean(String key) {
        // An unregistered key yields null here, and unboxing it throws NullPointerException; a
        // non-Boolean default throws ClassCastException.
        boolean value = (Boolean) DEFAULT_VALUES.get(key);
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            // The default is passed as the fallback, so a key that was never cached keeps its
            // built-in value.
            value = sp.getBoolean(key, value);
        }

        IRemoteConfig irc = getIRemoteConfig();
        if (irc != null) {
            // The remote answer replaces whatever the cache held, without any comparison.
            boolean newValue = irc.getBoolean(key);
            if (sp != null) {
                // apply() updates the in-memory preferences at once and writes to disk
                // asynchronously, so the returned value does not wait for the disk write.
                sp.edit().putBoolean(key, newValue).apply();
            }
            return newValue;
        }
        return value;
    }

    public static long getLong(String key) {
        // Casting through Number lets Integer defaults be read as long; for example, the int
        // show-online-page percent default of 0 becomes 0L.
        long value = ((Number) DEFAULT_VALUES.get(key)).longValue();
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            value = sp.getLong(key, value);
        }

        IRemoteConfig irc = getIRemoteConfig();
        if (irc != null) {
            long newValue = irc.getLong(key);
            if (sp != null) {
                sp.edit().putLong(key, newValue).apply();
            }
            return newValue;
        }
        return value;
    }

    public static String getString(String key) {
        // A missing key gives a null default rather than an exception, since no unboxing happens
        // here.
        String value = (String) DEFAULT_VALUES.get(key);
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            value = sp.getString(key, value);
        }

        IRemoteConfig irc = getIRemoteConfig();
        if (irc != null) {
            String newValue = irc.getString(key);
            if (sp != null) {
                sp.edit().putString(key, newValue).apply();
            }
            return newValue;
        }
        return value;
    }

    public static <T> T getObject(String key, Class<T> clazz) {
        final String logTag = clazz.getSimpleName();
        // Goes through getString, so the same default, cache and remote order applies, and the
        // remote text is cached as a string.
        String rst = getString(key);

        // A null or empty string returns null without any attempt to parse it.
        if (TextUtils.isEmpty(rst)) {
            MusicLog.i(TAG, logTag + " params isEmpty, return...");
            return null;
        }

        MusicLog.i(TAG, logTag + " params = " + rst);

        T res = null;
        // Malformed JSON is logged, and null is returned instead of an exception.
        try {
            res = JSON.parseObject(rst, clazz);
        } catch (JSONException e) {
            MusicLog.i(TAG, logTag + " JSONException:" + e);
        }

        return res;
    }

    public static Set<String> getAllKey() {
        // Returns the map's live key view, so removing a key from it would also remove that
        // default.
        return DEFAULT_VALUES.keySet();
    }

    /**
     * Is queried on every getter call whenever one is registered, with no caching in between apart
     * from the preferences write-back.
     */
    public interface IRemoteConfig {
        boolean getBoolean(String key);
        long getLong(String key);
        String getString(String key);
    }

    private static final String TAG = "RemoteConfigHelper";
}
