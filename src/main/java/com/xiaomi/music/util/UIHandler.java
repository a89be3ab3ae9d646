/*
 * Dispatches each message inside a synchronized block on the given lock. With a null lock, it
 * dispatches normally.
 */
package com.xiaomi.music.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that dispatches messages while holding the given lock, if any.
 */
public class UIHandler extends Handler {
    private final Object mLock;

    public UIHandler(Object lock, Looper looper) {
        super(looper);
        mLock = lock;
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (mLock == null) {
            super.dispatchMessage(msg);
            return;
        }
        // Other threads holding this lock block dispatch on the looper thread.
        synchronized (mLock) {
            super.dispatchMessage(msg);
        }
    }
}
