/*
 * Wraps a PowerManager wake lock so that each release is put off by five seconds through a
 * Handler. An acquire within that window cancels the pending release, and the lock stays held
 * across the gap. Both public methods and the delayed handler synchronize on the wake lock object.
 */
package com.miui.player.service;

import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.xiaomi.music.util.MusicLog;

import java.lang.ref.WeakReference;

class WakeLockHolder {
    private static final String TAG = "MediaPlaybackService";
    
    private static final int RELEASE_WAKELOCK_DELAY = 5 * 1000;
    private static final int MSG_RELEASE = 1;
    
    private final PowerManager.WakeLock mWakeLock;
    private final Handler mHandler;
    
    public WakeLockHolder(PowerManager.WakeLock wakeLock) {
        mWakeLock = wakeLock;
        // The no-argument Handler binds to the Looper of the constructing thread, so the holder
        // must be built on a Looper thread, and the delayed release runs there.
        mHandler = new InnerWakeLockHolderHandler(this);
    }
    
    public void acquire(String path) {
        synchronized (mWakeLock) {
            MusicLog.i(TAG, "acquire wakelock, tag=" + path + ", isHeld=" + mWakeLock.isHeld());
            mHandler.removeMessages(MSG_RELEASE);
            // With this check the holder acquires at most once while the lock is held, so one
            // delayed release frees it.
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        }
    }
    
    public void release(String path) {
        synchronized (mWakeLock) {
            MusicLog.i(TAG, "release wakelock, tag=" + path + ", isHeld=" + mWakeLock.isHeld());
            // Removing first means repeated releases restart the five-second wait instead of
            // queueing several releases.
            mHandler.removeMessages(MSG_RELEASE);
            if (mWakeLock.isHeld()) {
                // delay the actual release of the wake lock
                mHandler.sendEmptyMessageDelayed(MSG_RELEASE, RELEASE_WAKELOCK_DELAY);
            }
        }
    }
    
    /**
     * Static with a weak reference, so a queued release message does not keep the holder alive; if
     * the holder has been collected, the message is dropped.
     */
    private static class InnerWakeLockHolderHandler extends Handler {
        WeakReference<WakeLockHolder> holderRef;
        InnerWakeLockHolderHandler(WakeLockHolder holder) {
            holderRef = new WeakReference<WakeLockHolder>(holder);
        }
        
        @Override
        public void handleMessage(Message msg) {
            WakeLockHolder holder = holderRef.get();
            if(holder == null) return;
            switch (msg.what) {
                case MSG_RELEASE:
                    synchronized (holder.mWakeLock) {
                        MusicLog.i(TAG, "release wakelock actually, isHeld=" + holderRef.get().mWakeLock.isHeld());
                        if (holder.mWakeLock.isHeld()) {
                            holder.mWakeLock.release();
                        }
                    }
                    break;
            }
        }
    };
}
