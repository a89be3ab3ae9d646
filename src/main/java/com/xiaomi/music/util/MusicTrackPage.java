/*
 * Times how long a single named page stays shown and logs the elapsed uptime. Only one page is
 * tracked at a time, in static state.
 */
package com.xiaomi.music.util;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

public final class MusicTrackPage {
    private static long sStartTime;
    private static boolean sEnd = true;
    private static String sPageName = "";

    public static void recordActivityResume(Activity activity) {
    }

    public static void recordActivityPause(Activity activity) {
    }

    public static void trackPageTimeStart(Context context, String value) {
        // If a previous page is still open, it is closed and logged first, before timing restarts
        // for the new name.
        if (!sEnd) {
            trackPageTimeEnd(sPageName);
        }
        sStartTime = SystemClock.uptimeMillis();
        MusicLog.i("displayitem", value);
        sPageName = value;
        sEnd = false;
    }

    public static void trackPageTimeEnd(String value) {
        // An end call for any name other than the current page is ignored, and so is a null name.
        if (sPageName.equals(value)) {
            long time = SystemClock.uptimeMillis() - sStartTime;
            MusicLog.i("displayitem", "page=" + sPageName + ": time=" + time);
            sEnd = true;
        }
    }
}
