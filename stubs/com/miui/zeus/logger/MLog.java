// Stand-in for the app maker's ad-SDK logger (com.miui.zeus.logger, not fetched). Writes to
// android.util.Log under "<init tag>-<tag>"; d and i only while the debug switch is on.
package com.miui.zeus.logger;

import android.content.Context;
import android.util.Log;

public final class MLog {
    private static volatile String sPrefix = "";
    private static volatile boolean sDebug;

    public static void init(Context context, String tag) {
        sPrefix = tag + "-";
    }

    public static void setDebugOn(boolean on) {
        sDebug = on;
    }

    public static void setDebugOff() {
        sDebug = false;
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(sPrefix + tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sDebug) {
            Log.i(sPrefix + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(sPrefix + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(sPrefix + tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(sPrefix + tag, msg, t);
    }
}
