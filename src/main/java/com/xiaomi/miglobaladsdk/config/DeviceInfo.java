/*
 * Stores the advertising id in shared preferences, returning an empty string until one is set.
 * Reads the user agent from the http.agent system property, which may be null.
 */
package com.xiaomi.miglobaladsdk.config;

import com.miui.zeus.logger.MLog;
import com.xiaomi.utils.PrefsStore;

public class DeviceInfo {

    private static PrefsStore prefs = new PrefsStore(PrefsStore.DEFAULT_NAME);

    public static String getAdvertisingId() {
        return prefs.getString("advertising_id", "");
    }

    public static void setAdvertisingId(String advertisingId) {
        prefs.putString("advertising_id", advertisingId);
    }

    public static String getUserAgent() {
        String ua = System.getProperty("http.agent");
        MLog.d("ConfigRequestCommon", "UserAgent: " + ua);
        return ua;
    }
}
