/*
 * Measures a host span and a binder span with two TimeMarker instances held by a lazily created
 * singleton. Ending either span computes a delta from its marker. When that delta is positive,
 * both markers are turned into intervals, merged, reported as statistics events, and returned as
 * an IntervalResult; otherwise null is returned. The markers are not guarded by a lock.
 */
package com.xiaomi.music.util;

import android.os.SystemClock;
import android.text.TextUtils;

/**
 * A tool to collect all timer cost.
 */
public final class TimeCollector {
    public static final String EVENT_ID = "time_collector";
    public static final String KEY_MERGE = "merge_in_ms";
    public static final String KEY_HOST = "host_in_ms";
    public static final String KEY_BINDER = "binder_in_ms";
    public static final String KEY_CHANNEL = "channel";// MIUI
    public static final String KEY_AREA = "area";// mainland international unknown
    static final String TAG = "TimeCollector";
    private static final String EVENT_CACULATE_HOST_TIME = "caculate_host_time";
    private static final String EVENT_CACULATE_BINDER_TIME = "caculate_binder_time";
    private static final String EVENT_CACULATE_MERGE_TIME = "caculate_merge_time";

    private static TimeCollector sInstance;
    private final TimeMarker mHost = new TimeMarker();
    private final TimeMarker mBinder = new TimeMarker();

    private TimeCollector() {
    }

    /**
     * Only creation of the singleton is synchronized. The start, end and reset calls on the shared
     * markers are not.
     */
    public static synchronized TimeCollector get() {
        if (sInstance == null) {
            sInstance = new TimeCollector();
        }
        return sInstance;
    }

    /**
     * The no-argument overloads use SystemClock.uptimeMillis, so explicit times passed to the
     * other overloads must come from the same clock.
     */
    public long startHost() {
        return startHost(SystemClock.uptimeMillis());
    }

    public IntervalResult endHost() {
        return endHost(SystemClock.uptimeMillis());
    }

    public long startHost(long uptimeMillis) {
        // Zero and negative times throw IllegalArgumentException before any marker is touched.
        assertPositive(uptimeMillis);
        MusicLog.d(TAG, "start host, time=" + uptimeMillis);
        return mHost.start(uptimeMillis);
    }

    public IntervalResult endHost(long uptimeMillis) {
        assertPositive(uptimeMillis);
        MusicLog.d(TAG, "end host, time=" + uptimeMillis);

        long delta = mHost.end(uptimeMillis);
        // A delta of zero or less reports nothing and returns null, so callers must handle a null
        // result.
        if (delta > 0) {
            // The binder marker is passed along too, so ending the host span also accounts for the
            // binder span.
            return mergeAndReset(mHost, mBinder, delta);
        }
        return null;
    }

    public long startBinder() {
        return startBinder(SystemClock.uptimeMillis());
    }

    public IntervalResult endBinder() {
        return endBinder(SystemClock.uptimeMillis());
    }

    public long startBinder(long uptimeMillis) {
        assertPositive(uptimeMillis);
        MusicLog.d(TAG, "start binder, time=" + uptimeMillis);

        return mBinder.start(uptimeMillis);
    }

    public IntervalResult endBinder(long uptimeMillis) {
        assertPositive(uptimeMillis);
        MusicLog.d(TAG, "end binder, time=" + uptimeMillis);

        long delta = mBinder.end(uptimeMillis);
        if (delta > 0) {
            return mergeAndReset(mHost, mBinder, delta);
        }
        return null;
    }

    private IntervalResult mergeAndReset(TimeMarker host, TimeMarker binder, long delta) {
        // Both markers are converted with the same delta, which lets the merge compare the two
        // intervals on a common basis.
        TimeMarker.Interval hostInterval = host.translate(delta);
        TimeMarker.Interval binderInterval = binder.translate(delta);
        long hostMs = hostInterval.interval();
        long binderMs = binderInterval.interval();
        long merge = TimeMarker.Interval.merge(hostInterval, binderInterval);

        String version = MusicTrackEvent.getApkVersion();
        // The area comes from the last character of the APK version. For example, "1.2.3i" gives
        // "international", "1.2.3" gives "mainland", and an empty or null version stays "unknown".
        String area = "unknown";
        if (!TextUtils.isEmpty(version)) {
            char end = version.charAt(version.length() - 1);
            area = (end == 'i') ? "international" : "mainland";
        }

        // Events are sent only if at least one interval is positive. The result object is returned
        // either way.
        if (hostMs > 0 || binderMs > 0) {
            // One event carries all three values plus channel and area. The three events that
            // follow each report a single value under its own event name.
            MusicTrackEvent.buildCalculate(EVENT_ID, merge, MusicTrackEvent.TO_MI_STAT)
                           .setCategory("开发数据")
                           .setNumericValue(merge)
                           .put(KEY_MERGE, merge)
                           .put(KEY_HOST, hostMs)
                           .put(KEY_BINDER, binderMs)
                           .put(KEY_CHANNEL, "MIUI")
                           .put(KEY_AREA, area)
                           .apply();

            MusicTrackEvent.buildCalculate(EVENT_CACULATE_MERGE_TIME, merge, MusicTrackEvent.TO_MI_STAT)
                           .setCategory("运营数据")
                           .apply();
            MusicTrackEvent.buildCalculate(EVENT_CACULATE_HOST_TIME, hostMs, MusicTrackEvent.TO_MI_STAT)
                           .setCategory("运营数据")
                           .apply();
            MusicTrackEvent.buildCalculate(EVENT_CACULATE_BINDER_TIME, binderMs, MusicTrackEvent.TO_MI_STAT)
                           .setCategory("运营数据")
                           .apply();

            MusicLog.d(TAG, "MS: (host, binder, meger)=(" + hostMs + ", " + binderMs + ", " + merge + ")");
        }

        return new IntervalResult(hostMs, binderMs, merge);
    }

    /**
     * Clears both markers, for example to discard a span that will never be ended.
     */
    public void reset() {
        mHost.reset();
        mBinder.reset();
    }

    private void assertPositive(long time) {
        if (time <= 0) {
            throw new IllegalArgumentException("time >= 0 is needed, time=" + time);
        }
    }

    /**
     * An immutable snapshot in milliseconds of the host, binder and merged intervals from one
     * mergeAndReset call.
     */
    public static final class IntervalResult {
        public final long mHostIntervalInMs;
        public final long mBinderIntervalInMs;
        public final long mMergeIntervalInMs;

        IntervalResult(long hostInMs, long binderInMs, long mergeInMs) {
            mHostIntervalInMs = hostInMs;
            mBinderIntervalInMs = binderInMs;
            mMergeIntervalInMs = mergeInMs;
        }
    }
}
