// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils, not fetched): runs a task in the
// background; the same work as AsyncExecutor, to which it hands on.
package com.xiaomi.utils;

public final class TaskExecutor {

    public static void execute(Runnable task) {
        AsyncExecutor.execute(task);
    }
}
