/*
 * Persists mediation config state in one private SharedPreferences file. It holds cached config
 * JSON keyed by package name plus config type, per-type refresh intervals, the time of the last
 * server fetch, and per-type counters of requests and cache misses. Both fetch paths write configs
 * here, and MediationConfigManager.getLocalConfig reads them back. MediationConfigServer reads the
 * fetch time and intervals to decide whether to fetch again. getTrackInfo folds the last stored
 * tracking line and both counter families into one comma-separated string sent with the next
 * request; a 200 response then zeroes the counters through reset.
 */
package com.xiaomi.ad.mediationconfig.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.xiaomi.ad.mediationconfig.internal.utils.MLog;

import java.util.Map;
import java.util.Set;

/**
 * Mediation Config Cache
 */
class MediationConfigCache {
    private static volatile MediationConfigCache instance;
    private static final String MEDIATION_CONFIG = "msa_mediation_config";
    /**
     * Key of the last tracking line, written by MediationConfigServer.reportTrackInfo.
     */
    private static final String CONFIG_TRACK_INFO = "tk";
    private static final String CONFIG_CACHE_EMPTY = "ct_cache_empty";
    /**
     * Prefixes for per-type int counters: the type is appended, so type banner is counted under
     * ct_requestbanner and ct_return_emptybanner. ct_return_empty does not start with ct_request,
     * so getTrackInfo's prefix tests never confuse the two families.
     */
    private static final String CONFIG_CT_REQUEST = "ct_request";
    private static final String CONFIG_CT_RETURN_EMPTY = "ct_return_empty";
    private static final String LAST_CLOCK_TIME = "last_clock_time";
    private SharedPreferences preferences;

    private MediationConfigCache(Context context) {
        preferences = context.getSharedPreferences(MEDIATION_CONFIG, Context.MODE_PRIVATE);
    }

