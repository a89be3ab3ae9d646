// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils, not fetched): runs a task in the
// background, on Android's AsyncTask thread pool.
package com.xiaomi.utils;

import android.os.AsyncTask;

public final class AsyncExecutor {

    public static void execute(Runnable task) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }
}
