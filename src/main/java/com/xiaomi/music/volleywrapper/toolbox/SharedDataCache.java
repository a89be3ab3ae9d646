/*
 * Wraps another DataCache. get and put forward to it and record in mHeld how many uses this view
 * took per key. restore forwards only for keys with a held use, and clear gives back every held
 * use without clearing the wrapped cache. poll and compact pass straight through and are not
 * recorded, so several views over one cache can each release only their own uses.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import com.google.common.base.Predicate;
import com.xiaomi.music.util.MusicLog;

import java.util.HashMap;
import java.util.Map;

/**
 * One user's view of a shared DataCache: it counts the uses it takes, so that clear() gives back
 * all of them at once. size() is the number of uses held.
 */
public class SharedDataCache<K, V> implements DataCache<K, V> {
    static final String TAG = "SharedDataCache";

    private final DataCache<K, V> mCache;
    /**
     * Uses taken through this view per key and not yet given back; a key is removed when its count
     * reaches zero.
     */
    private final Map<K, Integer> mHeld = new HashMap<K, Integer>();

    public SharedDataCache(DataCache<K, V> cache) {
        mCache = cache;
    }

    @Override
    public synchronized V get(K key) {
        V value = mCache.get(key);
        // A miss takes no use in the wrapped cache, so nothing is recorded.
        if (value != null) {
            hold(key);
        }
        return value;
    }

    @Override
    public synchronized void put(K key, V value) {
        mCache.put(key, value);
        hold(key);
    }

    private void hold(K key) {
        Integer count = mHeld.get(key);
        mHeld.put(key, count == null ? 1 : count + 1);
    }

    /**
     * A key this view holds no use of is ignored.
     */
    @Override
    public synchronized void restore(K key) {
        Integer count = mHeld.get(key);
        if (count == null) {
            return;
        }
        if (count > 1) {
            mHeld.put(key, count - 1);
        } else {
            mHeld.remove(key);
        }
        // For example, a held count of 2 drops to 1, and exactly one restore is forwarded.
        mCache.restore(key);
    }

    @Override
    public V poll(Predicate<V> predicate) {
        return mCache.poll(predicate);
    }

    @Override
    public long compact() {
        return mCache.compact();
    }

    @Override
    public synchronized long size() {
        // For example, held counts {a=2, b=1} give 3.
        long count = 0;
        for (Integer n : mHeld.values()) {
            count += n;
        }
        return count;
    }

    @Override
    public synchronized void clear() {
        for (Map.Entry<K, Integer> e : mHeld.entrySet()) {
            // With {a=2, b=1}, three restores are forwarded: two for a and one for b.
            for (int i = 0; i < e.getValue(); i++) {
                mCache.restore(e.getKey());
            }
        }
        mHeld.clear();
    }

    @Override
    public synchronized void dump() {
        MusicLog.i(TAG, "held=" + mHeld);
        mCache.dump();
    }
}