    /**
     * Returns null for a null context instead of throwing. Double-checked locking on the class
     * with the volatile field builds one instance; only the Context of the first call opens the
     * preferences, and later contexts are ignored.
     */
    public static MediationConfigCache getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            synchronized (MediationConfigCache.class) {
                if (instance == null) {
                    instance = new MediationConfigCache(context);
                }
            }
        }
        return instance;
    }

    public boolean containsKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return preferences.contains(key);
    }

    public void save(String key, String content) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, content);
        edit.apply();
    }

    public String getCache(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // A missing key yields an empty string, not null, so callers test with TextUtils.isEmpty;
        // null comes back only for an empty key.
        return preferences.getString(key, "");
    }

    public void saveConfigInterval(String key, int content) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(key, content);
        edit.apply();
    }

    public int getConfigInterval(String key) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }
        // 0 means no interval is stored; MediationConfigServer skips zero when choosing the
        // shortest interval.
        return preferences.getInt(key, 0);
    }

    public long getLastClockTime() {
        return preferences.getLong(LAST_CLOCK_TIME, 0);
    }

    public void saveLastClockTime() {
        SharedPreferences.Editor edit = preferences.edit();
        // Marks a handled server response; MediationConfigServer measures the refresh interval
        // from this time.
        edit.putLong(LAST_CLOCK_TIME, System.currentTimeMillis());
        edit.putInt(CONFIG_CACHE_EMPTY, 0);
        edit.apply();
    }

    public void resetLastClockTime() {
        SharedPreferences.Editor edit = preferences.edit();
        // Zero is what the server path treats as never fetched, so the next doRequest goes to the
        // network if it is reachable.
        edit.putLong(LAST_CLOCK_TIME, 0);
        edit.putInt(CONFIG_CACHE_EMPTY, 0);
        edit.apply();
    }

    public void saveTrackInfo(String content) {
        // Empty content is ignored, keeping the previous tracking line.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        String value = content;
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(CONFIG_TRACK_INFO, value);
        edit.apply();
    }

    public String getTrackInfo(String packageName) {
        try {
            String path = preferences.getString(CONFIG_TRACK_INFO, "");
            if (TextUtils.isEmpty(path)) {
                // With no stored line the prefix is the package name and four blank fields,
                // matching the field count of a reportTrackInfo line such as com.app,200,0,350, .
                path = packageName + ", , , ,";
            }
            Map<String, ?> all = preferences.getAll();
            StringBuffer ctRequestBuffer = new StringBuffer();
            StringBuffer ctEmptyCacheBuffer = new StringBuffer();
            if (all != null) {
                Set<String> keys = all.keySet();
                // Walks every stored key and keeps only counter keys, read back with getInt, so
                // keys with these prefixes must hold ints. Each match appends type:count;
                // ct_requestbanner=3 and ct_requestnative=1 give banner:3;native:1; in the map's
                // iteration order.
                for (String key : keys) {
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    if (key.startsWith(CONFIG_CT_REQUEST)) {
                        int value = preferences.getInt(key, 0);
                        int startIndex = CONFIG_CT_REQUEST.length();
                        ctRequestBuffer.append(key.substring(startIndex));
                        ctRequestBuffer.append(":");
                        ctRequestBuffer.append(value);
                        ctRequestBuffer.append(";");
                    } else if (key.startsWith(CONFIG_CT_RETURN_EMPTY)) {
                        int value = preferences.getInt(key, 0);
                        int startIndex = CONFIG_CT_RETURN_EMPTY.length();
                        ctEmptyCacheBuffer.append(key.substring(startIndex));
                        ctEmptyCacheBuffer.append(":");
                        ctEmptyCacheBuffer.append(value);
                        ctEmptyCacheBuffer.append(";");
                    }

                }
            }
            StringBuffer builder = new StringBuffer(path);
            // ct request
            String ctRequest = ctRequestBuffer.toString();
            if (!TextUtils.isEmpty(ctRequest)) {
                // Drops the trailing semicolon left by the loop.
                ctRequest = ctRequest.substring(0, ctRequest.length() - 1);
            } else {
                ctRequest = "";
            }
            // ct empty cache
            String ctEmpty = ctEmptyCacheBuffer.toString();
            if (!TextUtils.isEmpty(ctEmpty)) {
                ctEmpty = ctEmpty.substring(0, ctEmpty.length() - 1);
            } else {
                ctEmpty = "";
            }
            // isInitialStart
            long lastRequestTimestamp = getLastClockTime();
            // 1 when no fetch time is stored, that is before any non-empty response was handled or
            // after resetLastClockTime.
            boolean isInitialStart = lastRequestTimestamp == 0;
            String isInitialStartStr = isInitialStart ? "1" : "0";
            // Example result: com.app,200,0,350,0,banner:3;native:1,banner:1; the stored line ends
            // in a comma, so the flag starts a new field.
            builder.append(isInitialStartStr)
                    .append(",")
                    .append(ctRequest)
                    .append(",")
                    .append(ctEmpty);
            return builder.toString();
        } catch (Exception e) {
            MLog.e(MediationConfigManager.TAG, "getTracknifo", e);
        }
        return "";
    }

    /**
     * 计数请求次数
     *
     * @param ct
     */
    public void saveCountRequest(String ct) {
        if (TextUtils.isEmpty(ct)) {
            return;
        }
        // Counts one request for this type; the count grows until a 200 response calls reset.
        String key = CONFIG_CT_REQUEST + ct;
        int value = preferences.getInt(key, 0);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(key, value + 1);
        edit.apply();
    }

    /**
     * 计数返回空字符串次数
     *
     * @param ct
     */
    public void saveReturnEmpty(String ct) {
        if (TextUtils.isEmpty(ct)) {
            return;
        }
        // Counts a cache miss for this type; getLocalConfig calls it on every lookup that finds
        // nothing.
        String key = CONFIG_CT_RETURN_EMPTY + ct;
        int value = preferences.getInt(key, 0);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(key, value + 1);
        edit.apply();
    }

    /**
     * 重置请求次数和返回空次数
     */
    public void reset(String ct) {
        if (TextUtils.isEmpty(ct)) {
            return;
        }
        // Writes zeros instead of removing the keys, so getTrackInfo still lists the type with
        // count 0 in the next request.
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(CONFIG_CT_RETURN_EMPTY + ct, 0);
        edit.putInt(CONFIG_CT_REQUEST + ct, 0);
        edit.apply();
    }

}
