/*
 * Feeds the shared TimeCollector with two kinds of intervals: UI intervals tied to a client binder
 * (startBinder/endBinder) and playback intervals (startHost/endHost). Only one UI binder is
 * tracked at a time. It is linked to death, so if the UI process dies its interval ends, the
 * client is dropped and an optional outside recipient is told. Every public method is synchronized
 * on the collector.
 */
package com.miui.player.service;

import android.os.IBinder;
import android.os.RemoteException;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.TimeCollector;

import java.lang.ref.WeakReference;

final class TotalTimeCollector {
    static final String TAG = "TotalTimeCollector";
    
    static final class UIClient implements IBinder.DeathRecipient {
        /**
         * Weak, so that a registered death link does not keep the collector alive.
         */
        private final WeakReference<TotalTimeCollector> mCollectorRef;
        final IBinder mBinder;
        
        /**
         * Captured at construction, so a later setUIDeathRecipient call does not reach a client
         * that already exists.
         */
        private final IBinder.DeathRecipient mProxyed;
        
        public UIClient(TotalTimeCollector collector, IBinder binder, IBinder.DeathRecipient recipient) throws RemoteException {
            mCollectorRef = new WeakReference<TotalTimeCollector>(collector);
            mBinder = binder;
            // linkToDeath throws RemoteException if the binder is already dead; markStartUI then
            // reports false.
            mBinder.linkToDeath(this, 0);
            
            mProxyed = recipient;
        }

        @Override
        public void binderDied() {
            MusicLog.i(TAG, "binder die !!!");
            TotalTimeCollector collector = mCollectorRef.get();
            if (collector != null) {
                collector.removeBinder(mBinder);
            }
            
            if (mProxyed != null) {
                mProxyed.binderDied();
            }
            
            mBinder.unlinkToDeath(this, 0);
        }
        
        public boolean belongTo(IBinder binder) {
            return mBinder == binder;
        }
    }
    
    private UIClient mClient = null;
    private IBinder.DeathRecipient mUIDeathRecipient = null;
    
    private final TimeCollector mCollector = TimeCollector.get();
    
    public TotalTimeCollector() {
    }
    
    public synchronized void setUIDeathRecipient(IBinder.DeathRecipient recipient) {
        mUIDeathRecipient = recipient;
    }
    
    /**
     * Null gives false. A different binder while one is tracked gives false and starts nothing.
     * The same binder again starts another UI interval on the existing client.
     */
    public synchronized boolean markStartUI(IBinder binder) {
        if (binder == null) {
            return false;
        }
        
        boolean success = true;
        
        if (mClient != null) {
            if (!mClient.belongTo(binder)) {
                MusicLog.w(TAG, "mark start with different binder");
                success = false;
            }
        } else {
            try {
                mClient = new UIClient(this, binder, mUIDeathRecipient);
            } catch (RemoteException e) {
                MusicLog.e(TAG, "mark start ui fail", e);
                success = false;
            }
        }
        
        if (success) {
            mCollector.startBinder();
        }
        
        return success;
    }
    
    public synchronized boolean markEndUI(IBinder binder) {
        if (binder == null) {
            return false;
        }
        
        // The client is kept after ending, so a later start with the same binder reuses it.
        if (mClient != null && mClient.belongTo(binder)) {
            mCollector.endBinder();
            
            return true;
        }
        
        return false;
    }
    
    public synchronized void markStartPlay() {
        mCollector.startHost();
    }
    
    public synchronized void markEndPlay() {
        mCollector.endHost();
    }
    
    /**
     * Called from binderDied; markEndUI is synchronized too, which Java's reentrant monitors allow
     * on the same thread.
     */
    public synchronized void removeBinder(IBinder binder) {
        if (markEndUI(binder)) {
            mClient = null;
        }
    }
}
