package com.xiaomi.music.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Runs work at most once in a period (remembered across launches) or once in the process's life.
 */
public final class ScheduleExecutor {
    private static final String TAG = "ScheduleExecutor";
    private static final String PREF_PREFIX = "schedule_last_";

    private static final Set<String> sExecutedKeys = new HashSet<String>();

    private ScheduleExecutor() {
    }

    /**
     * Calls task on this thread when periodMillis have passed since it last reported success
     * (true) under key; the time of success is kept in preferences.
     */
    public static void executeOnceInPeriod(Context context, String key, long periodMillis,
            Callable<Boolean> task) {
        SharedPreferences prefs = PreferenceUtil.getDefault(context);
        long now = System.currentTimeMillis();
        long last = prefs.getLong(PREF_PREFIX + key, 0);
        if (last > 0 && now >= last && now - last < periodMillis) {
            return;
        }
        try {
            if (Boolean.TRUE.equals(task.call())) {
                prefs.edit().putLong(PREF_PREFIX + key, now).apply();
            }
        } catch (Exception e) {
            MusicLog.e(TAG, "task failed, key=" + key, e);
        }
    }

    /**
     * Runs r on this thread the first time key is given in this process; true when it ran.
     */
    public static boolean executeOnceInProgressLifeCycle(String key, Runnable r) {
        synchronized (sExecutedKeys) {
            if (!sExecutedKeys.add(key)) {
                return false;
            }
        }
        r.run();
        return true;
    }
}
