package com.miui.player.content;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.cache.AbsDataCache;

/**
 * Makes a cache load again when one more uri changes: the changes within delay milliseconds of the
 * first one are gathered into one reload. The content resolver's registration keeps it alive.
 */
public class ChangeNotifier {
    private final AbsDataCache<?, ?> mCache;
    private final long mDelay;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Touched on the main thread only.
    private boolean mPending;

    private final Runnable mNotify = new Runnable() {
        @Override
        public void run() {
            mPending = false;
            mCache.notifyContentChanged();
        }
    };

    private final ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (!mPending) {
                mPending = true;
                mHandler.postDelayed(mNotify, mDelay);
            }
        }
    };

    public ChangeNotifier(AbsDataCache<?, ?> cache, Uri uri, long delay) {
        mCache = cache;
        mDelay = delay;
        ApplicationHelper.instance().getContext().getContentResolver()
                .registerContentObserver(uri, true, mObserver);
    }
}
