/*
 * Builds analytics events with a fluent API. Each event carries an id, a stat type, a bitmask of
 * destinations and key/value parameters. Every put stores the parameter twice: in a typed Bundle
 * and in an insertion-ordered string map. Static state set by init (the context and the app
 * version name) is shared by every event and by getVersions.
 */
package com.xiaomi.music.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;
import com.xiaomi.music.parser.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MusicTrackEvent {
    static final String TAG = "MusicTrackEvent";

    /**
     * The destination flags are single bits meant to be OR-ed together. TO_ALL covers only
     * feedback and MiStat (value 3), not catch-media or Firebase.
     */
    public static final int TO_FEEDBACK = 1;
    public static final int TO_MI_STAT = 1 << 1;
    public static final int TO_CATCH_MEDIA = 1 << 2;
    public static final int TO_ALL = TO_FEEDBACK | TO_MI_STAT;
    public static final int TO_FIREBASE = 1 << 3;

    public static final int STAT_TYPE_COUNT = 1;
    public static final int STAT_TYPE_CALCULATE = 2;
    public static final int STAT_TYPE_STRING_PROPERTY = 3;
    public static final int STAT_TYPE_NUMERIC_PROPERTY = 4;

    public static final String STAT_CATEGORY_OPERATE = "运营数据";
    public static final String STAT_CATEGORY_DEV = "开发数据";

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String CHANNEL_ID = "MIUI";
    public static final String CHANNEL_MIUI = "MIUI";

    public static final String KEY_VIP_TYPE = "vip_type";

    private static String sApkVersion = "";
    private static Context sContext;

    private static int sVipType = -1;

    public static void init(Context app) {
        sContext = app;
        setApkVersion(app);
    }

    private final int mStatTo;
    private final String mId; // 事件id
    private final int mType;  // 事件类型, STAT_TYPE*
    private final Bundle mBundle = new Bundle();

    private String mCategory;
    // 统计的整数(当 类型为 STAT_TYPE_CALCULATE 时传)
    private long mNumericValue;
    // 统计的字符串
    private String mStringValue;

    /**
     * This holds the string form of every parameter in insertion order and mirrors mBundle.
     */
    private final Map<String, String> mParams = Maps.newLinkedHashMap();

    private static Map<String, String> sVersions;

    private MusicTrackEvent(int type, String id, int to) {
        mType = type;
        mId = id;
        mStatTo = to;
    }

    public static MusicTrackEvent buildCalculate(String id, long value, int to) {
        return new MusicTrackEvent(STAT_TYPE_CALCULATE, id, to).setNumericValue(value);
    }

    public static MusicTrackEvent buildCount(String id, int to) {
        return new MusicTrackEvent(STAT_TYPE_COUNT, id, to);
    }

    /**
     * An event built here has a null id.
     */
    public static MusicTrackEvent buildCount(int to) {
        return new MusicTrackEvent(STAT_TYPE_COUNT, null, to);
    }

    public int getStatTo() {
        return mStatTo;
    }

    public String getEventId() {
        return mId;
    }

    public MusicTrackEvent setCategory(String category) {
        mCategory = category;
        return this;
    }

    public MusicTrackEvent put(String key, String value) {
        mBundle.putString(key, value);
        mParams.put(key, value);
        return this;
    }

    public MusicTrackEvent put(String key, int value) {
        mBundle.putInt(key, value);
        mParams.put(key, String.valueOf(value));
        return this;
    }

    /**
     * Booleans are stored in the bundle as the strings "true" or "false", not as bundle booleans.
     */
    public MusicTrackEvent put(String key, boolean value) {
        mBundle.putString(key, String.valueOf(value));
        mParams.put(key, String.valueOf(value));
        return this;
    }

    public MusicTrackEvent put(String key, long value) {
        mBundle.putLong(key, value);
        mParams.put(key, String.valueOf(value));
        return this;
    }

    /**
     * JSONArray values are stringified and Integer values keep their int type in the bundle.
     * Anything else, including Long, is stored through toString(), and a null value becomes "". A
     * null map adds nothing.
     */
    public MusicTrackEvent putAll(Map<String, ?> map) {
        if (map != null) {
            for (Map.Entry<String, ?> pair : map.entrySet()) {
                String value;
                if (pair.getValue() != null && pair.getValue() instanceof JSONArray) {
                    value = JSON.stringify(pair.getValue());
                    put(pair.getKey(), value);
                } else if (pair.getValue() != null && pair.getValue() instanceof Integer) {
                    put(pair.getKey(), (Integer) pair.getValue());
                } else {
                    value = pair.getValue() != null ? pair.getValue().toString() : "";
                    put(pair.getKey(), value);
                }
            }
        }
        return this;
    }

    public MusicTrackEvent setStringValue(String stringValue) {
        mStringValue = stringValue;
        return this;
    }

    public MusicTrackEvent setNumericValue(long numericValue) {
        mNumericValue = numericValue;
        return this;
    }

    /**
     * Returns a copy with the same order, so changes to it do not reach the event. getBundle, by
     * contrast, returns the live bundle.
     */
    public Map<String, String> getParams() {
        return Maps.newLinkedHashMap(mParams);
    }

    public String getParam(String key) {
        return mParams.get(key);
    }

    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * A single event goes through the same list-based path as a batch.
     */
    public MusicTrackEvent apply() {
        apply(Arrays.asList(this));
        return this;
    }

    public static void apply(List<MusicTrackEvent> events) {
    }


    @Override
    public String toString() {
        return "MusicTrackEvent: {" +
                "id:" + mId +
                ", category:" + mCategory +
                ", type:" + mType +
                ", stringValue:" + mStringValue +
                ", numericValue:" + mNumericValue +
                ", params:" + mParams.toString() +
                ", bundle:" + mBundle.toString() +
                "}";
    }

    /**
     * If the package lookup fails, sApkVersion keeps its previous value, which is "" at start.
     */
    private static void setApkVersion(Context context) {
        PackageManager pManager = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            sApkVersion = packageInfo.versionName;
        }
    }

    public static String getApkVersion() {
        return sApkVersion;
    }

    public static void setVipType(int type) {
        sVipType = type;
    }

    public static int getVipType() {
        return sVipType;
    }

    private static boolean canStatToFirebase(int statTo) {
        // Checks the Firebase bit, e.g. TO_FIREBASE | TO_MI_STAT = 10 gives true.
        return (statTo & MusicTrackEvent.TO_FIREBASE) != 0;
    }

    private static void applyToFirebaseHelper(MusicTrackEvent event) {
        if (event == null) {
            return;
        }
        // This relies on init() having stored sContext, and it sends the event id together with
        // the typed bundle.
        FirebaseEvent.create(event.mId).addParam(event.getBundle()).commit(sContext);
    }

    /**
     * The map is built once and cached, so both the app version and the country are those in
     * effect at the first call. A call before init stores an empty version for good.
     */
    public static Map<String, String> getVersions() {
        Map<String, String> versions = sVersions;
        if (versions == null) {
            versions = new HashMap<String, String>();
            versions.put("apk_version", sApkVersion);
            versions.put("country", Locale.getDefault().getCountry());
            sVersions = versions;
        }
        return versions;
    }
}
