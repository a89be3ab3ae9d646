package com.miui.player.content.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.miui.player.app.ApplicationHelper;
import com.xiaomi.music.util.AsyncTaskExecutor;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A key to value map loaded off the main thread, and loaded again when the observed uri changes,
 * at most once per interval. Each finished load raises the version, runs onLoadCompleted on the
 * main thread and hands the cache's action to the registered receivers.
 */
public abstract class AbsDataCache<K, V> {
    private static final int MSG_LOAD = 1;

    private final Uri mObserveUri;
    private final long mInterval;
    private final String mAction;
    private final Handler mHandler;
    private final ContentObserver mObserver;
    private final Set<BroadcastReceiver> mReceivers = new CopyOnWriteArraySet<BroadcastReceiver>();

    private volatile Map<K, V> mData = Collections.emptyMap();
    private volatile int mVersion;

    // Touched on the main thread only.
    private boolean mLoading;
    private boolean mChangedWhileLoading;
    private long mLastLoadTime;
    private boolean mDestroyed;

    protected AbsDataCache(Uri observeUri, long interval, String action) {
        mObserveUri = observeUri;
        mInterval = interval;
        mAction = action;
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_LOAD) {
                    startLoad();
                }
            }
        };
        mObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                queueNotifyContentChanged();
            }
        };
        getContext().getContentResolver().registerContentObserver(mObserveUri, true, mObserver);
        notifyContentChanged();
    }

    protected abstract Map<K, V> loadInBackground();

    /**
     * Null until the first load has finished, or when the key isn't there.
     */
    public V get(K key) {
        return mData.get(key);
    }

    /**
     * Copies the map of the last finished load into out.
     */
    public void getAll(Map<K, V> out) {
        out.putAll(mData);
    }

    /**
     * The number of finished loads, so 0 until the first one ends.
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * Loads again now, or right after the load that is running.
     */
    public void notifyContentChanged() {
        mHandler.removeMessages(MSG_LOAD);
        mHandler.sendEmptyMessage(MSG_LOAD);
    }

    /**
     * Loads again once the interval since the last load has passed; the changes that come in
     * meanwhile share that one load.
     */
    public void queueNotifyContentChanged() {
        if (mHandler.hasMessages(MSG_LOAD)) {
            return;
        }
        long wait = mLastLoadTime + mInterval - SystemClock.uptimeMillis();
        mHandler.sendEmptyMessageDelayed(MSG_LOAD, Math.max(0, wait));
    }

    public void register(BroadcastReceiver receiver) {
        mReceivers.add(receiver);
    }

    public void unregister(BroadcastReceiver receiver) {
        mReceivers.remove(receiver);
    }

    protected void onLoadCompleted() {
    }

    protected void destroy() {
        mDestroyed = true;
        mHandler.removeMessages(MSG_LOAD);
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        mReceivers.clear();
    }

    private void startLoad() {
        if (mDestroyed) {
            return;
        }
        if (mLoading) {
            mChangedWhileLoading = true;
            return;
        }
        mLoading = true;
        mLastLoadTime = SystemClock.uptimeMillis();
        AsyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Map<K, V> data = loadInBackground();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishLoad(data);
                    }
                });
            }
        });
    }

    private void finishLoad(Map<K, V> data) {
        mLoading = false;
        if (mDestroyed) {
            return;
        }
        mData = data;
        mVersion++;
        onLoadCompleted();
        Context context = getContext();
        for (BroadcastReceiver receiver : mReceivers) {
            receiver.onReceive(context, new Intent(mAction));
        }
        if (mChangedWhileLoading) {
            mChangedWhileLoading = false;
            queueNotifyContentChanged();
        }
    }

    private static Context getContext() {
        return ApplicationHelper.instance().getContext();
    }
}
