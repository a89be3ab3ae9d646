/*
 * Loads one DisplayItem on a background task and hands it to listeners through notifyData,
 * reloading only after markChanged or a stop that interrupted a load. start, loadMore and
 * markChanged all go through loadMore, which reuses the cache when nothing changed and otherwise
 * spaces real loads at least DELAY_UPDATE apart by posting a delayed message. The task's
 * onPostExecute merges into mCache, delivers the result and reloads once more if a change arrived
 * mid-load. mHasPendingNotify makes sure each result is delivered once; resetDirty re-arms it so
 * the cache can be delivered again.
 */
package com.miui.player.display.loader.builder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.miui.player.display.loader.AbsLoader;
import com.miui.player.display.model.DisplayItem;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;

import java.lang.ref.WeakReference;

public abstract class AbsLocalLoader extends AbsLoader<DisplayItem> {
    private static final long DELAY_UPDATE = 1000;

    private static final int MSG_LOAD_MORE = 1;

    private final Handler mHandler = new InnerHandler(this);

    /**
     * Holds the loader through a weak reference, so a delayed MSG_LOAD_MORE still in the queue
     * does not keep the loader reachable; if it was collected the message is ignored.
     */
    private static class InnerHandler extends Handler {
        WeakReference<AbsLocalLoader> ref;
        InnerHandler(AbsLocalLoader loader) {
            ref = new WeakReference<>(loader);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_MORE:
                    if (ref.get() != null) {
                        ref.get().loadMore();
                    }
                    break;
            }
        }
    }

    /**
     * Starts true so the first loadMore always runs a real load; volatile because markChanged may
     * set it from another thread.
     */
    private volatile boolean mContentChanged = true;

    protected final Context mContext;

    protected DisplayItem mCache = null;

    private boolean mHasPendingNotify = false;

    private boolean mStarted = false;

    private int mError = 1;

    private AsyncTaskExecutor.LightAsyncTask<Void, DisplayItem> mTask;

    protected long mLastLoadTime;

    public AbsLocalLoader(Context context, String type) {
        super(type);
        mContext = context;
    }

    @Override
    public final boolean isStarted() {
        return mStarted;
    }

    /**
     * Traced from the fields: 0 when not started, 1 while a task is pending, otherwise 4 if the
     * last load left mError at 1 and 3 if a null result set it to -1.
     */
    @Override
    public final int getState() {
        if (!mStarted) {
            return 0;
        }

        if (mTask != null) {
            return 1;
        }

        return (mError == 1) ? 4 : 3;
    }

    @Override
    public final int getError() {
        return mError;
    }

    @Override
    public void start() {
        if (mStarted) {
            return;
        }

        mStarted = true;
        notifyStateChanged();
        loadMore();
    }

    @Override
    public void stop() {
        mStarted = false;
        notifyStateChanged();
        mHandler.removeMessages(MSG_LOAD_MORE);

        // Cancelling an unfinished load marks the content changed, so the next start reloads
        // instead of serving a stale or missing cache.
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
            mContentChanged = true;
        }
    }

    @Override
    public void reset() {
        stop();
        mCache = null;
    }

    /**
     * Only arms a delivery when a cache exists, so the next loadMore with unchanged content calls
     * notifyData with that cache.
     */
    @Override
    public final void resetDirty() {
        if (!mHasPendingNotify && mCache != null) {
            mHasPendingNotify = true;
        }
    }

    @Override
    public final void loadMore() {
        // do we need a reload ?
        if (!mContentChanged && mCache != null) {
            deliverResult(mCache);
            return;
        }

        // content changed
        long now = SystemClock.uptimeMillis();
        // Throttles loads: if the last one began at 5000 ms and now is 5300 ms, delta is 300 and
        // one message is posted 700 ms later; an already queued message is not doubled. The first
        // call has mLastLoadTime 0, so delta is large and the load runs.
        long delta = now - mLastLoadTime;
        if (delta > 0 && delta < DELAY_UPDATE) {
            if (!mHandler.hasMessages(MSG_LOAD_MORE)) {
                mHandler.sendEmptyMessageDelayed(MSG_LOAD_MORE, DELAY_UPDATE - delta);
            }
            return;
        }
        mLastLoadTime = now;
        mContentChanged = false;

        // A newer load supersedes any running one.
        if (mTask != null && !mTask.isCancelled()) {
            mTask.cancel();
        }
        mTask = new AsyncTaskExecutor.LightAsyncTask<Void, DisplayItem>() {

            @Override
            protected DisplayItem doInBackground(Void a) {
                MusicTrace.beginTrace("Loader", "doInBackground");
                MusicLog.i("Loader", "load in background");
                DisplayItem result = constructResult();
                MusicTrace.endTrace();
                return result;
            }

            @Override
            protected void onPostExecute(DisplayItem result) {
                mTask = null;

                // An existing cache keeps its identity; only uiType, children and subscription are
                // copied from a non-null result.
                if (mCache == null) {
                    mCache = result;
                } else if (result != null) {
                    mCache.uiType = result.uiType;
                    mCache.children = result.children;
                    mCache.subscription = result.subscription;
                }

                if (!mHasPendingNotify) {
                    mHasPendingNotify = true;
                }

                if (mStarted && !isCancelled()) {
                    if (result != null) {
                        deliverResult(result);
                        // markChanged during the load set the flag again, so one more load follows
                        // this delivery.
                        if (mContentChanged) {
                            loadMore(); // reload once more
                        }
                    } else {
                        mError = -1;
                    }
                }
                notifyStateChanged();
            }
        };

        mError = 1;
        notifyStateChanged();
        mTask.execute();
    }

    /**
     * Delivers at most once per armed notify; the range covers all children, or 0 when there are
     * none.
     */
    private void deliverResult(DisplayItem result) {
        if (mHasPendingNotify) {
            mHasPendingNotify = false;
            notifyData(result, 0, result != null && result.children
                    != null ? result.children.size() : 0);
        }
    }

    @Override
    public final void markChanged() {
        mContentChanged = true;
        // When not started, the flag stays set so the next start or loadMore does the reload.
        if (getState() == 0) {
            return;
        }
        loadMore();
    }

    protected abstract DisplayItem constructResult();
}
