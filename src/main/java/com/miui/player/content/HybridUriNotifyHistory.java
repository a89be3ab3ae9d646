/*
 * Keeps a shared static registry of which observer keys want change notices for which URI strings,
 * and a bounded list of pending change records. putListener and removeListener maintain the
 * URI-to-observers map. putEntry adds one ChangeRecord per registered observer of a URI and then
 * fires a ContentResolver notification for it. removeEntry consumes the records for one observer
 * and URI, and clear empties both collections.
 */
package com.miui.player.content;

import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseIntArray;

import com.google.common.collect.Lists;
import com.miui.player.app.ApplicationHelper;
import com.xiaomi.music.util.MusicLog;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class HybridUriNotifyHistory {

    static final String TAG = "HybridUriNotifyHistory";

    /**
     * putEntry recycles the head record only once the size exceeds this value, so the list stays
     * at 101 entries after it fills.
     */
    private static final int MAX_SIZE = 100;

    private static final List<ChangeRecord> sEntries;

    /**
     * Each observer key is stored with value 1, so the SparseIntArray works as a set and an absent
     * key reads back as the default 0.
     */
    private static final Map<String, SparseIntArray> sListeners;

    static {
        sEntries = Lists.newLinkedList();
        sListeners = new ArrayMap<>();
    }

    public static int key(Object holder) {
        return System.identityHashCode(holder);
    }

    /**
     * Returns true when the key was not yet registered for src, creating the per-URI set on first
     * use; registering the same pair twice returns false.
     */
    public static boolean putListener(int key, String src) {
        boolean changed = true;
        SparseIntArray sub;
        if ((sub = sListeners.get(src)) != null) {
            if (sub.get(key, 0) != 1) {
                sub.put(key, 1);
            } else {
                changed = false;
            }
        } else {
            (sub = new SparseIntArray()).put(key, 1);
            sListeners.put(src, sub);
        }
        MusicLog.i(TAG, "hasChanged = " + changed + ", observers=" + sub.size() + ", urls count=" + sListeners.size());
        return changed;
    }

    /**
     * Deletes the key under every URI and drops any URI left with no observers, removing through
     * the iterator so the map can shrink mid-loop.
     */
    public static void removeListener(int observerKey) {
        for (Iterator<Map.Entry<String, SparseIntArray>> iterator = sListeners.entrySet().iterator();
             iterator.hasNext(); )
        {
            Map.Entry<String, SparseIntArray> entry = iterator.next();
            SparseIntArray subMap = entry.getValue();
            subMap.delete(observerKey);
            MusicLog.i(TAG, "removeListener: remove observer, observer=" + observerKey + ", url=" + entry.getKey());
            if (subMap.size() == 0) {
                iterator.remove();
                MusicLog.i(TAG, "removeListener: remove url, url=" + entry.getKey());
            }
        }
        MusicLog.i(TAG, "urls count=" + sListeners.size());
    }

    public static void clear() {
        sListeners.clear();
        sEntries.clear();
    }

    /**
     * With no observer registered for src, nothing is recorded and no notification is sent.
     */
    public static void putEntry(final String src) {
        SparseIntArray subMap = sListeners.get(src);
        if (subMap == null) {
            return;
        }
        for (int i = 0; i < subMap.size(); i++) {
            ChangeRecord record;
            // Example: with 101 records, the head is removed and reused, and appending it brings
            // the size back to 101.
            if (sEntries.size() > MAX_SIZE) {
                record = sEntries.remove(0);
            } else {
                record = new ChangeRecord();
            }
            record.url = src;
            record.observer = subMap.keyAt(i);
            sEntries.add(record);
        }
        Uri uri = Uri.parse(src);
        MusicLog.i(TAG, "putEntry, uri=" + src);
        ApplicationHelper.instance().getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Removes every record matching both key and src, so repeated putEntry calls are consumed
     * together; returns whether any matched.
     */
    public static boolean removeEntry(int key, String src) {
        Iterator<ChangeRecord> iterator;
        ChangeRecord record;
        boolean changed = false;

        iterator = sEntries.iterator();
        while (iterator.hasNext()) {
            record = iterator.next();
            if (record.observer == key && TextUtils.equals(record.url, src)) {
                iterator.remove();
                changed = true;
            }
        }
        MusicLog.i(TAG, "removeEntry: changed=" + changed + "observer=" + key + ", url=" + src);
        return changed;
    }

    static final class ChangeRecord {
        int observer;
        String url;
    }
}
