package com.xiaomi.ad.mediationconfig.internal.utils;

/**
 * The mediation config's logger; it writes through the SDK logger com.miui.zeus.logger.MLog and
 * shares its debug switch.
 */
public final class MLog {

    private MLog() {
    }

    public static void d(String tag, String msg) {
        com.miui.zeus.logger.MLog.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        com.miui.zeus.logger.MLog.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        com.miui.zeus.logger.MLog.e(tag, msg);
    }

    public static void e(String tag, String msg, Exception e) {
        com.miui.zeus.logger.MLog.e(tag, msg, e);
    }

    public static void setDebugOn() {
        com.miui.zeus.logger.MLog.setDebugOn(true);
    }
}
