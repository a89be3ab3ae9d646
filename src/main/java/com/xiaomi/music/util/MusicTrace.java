/*
 * Times nested code sections on each thread. Each beginTrace opens a system trace section and
 * pushes its name and start time onto thread-local lists, and endTrace pops the newest pair and
 * logs its duration, so calls must pair up on the same thread. All of this does nothing unless
 * profiling logging was enabled when the class loaded.
 */
package com.xiaomi.music.util;

import android.os.SystemClock;
import android.os.Trace;

import java.util.ArrayList;

public class MusicTrace {
    static final String TAG = "MusicTrace";

    private static final ThreadLocal<ArrayList<String>> sSections;
    private static final ThreadLocal<ArrayList<Long>> sTimes;
    private static boolean IS_PROFILE = MusicLog.isLoggable(TAG, 2);
    private static long sInitTime = 0L;

    static {
        sSections = new ThreadLocal<>();
        sTimes = new ThreadLocal<>();
    }

    /**
     * If this is never called, sInitTime stays 0 and the first number in each log line is the raw
     * uptime.
     */
    public static void init() {
        sInitTime = SystemClock.uptimeMillis();
    }

    public static boolean isEnable() {
        return IS_PROFILE;
    }

    public static void beginTrace(String key, String desc) {
        if (!IS_PROFILE) {
            return;
        }
        String section = key + "_" + desc;
        Trace.beginSection(section);

        ArrayList<String> sections = sSections.get();
        ArrayList<Long> times = sTimes.get();
        if (sections == null) {
            sections = new ArrayList<String>();
            times = new ArrayList<Long>();
            sSections.set(sections);
            sTimes.set(times);
        }
        sections.add(section);
        times.add(SystemClock.uptimeMillis());
    }

    public static void endTrace() {
        if (!IS_PROFILE) {
            return;
        }

        // The pop is taken from the end of the lists, so sections must close in reverse order of
        // opening.
        Trace.endSection();
        ArrayList<String> sections = sSections.get();
        ArrayList<Long> times = sTimes.get();
        String section = sections.remove(sections.size() - 1);
        long time = times.remove(times.size() - 1);
        long end = SystemClock.uptimeMillis();

        // The depth is the list size after the pop, so the outermost section is logged with no
        // dashes.
        MusicLog.p(TAG, str(section, time, end, times.size()));
    }

    /**
     * Example: with init at 1000, start 1450 and end 1500, the prefix is "<500 , 50>". It is
     * padded with spaces to 22 characters, then a depth of 2 adds "--" before the section name.
     */
    static String str(String section, long start, long end, int index) {
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        sb.append(end-sInitTime);
        sb.append(" , ");
        sb.append(end-start);
        sb.append(">");
        while (sb.length() < 22) {
            sb.append(" ");
        }
        for (int i=0; i<index; ++i) {
            sb.append("-");
        }
        sb.append(section);
        return sb.toString();
    }
}
