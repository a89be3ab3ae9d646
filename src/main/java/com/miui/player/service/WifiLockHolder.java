/*
 * Holds a WifiLock with the same deferred-release scheme. Release posts a message that frees the
 * lock five seconds later, and acquire removes that message first, so a release followed soon by
 * an acquire never drops the lock. The lock object is the monitor for acquire, release and the
 * handler.
 */
package com.miui.player.service;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.xiaomi.music.util.MusicLog;

import java.lang.ref.WeakReference;

/**
  * implement the wifi lock holder
 *
 */
class WifiLockHolder {
    private static final String TAG = "MediaPlaybackService";
    
    private static final int RELEASE_WIFILOCK_DELAY = 5 * 1000;
    private static final int MSG_RELEASE = 1;
    
    private final WifiManager.WifiLock mWifiLock;
    private final Handler mHandler;
    
    public WifiLockHolder(WifiManager.WifiLock wifiLock) {
        mWifiLock = wifiLock;
        // Handler() uses the Looper of the current thread, so construction must happen on a thread
        // that has one.
        mHandler = new InnerWifiLockHolderHandler(this);
    }
    
    public void acquire(String path) {
        synchronized (mWifiLock) {
            MusicLog.i(TAG, "WifiLockHolder.acquire, tag=" + path + ", isHeld=" + mWifiLock.isHeld());
            mHandler.removeMessages(MSG_RELEASE);
            // Acquires only when the lock is not held, so a single pending release is enough to
            // free it.
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
        }
    }
    
    public void release(String path) {
        synchronized (mWifiLock) {
            MusicLog.i(TAG, "WifiLockHolder.release, tag=" + path + ", isHeld=" + mWifiLock.isHeld());
            // Clears any earlier pending release, so each call restarts the full delay.
            mHandler.removeMessages(MSG_RELEASE);
            if (mWifiLock.isHeld()) {
                // delay the actual release of the wifi lock
                mHandler.sendEmptyMessageDelayed(MSG_RELEASE, RELEASE_WIFILOCK_DELAY);
            }
        }
    }
    private static class InnerWifiLockHolderHandler extends Handler {
    	WeakReference<WifiLockHolder> holderRef;
        
        InnerWifiLockHolderHandler(WifiLockHolder holder) {
        	holderRef = new WeakReference<WifiLockHolder>(holder);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	// The weak reference lets the holder be collected while a message is queued; in that
        	// case nothing is released here.
        	WifiLockHolder holder = holderRef.get();
        	if(holder == null) return;
            switch (msg.what) {
                case MSG_RELEASE:
                    synchronized (holder.mWifiLock) {
                        MusicLog.i(TAG, "WifiLockHolder.handleMessage, isHeld=" + holder.mWifiLock.isHeld());
                        // Checked again under the lock, since the state may have changed after the
                        // message was posted.
                        if (holder.mWifiLock.isHeld()) {
                            holder.mWifiLock.release();
                        }
                    }
                    break;
            }
        }
  };
}
