package com.miui.player.util.recommend;

import com.xiaomi.music.util.Threads;

import java.util.concurrent.ExecutorService;

/**
 * One shared background thread for disk and network work of the ad adapters; tasks run in the
 * order they are posted.
 */
public final class BackgroundThread {
    private static final ExecutorService sIOExecutor = Threads.newSingleThreadExecutor("recommend_io");

    private BackgroundThread() {
    }

    public static void postOnIOThread(Runnable runnable) {
        sIOExecutor.execute(runnable);
    }
}
