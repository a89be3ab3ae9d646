// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils, not fetched): the main-thread check
// of the tree's Threads, and posting to the main thread through the ad SDK's GlobalHolder handler.
package com.xiaomi.utils;

import com.miui.zeus.utils.GlobalHolder;
import com.xiaomi.music.util.Threads;

public final class ThreadHelper {

    public static boolean isMainThread() {
        return Threads.isMainThread();
    }

    public static void runOnMainThread(Runnable task) {
        GlobalHolder.getMainHandler().post(task);
    }
}
