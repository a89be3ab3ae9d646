package com.xiaomi.music.util;

import android.util.Log;

import java.util.Collection;

/**
 * The app's log wrapper over android.util.Log.
 */
public final class MusicLog {
    private static final String TAG = "MusicLog";

    /**
     * Release build: debug-only paths (extra counters, rethrowing in throwError) stay off.
     */
    public static final boolean IS_DEBUG = false;

    private MusicLog() {
    }

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Performance records (costs of init, queries and the like).
     */
    public static void p(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void dumpCollection(String tag, String title, Collection<?> collection) {
        Log.d(tag, title + ", size=" + (collection != null ? collection.size() : 0));
        if (collection != null) {
            for (Object o : collection) {
                Log.d(tag, "    " + o);
            }
        }
    }

    /**
     * An error that should not happen: a debug build fails at once, a release build logs it.
     */
    public static void throwError(Exception e) {
        if (IS_DEBUG) {
            throw new RuntimeException(e);
        }
        Log.e(TAG, "unexpected error", e);
    }
}
