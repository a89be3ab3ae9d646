package com.xiaomi.music.volleywrapper.toolbox;

import com.google.common.base.Predicate;

/**
 * Memory cache that counts the users of each value: get and put take a use, restore gives it back.
 * Only values without users are evicted, compacted away or polled for reuse.
 */
public interface DataCache<K, V> {

    interface Recycler<K, V> {
        /**
         * value has left the cache (evicted, compacted or cleared).
         */
        void recycle(K key, V value);
    }

    interface SizeOf<K, V> {
        long sizeOf(K key, V value);
    }

    /**
     * The value, with one more use; null when absent.
     */
    V get(K key);

    /**
     * Stores value with one use, for the caller.
     */
    void put(K key, V value);

    /**
     * Gives back one use of key's value.
     */
    void restore(K key);

    /**
     * Takes out and returns the least recently used value without users that matches, or null.
     */
    V poll(Predicate<V> predicate);

    /**
     * Drops every value without users; returns the size freed.
     */
    long compact();

    long size();

    void clear();

    /**
     * Logs the entries.
     */
    void dump();
}
