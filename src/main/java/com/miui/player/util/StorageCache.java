package com.miui.player.util;

import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;

import java.io.File;

/**
 * Files the app keeps on external storage only for a short while.
 */
public final class StorageCache {
    private static final String TAG = "StorageCache";

    private StorageCache() {
    }

    /**
     * Empties the external temp folder (share images, cropped covers) on a background thread.
     */
    public static void trimAsync() {
        AsyncTaskExecutor.executeInLowPriority(new Runnable() {
            @Override
            public void run() {
                File[] files = StorageUtils.getExternalTemp().listFiles();
                int count = 0;
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && file.delete()) {
                            count++;
                        }
                    }
                }
                MusicLog.i(TAG, "trim external temp, delete count=" + count);
            }
        });
    }
}
