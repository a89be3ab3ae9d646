/*
 * Tests a size-bounded cache in which an entry counts as in use from put or get until restore.
 * Only entries not in use are evicted, least recently used first, and each is handed to the
 * recycler. An entry's size is its value's length, against a budget of 10.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.base.Predicates;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DataCacheImplTest {
    private final List<String> mRecycled = new ArrayList<String>();

    /**
     * The recycler records the key of each evicted entry, in order.
     */
    private final DataCacheImpl<String, String> mCache = new DataCacheImpl<String, String>(10,
            new DataCache.Recycler<String, String>() {
                @Override
                public void recycle(String key, String value) {
                    mRecycled.add(key);
                }
            }, new DataCache.SizeOf<String, String>() {
                @Override
                public long sizeOf(String key, String value) {
                    return value.length();
                }
            });

    @Test
    public void evictsLeastRecentlyUsedValuesWithoutUsers() {
        // put marks "a" as in use, and restore releases it, which makes it evictable.
        mCache.put("a", "aaaa");
        mCache.restore("a");
        mCache.put("b", "bbbb");
        mCache.restore("b");
        mCache.get("a");
        mCache.restore("a");
        // 4 + 4 + 4 = 12, which is over 10. "a" was touched more recently than "b", so "b" goes.
        mCache.put("c", "cccc");
        assertEquals(1, mRecycled.size());
        assertEquals("b", mRecycled.get(0));
        assertNull(mCache.get("b"));

        // c and d are in use, so they stay although the total is over the budget.
        mCache.put("d", "dddddddd");
        // "d" brings the total to 16. Of the entries, only "a" is free, so it goes, leaving c and
        // d at 12.
        assertEquals("a", mRecycled.get(1));
        assertEquals(12, mCache.size());
        // poll finds no free entry, so it gives null.
        assertNull(mCache.poll(Predicates.<String>alwaysTrue()));

        mCache.restore("c");
        // Once "c" is released, poll takes it out, and the size drops from 12 to 8.
        assertEquals("cccc", mCache.poll(Predicates.<String>alwaysTrue()));
        assertEquals(8, mCache.size());
    }

    @Test
    public void clearedLoaderCacheGivesItsValuesBack() {
        // While the loader cache holds "a", compact frees nothing. clear releases "a", and compact
        // then frees its 4.
        SharedDataCache<String, String> loaderCache = new SharedDataCache<String, String>(mCache);
        loaderCache.put("a", "aaaa");
        loaderCache.get("a");
        assertEquals(0, mCache.compact());
        loaderCache.clear();
        assertEquals(4, mCache.compact());
        assertEquals(0, mCache.size());
    }
}
