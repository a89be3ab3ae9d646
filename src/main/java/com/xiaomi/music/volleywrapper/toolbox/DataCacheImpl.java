/*
 * Keeps values in an access-ordered LinkedHashMap, each with a size from SizeOf and a user count,
 * plus a running total in mSize. put adjusts the total and then trims. trimToSize walks from least
 * to most recently used and removes only entries with zero users until the total fits; compact
 * reuses it with a limit of 0. Every removal except poll passes the value to the Recycler, while
 * poll hands the value to its caller instead. All public methods synchronize on the instance.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import com.google.common.base.Predicate;
import com.xiaomi.music.util.MusicLog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DataCache with a size budget: a put that takes the total over maxSize evicts values without
 * users, least recently used first. Values in use stay even when the total is over the budget.
 */
public class DataCacheImpl<K, V> implements DataCache<K, V> {
    static final String TAG = "DataCacheImpl";

    private static final class Entry<V> {
        final V mValue;
        final long mSize;
        /**
         * Uses taken by get or put and not yet given back by restore; zero makes the entry
         * evictable.
         */
        int mUsers;

        Entry(V value, long size, int users) {
            mValue = value;
            mSize = size;
            mUsers = users;
        }
    }

    private final long mMaxSize;
    private final Recycler<K, V> mRecycler;
    private final SizeOf<K, V> mSizeOf;
    /**
     * In access order, least recently used first.
     */
    private final LinkedHashMap<K, Entry<V>> mEntries = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true);
    /**
     * The sum of the sizes of the entries in the map; each removal subtracts its entry's size.
     */
    private long mSize;

    public DataCacheImpl(int maxSize, Recycler<K, V> recycler, SizeOf<K, V> sizeOf) {
        mMaxSize = maxSize;
        mRecycler = recycler;
        mSizeOf = sizeOf;
    }

    @Override
    public synchronized V get(K key) {
        Entry<V> entry = mEntries.get(key);
        if (entry == null) {
            return null;
        }
        // A hit also moves the entry to the most recently used end, because the map is in access
        // order.
        entry.mUsers++;
        return entry.mValue;
    }

    /**
     * Replacing a key keeps the uses of the old value, which their restore calls give back.
     */
    @Override
    public synchronized void put(K key, V value) {
        // Removing and re-inserting puts the key at the most recent end. For example, an old entry
        // of size 10 with 2 users replaced by a value of size 15 changes mSize by +5 and leaves 3
        // users.
        Entry<V> old = mEntries.remove(key);
        int users = 1;
        if (old != null) {
            mSize -= old.mSize;
            users += old.mUsers;
            // Putting the same object again is not recycled, because that value stays in the
            // cache.
            if (old.mValue != value) {
                recycle(key, old.mValue);
            }
        }
        Entry<V> entry = new Entry<V>(value, mSizeOf.sizeOf(key, value), users);
        mEntries.put(key, entry);
        mSize += entry.mSize;
        // The new entry has at least one user, so this trim can evict older entries but never the
        // new one.
        trimToSize(mMaxSize);
    }

    @Override
    public synchronized void restore(K key) {
        Entry<V> entry = mEntries.get(key);
        // restore on an absent key, or on an entry with zero users, does nothing, so the count
        // never goes negative.
        if (entry != null && entry.mUsers > 0) {
            entry.mUsers--;
        }
    }

    @Override
    public synchronized V poll(Predicate<V> predicate) {
        for (Iterator<Map.Entry<K, Entry<V>>> it = mEntries.entrySet().iterator(); it.hasNext();) {
            Entry<V> entry = it.next().getValue();
            // Entries in use are skipped, and the polled value is not passed to the Recycler
            // because the caller now owns it.
            if (entry.mUsers == 0 && predicate.apply(entry.mValue)) {
                it.remove();
                mSize -= entry.mSize;
                return entry.mValue;
            }
        }
        return null;
    }

    @Override
    public synchronized long compact() {
        long before = mSize;
        // A limit of 0 removes every entry without users. For example, a total of 100 with 30 in
        // use returns 70.
        trimToSize(0);
        return before - mSize;
    }

    @Override
    public synchronized long size() {
        return mSize;
    }

    @Override
    public synchronized void clear() {
        // Values that still have users are recycled too, and their counts are dropped along with
        // them.
        for (Map.Entry<K, Entry<V>> e : mEntries.entrySet()) {
            recycle(e.getKey(), e.getValue().mValue);
        }
        mEntries.clear();
        mSize = 0;
    }

    @Override
    public synchronized void dump() {
        MusicLog.i(TAG, "size=" + mSize + ", max=" + mMaxSize + ", count=" + mEntries.size());
        for (Map.Entry<K, Entry<V>> e : mEntries.entrySet()) {
            MusicLog.i(TAG, "    key=" + e.getKey() + ", size=" + e.getValue().mSize
                    + ", users=" + e.getValue().mUsers);
        }
    }

    private void trimToSize(long maxSize) {
        // The loop stops once the total fits or the map ends; skipped entries in use can leave the
        // total above the limit.
        for (Iterator<Map.Entry<K, Entry<V>>> it = mEntries.entrySet().iterator();
                it.hasNext() && mSize > maxSize;) {
            Map.Entry<K, Entry<V>> e = it.next();
            Entry<V> entry = e.getValue();
            if (entry.mUsers == 0) {
                it.remove();
                mSize -= entry.mSize;
                recycle(e.getKey(), entry.mValue);
            }
        }
    }

    private void recycle(K key, V value) {
        if (mRecycler != null) {
            mRecycler.recycle(key, value);
        }
    }
}
