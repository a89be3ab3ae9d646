// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils, not fetched): runs a task on a
// worker thread; the same work as AsyncExecutor, to which it hands on.
package com.xiaomi.utils;

public final class ThreadUtils {

    public static void execute(Runnable task) {
        AsyncExecutor.execute(task);
    }
}
