package com.xiaomi.music.util;

/**
 * Marks the start and end of one span of time (times in ms, 0 meaning unset).
 */
public class TimeMarker {
    private long mStart;
    private long mEnd;

    /**
     * Starts a new span at now; returns now.
     */
    public long start(long now) {
        mStart = now;
        mEnd = 0;
        return now;
    }

    /**
     * Ends the span at now; returns now, or 0 when no span was started.
     */
    public long end(long now) {
        if (mStart <= 0) {
            return 0;
        }
        mEnd = now;
        return now;
    }

    public void reset() {
        mStart = 0;
        mEnd = 0;
    }

    /**
     * The span as an interval, a started span that has not ended ending at now, and resets the
     * marker. An unstarted marker gives an empty interval.
     */
    public Interval translate(long now) {
        Interval interval;
        if (mStart <= 0) {
            interval = new Interval(0, 0);
        } else {
            interval = new Interval(mStart, mEnd > 0 ? mEnd : now);
        }
        reset();
        return interval;
    }

    public static class Interval {
        final long mStart;
        final long mEnd;

        Interval(long start, long end) {
            mStart = start;
            mEnd = Math.max(start, end);
        }

        public long interval() {
            return mEnd - mStart;
        }

        /**
         * The time covered by a or b or both: [0,10] and [5,20] give 20, [0,10] and [15,20] give
         * 15.
         */
        public static long merge(Interval a, Interval b) {
            if (a.interval() == 0) {
                return b.interval();
            }
            if (b.interval() == 0) {
                return a.interval();
            }
            long overlap = Math.min(a.mEnd, b.mEnd) - Math.max(a.mStart, b.mStart);
            return a.interval() + b.interval() - Math.max(0, overlap);
        }
    }
}
