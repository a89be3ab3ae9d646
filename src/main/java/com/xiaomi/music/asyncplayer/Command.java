/*
 * Wraps a Runnable with a command type, a due time and a global creation number so it can wait in
 * a delay-ordered queue. The static REMOVE_MAP, built once at class load, lists for each queued
 * type which later-arriving types make it obsolete, and isRemovable looks that up. Times are
 * nanoseconds since NANO_ORIGIN. Two Commands compare by creation order, not by due time.
 */
package com.xiaomi.music.asyncplayer;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each instance is immutable after construction, so it can be shared between the thread that
 * enqueues it and the thread that runs it.
 */
class Command implements Runnable, Delayed {

    static final int TYPE_SET_SOURCE = 1;
    static final int TYPE_PREPARE = 2;
    static final int TYPE_START = 3;
    static final int TYPE_PAUSE = 4;
    static final int TYPE_STOP = 5;
    static final int TYPE_PREPARE_NEXT = 6;
    static final int TYPE_ABANDON_NEXT = 7;
    static final int TYPE_SEEK = 8;
    static final int TYPE_RELEASE = 9;
    static final int TYPE_FADE_MODE = 10;
    static final int TYPE_VOLUME_MAX = 11;

    // 命令类型 -> 与之冲突、可移除的命令类型
    static Map<Integer, Set<Integer>> REMOVE_MAP = Maps.newHashMap();

    static {
        // Keys are the queued command's type and values are the types of a newer command that
        // supersede it; for example, a queued SET_SOURCE is obsolete once a later SET_SOURCE or
        // RELEASE arrives.
        REMOVE_MAP.put(TYPE_SET_SOURCE, getRemoveSet(TYPE_SET_SOURCE, TYPE_RELEASE));
        REMOVE_MAP.put(TYPE_PREPARE, getRemoveSet(TYPE_STOP, TYPE_SET_SOURCE, TYPE_RELEASE));
        REMOVE_MAP.put(TYPE_START, getRemoveSet(TYPE_PAUSE, TYPE_STOP, TYPE_SET_SOURCE, TYPE_RELEASE));
        REMOVE_MAP.put(TYPE_PAUSE, getRemoveSet(TYPE_STOP, TYPE_SET_SOURCE, TYPE_RELEASE));
        // STOP, ABANDON_NEXT and RELEASE map to empty sets, so no later command ever makes them
        // removable.
        REMOVE_MAP.put(TYPE_STOP, getRemoveSet());
        REMOVE_MAP.put(TYPE_PREPARE_NEXT, getRemoveSet(TYPE_STOP, TYPE_SET_SOURCE, TYPE_RELEASE));
        REMOVE_MAP.put(TYPE_ABANDON_NEXT, getRemoveSet());
        REMOVE_MAP.put(TYPE_SEEK, getRemoveSet(TYPE_STOP, TYPE_SET_SOURCE, TYPE_RELEASE));
        REMOVE_MAP.put(TYPE_RELEASE, getRemoveSet());
        // FADE_MODE and VOLUME_MAX are superseded only by a newer command of their own type, so a
        // newer setting replaces an older pending one.
        REMOVE_MAP.put(TYPE_FADE_MODE, getRemoveSet(TYPE_FADE_MODE));
        REMOVE_MAP.put(TYPE_VOLUME_MAX, getRemoveSet(TYPE_VOLUME_MAX));
    }

    /**
     * Builds a new set on each call; with no arguments it returns an empty set.
     */
    static Set<Integer> getRemoveSet(Integer... value) {
        Set<Integer> ret = new HashSet<Integer>();
        for (Integer integer : value) {
            ret.add(integer);
        }
        return ret;
    }

    /**
     * Taken once at class load, so every time value here is a nanosecond offset from that moment.
     */
    private static final long NANO_ORIGIN = System.nanoTime();

    /**
     * Atomic so that constructors on different threads still get distinct, increasing numbers.
     */
    private static AtomicLong sSequencer = new AtomicLong(0);

    final int mType;
    // 这个time不一定是现在，可能是现在+delay的时间
    private final long mTime;
    // 全局递增的创建序号
    private final long mSequencer;

    private final Runnable mAcutalRun;

    private final Set<Integer> mRemoveSet;

    public Command(int type, Runnable acutalRun, long delay) {
        mType = type;
        // This is the shared set from REMOVE_MAP, not a copy, so it must not be modified.
        mRemoveSet = REMOVE_MAP.get(type);
        // For example, a 500 ms delay gives a due time of now plus 500,000,000 ns.
        mTime = now(TimeUnit.NANOSECONDS) + TimeUnit.NANOSECONDS.convert(delay, TimeUnit.MILLISECONDS);
        mSequencer = sSequencer.incrementAndGet();
        mAcutalRun = acutalRun;
    }

    public String toString() {
        return mType + ", " + mSequencer + ", " + mTime;
    }

    @Override
    public int compareTo(Delayed delayed) {
        if (this == delayed) {
            return 0;
        }

        // 同为 Command 时按创建顺序排序，否则按剩余等待时间排序
        if (delayed instanceof Command) {
            Command c = (Command) delayed;
            // Due time plays no part here, so a command created earlier sorts first even if a
            // later one has a shorter delay.
            if (mSequencer < c.mSequencer) {
                return -1;
            } else if (mSequencer > c.mSequencer) {
                return 1;
            } else {
                return 0;
            }
        } else {
            // For a non-Command Delayed, the one with less time left sorts first; for example, 3
            // ms left versus 5 ms gives d < 0 and returns -1.
            long d = getDelay(TimeUnit.NANOSECONDS) - delayed.getDelay(TimeUnit.NANOSECONDS);
            return 0 == d ? 0 : (d < 0 ? -1 : 1);
        }
    }

    public long getDelay(TimeUnit unit) {
        // 剩余等待时间，已到期时为负
        return unit.convert(mTime - now(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
    }

    public long time(TimeUnit unit) {
        // This is the absolute due time, measured from NANO_ORIGIN.
        return unit.convert(mTime, TimeUnit.NANOSECONDS);
    }

    public static final long now(TimeUnit unit) {
        return unit.convert(System.nanoTime() - NANO_ORIGIN, TimeUnit.NANOSECONDS);
    }

    @Override
    public void run() {
        // A null runnable makes the command a no-op, though it still takes part in ordering and
        // removal.
        if (mAcutalRun != null) {
            mAcutalRun.run();
        }
    }

    /**
     * True when cmd, arriving later, makes this queued command obsolete, judged only by cmd's type.
     */
    public final boolean isRemovable(Command cmd) {
        return mRemoveSet.contains(cmd.mType);
    }
}
