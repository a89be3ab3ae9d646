/*
 * Caches play counts from the PlayHistory table, keyed by global id. It reads the whole table
 * lazily on the first get and again after any invalidation. The single instance registers itself
 * at class initialization as an observer of PlayHistory and its descendant URIs. Any change clears
 * the map and flags a reload. get and destroyCache lock the instance, and load runs only from get,
 * under that lock.
 */
package com.miui.player.display.loader.builder;

import android.database.ContentObserver;
import android.database.Cursor;
import android.util.ArrayMap;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.MusicStoreBase;
import com.xiaomi.music.sql.SqlUtils;

import java.util.Map;

public class PlayCountCache extends ContentObserver {
    private static final PlayCountCache sInstance = new PlayCountCache();
    private Map<String, Integer> mPlayCountMap = new ArrayMap<>();
    public static final String TAG = "PlayCountCache";
    private volatile boolean isNeedReload = true;
    private PlayCountCache() {
        // With a null Handler, onChange runs on whichever thread delivers the notification.
        super(null);
        ApplicationHelper.instance().getContext().getContentResolver().registerContentObserver(MusicStoreBase.PlayHistory.URI, true, this);
    }

    public static PlayCountCache instance() {
        return sInstance;
    }

    public synchronized void destroyCache() {
        mPlayCountMap.clear();
        isNeedReload = true;
    }

    private void load() {
        // The map is cleared first so that deleted rows disappear; if the cursor is null the map
        // stays empty and counts read 0 until the next change.
        destroyCache();
        Cursor cursor = SqlUtils.query(ApplicationHelper.instance().getContext(), MusicStoreBase.PlayHistory.URI, new String[]{"global_id", "play_count"}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int idIndex = cursor.getColumnIndexOrThrow("global_id");
                    int playCountIndex = cursor.getColumnIndexOrThrow("play_count");
                    String id = cursor.getString(idIndex);
                    int playCount = cursor.getInt(playCountIndex);
                    // If global_id repeats, the last row read wins.
                    mPlayCountMap.put(id, playCount);
                }
            } finally {
                cursor.close();
            }
        }
        isNeedReload = false;
    }

    public synchronized int get(String globalId) {
        if (isNeedReload) {
            load();
        }
        Integer count = mPlayCountMap.get(globalId);
        // Ids absent from the history count as 0 plays.
        return count == null ? 0 : count.intValue();
    }

    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        destroyCache();
    }
}
