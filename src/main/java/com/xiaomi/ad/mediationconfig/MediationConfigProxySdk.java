/*
 * Static entry point that gates each call on a one-time init. init stores the application context
 * in GlobalHolder and sets a process-wide flag. Until that flag is set, getCloudConfig,
 * setDebugOn, setStaging and setStagingOff only log an error and return. getCloudConfig checks its
 * arguments and passes them, with the listener, to MediationConfigManager.
 */
package com.xiaomi.ad.mediationconfig;

import android.content.Context;

import com.xiaomi.ad.mediationconfig.internal.MediationConfigManager;
import com.xiaomi.ad.mediationconfig.internal.utils.AndroidUtil;
import com.xiaomi.ad.mediationconfig.internal.utils.GlobalHolder;
import com.xiaomi.ad.mediationconfig.internal.utils.MLog;

public class MediationConfigProxySdk {
    /**
     * volatile, so a flag set on one thread is seen by callers on others; it is never reset to
     * false.
     */
    private static volatile boolean initialized = false;


    public interface OnConfigListener {
        void onConfig(String config);
    }

    public static void init(Context context) {
        // A null context leaves the SDK uninitialised, so every later call is ignored.
        if (context == null) {
            MLog.e("MediationConfigProxySdk", "context can not be null !");
            return;
        }
        initialized = true;
        // Calling init again overwrites the stored context.
        GlobalHolder.setApplicationContext(AndroidUtil.getApplicationContext(context));
    }


    public static void getCloudConfig(Context context, int mediationSdkCode, String[] channels, String version, OnConfigListener onConfigListener) {
        if (!isInitialized()) {
            return;
        }
        // A mediationSdkCode of 0 and an empty channels array count as missing; version is passed
        // on unchecked.
        if (context == null || mediationSdkCode == 0 || channels == null || channels.length == 0 || onConfigListener == null) {
            MLog.e("MediationConfig", "The params of context, mediationSdkVersion, configTypes, configListener cannot be null or 0!");
            return;
        }
        MediationConfigManager.getCloudConfig(context,
                mediationSdkCode, channels, version, onConfigListener);
    }


    public static void setDebugOn() {
        if (!isInitialized()) {
            return;
        }
        MLog.setDebugOn();
    }

    public static void setStaging() {
        if (!isInitialized()) {
            return;
        }
        // Only sets the static flag on MediationConfigManager; setStagingOff clears it.
        MediationConfigManager.sUseStaging = true;
    }

    public static void setStagingOff() {
        if (!isInitialized()) {
            return;
        }
        MediationConfigManager.sUseStaging = false;
    }


    /**
     * Logs on every call made before init, not just once.
     */
    private static boolean isInitialized() {
        if (initialized) {
            return true;
        } else {
            MLog.e("MediationConfigProxySdk", "You must init MediationConfigSdk before use it !");
            return false;
        }
    }
}
