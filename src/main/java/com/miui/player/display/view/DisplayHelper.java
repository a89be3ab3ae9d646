/*
 * Runs the shared lifecycle of one display view: a host calls bindItem, then resume, pause and
 * stop as visibility changes, and recycle before the view is reused. The display is reached both
 * as the IDisplayInternal callbacks and cast to a View, so it must be a View. The resumed/stopped
 * flags and mCurTime, the uptime of the last resume, are shared by pause, exposure and page-time
 * tracking. A DisplayLifecycle registry mirrors these calls as Lifecycle events. When the display
 * is an IImageLoaderRoot, the helper also pauses, resumes, delays cancelling and clears the
 * context's image loader.
 */
package com.miui.player.display.view;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewParent;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.stat.TrackEventHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.MusicTrackPage;
import com.xiaomi.music.util.RemoteConfigHelper;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link AbsDisplayView} 的辅助类。
 * 负责 {@link AbsDisplayView} 的一些基本流程的管理，如曝光、打点、ImageLoader 等
 */
public class DisplayHelper implements IDisplay {
    private static final String TAG = "DisplayHelper";
    private final IDisplayInternal mDisplay;
    private final DisplayLifecycle mDisplayLifecycle;
    /**
     * Fixed in the constructor; only when true does the helper touch the image loader itself or
     * post mRecycleImageRunnable.
     */
    boolean mIsImageLoaderRoot = false;

    private DisplayItem mDisplayItem;
    private boolean mIsResumed;
    private boolean mIsStopped;

    /**
     * Uptime in milliseconds of the latest resume, or 0 after pause; exposure and trackPageTimeEnd
     * treat 0 or less as "no timing running".
     */
    private long mCurTime = 0;
    /**
     * Milliseconds between stop and cancelling image loads, so a display resumed within one second
     * keeps its loads.
     */
    private static final int RECYCLE_IMAGE_DELAY_TIME = 1000;
    /**
     * Static, so it counts resumed displays across every helper; it changes only in debug builds.
     */
    private static int RESUME_DISPLAY_COUNT;

    private IDisplayContext mDisplayContext;

    /**
     * Posted by stop with RECYCLE_IMAGE_DELAY_TIME; resume and recycle remove it before it can
     * run.
     */
    private Runnable mRecycleImageRunnable = new Runnable() {
        @Override
        public void run() {
            if(mIsImageLoaderRoot) {
                getDisplayContext().getImageLoader().cancelLoad();
            } else {
                MusicLog.e(TAG, "mRecycleImageRunnable.run  not ImageLoaderRoot");
            }
        }
    };

    /**
     * Created lazily by registerImageUser; the set keeps each user once for recycle and tryReload.
     */
    private Set<ImageBuilder.ImageUser> mImageUsers;

    public DisplayHelper(IDisplayInternal display) {
        mDisplay = display;
        mIsImageLoaderRoot = (mDisplay instanceof IImageLoaderRoot);
        mDisplayLifecycle = new DisplayLifecycle(mDisplay);
    }


    @Override
    public void setDisplayContext(IDisplayContext displayContext) {
        mDisplayContext = displayContext;
    }


    @Override
    public IDisplayContext getDisplayContext() {
        return mDisplayContext;
    }

    /**
     * 数据绑定
     */
    @Override
    public void bindItem(DisplayItem item, int position, Bundle bundle) {
        // A reused display first goes back to INITIALIZED, so ON_CREATE at the end of the bind is
        // dispatched again.
        mDisplayLifecycle.markState(Lifecycle.State.INITIALIZED);
        mDisplayItem = item;
        if (bundle != null) {
            // Parcelables in the saved bundle may be classes of the display, so they must be read
            // with its class loader.
            bundle.setClassLoader(mDisplay.getClass().getClassLoader());
        }
        mDisplay.onBindItem(item, position, bundle);
        // setDisplayContext must come before bindItem, because the event bus is read from the
        // context here.
        EventBus eventBus = getDisplayContext().getEventBus();
        if (item != null) {
            // Registers the view under "exposure" with the item's subscription, which is what
            // exposure() later posts to.
            eventBus.register("exposure", (View) mDisplay, item.subscription);
        }

        // Reads the view hierarchy state that saveDisplayState stored under the same
        // "android:views" key.
        if (bundle != null) {
            final SparseArray<Parcelable> states = bundle.getSparseParcelableArray(
                    "android:views");
            if (states != null) {
                ((View) mDisplay).restoreHierarchyState(states);
            }
        }
        mDisplayLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    /**
     * 回收资源
     */
    @Override
    public void recycle() {
        // Observers get ON_DESTROY first and are then detached, so none of them carry over into
        // the next bind.
        mDisplayLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        mDisplayLifecycle.removeAllObserver();
        // Runs while mDisplayItem is still set; a display recycled while resumed can still count
        // an exposure here.
        exposure();
        mDisplay.onRecycle();
        // Each registered user is recycled and removed from the loader; the set is emptied but
        // kept for the next bind.
        if(mImageUsers != null) {
            for (ImageBuilder.ImageUser user : mImageUsers) {
                user.recycle();
                getDisplayContext().getImageLoader().removeImage(user);
            }
            mImageUsers.clear();
        }


        // Drops any delayed cancel from stop, since clear() already discards the loader's work.
        if (mIsImageLoaderRoot) {
            ((View)mDisplay).removeCallbacks(mRecycleImageRunnable);
            mDisplayContext.getImageLoader().clear();
        }

        mDisplayItem = null;
    }

    /**
     * 如果 activity 处于 resumed 的状态，那么会马上被调用
     * 生命周期：onBindItem --> onResume
     */
    @Override
    public void resume() {
        if (mIsResumed) {
            MusicLog.e(TAG, "resume  the display is already resumed");
            return;
        }
        if (MusicLog.IS_DEBUG) {
            RESUME_DISPLAY_COUNT++;
            MusicLog.d(TAG, "resume: resume display count=" + RESUME_DISPLAY_COUNT);
        }

        // Clearing the stopped flag lets the next pause and stop run in full.
        mIsStopped = false;
        // Starts the clock that exposure and trackPageTimeEnd measure against.
        mCurTime = SystemClock.uptimeMillis();
        mIsResumed = true;
        if (mIsImageLoaderRoot) {
            ((View)mDisplay).removeCallbacks(mRecycleImageRunnable);
            mDisplayContext.getImageLoader().resume();
        }

        mDisplay.onResume();
        if(mDisplayItem != null && mDisplayItem.trackPageTime) {
            MusicTrackPage.trackPageTimeStart(ApplicationHelper
                    .instance().getContext(), DisplayItemUtils.pageType(mDisplayItem));
        }

        // Gives users whose loads were cancelled by the delayed runnable a chance to load again.
        if(mImageUsers != null) {
            for (ImageBuilder.ImageUser loader : mImageUsers) {
                loader.tryReload();
            }
        }
        mDisplayLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    /**
     * 如果 activity 处于 pause 的状态，那么会马上被调用
     * 生命周期：状态从 resume 转为 pause 时调用
     */
    @Override
    public void pause() {
        if (!mIsResumed) {
            MusicLog.e(TAG, "pause  the display is not resumed");
            return;
        }
        if (MusicLog.IS_DEBUG) {
            RESUME_DISPLAY_COUNT--;
            MusicLog.d(TAG, "pause: resume display count=" + RESUME_DISPLAY_COUNT);
        }
        if (mIsStopped) {
            return;
        }
        // Observers see ON_PAUSE before the display's own onPause runs.
        mDisplayLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        mIsResumed = false;
        mDisplay.onPause();
        // Both the page-time event and exposure read mCurTime, so they must run before it is reset
        // to 0.
        trackPageTimeEnd();
        if(mDisplayItem != null && mDisplayItem.trackPageTime) {
            MusicTrackPage.trackPageTimeEnd(DisplayItemUtils.pageType(mDisplayItem));
        }
        exposure();
        mCurTime = 0;
        if (mIsImageLoaderRoot) {
            mDisplayContext.getImageLoader().pause();
        }

    }

    /**
     * 如果 activity 处于 stop 的状态，那么会马上被调用
     * 生命周期：状态从 resume 转为 stop 时调用
     */
    @Override
    public void stop() {
        // Pausing first makes ON_PAUSE come before ON_STOP even when stop is called on a resumed
        // display.
        if (mIsResumed) {
            pause();
        }
        if (mIsStopped) {
            return;
        }
        mDisplayLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        mIsStopped = true;
        if (mIsImageLoaderRoot) {
            ((View) mDisplay).postDelayed(mRecycleImageRunnable, RECYCLE_IMAGE_DELAY_TIME);
        }
        mDisplay.onStop();
    }

    @Override
    public boolean isResumed() {
        return mIsResumed;
    }

    @Override
    public boolean partialUpdate(DisplayItem items, int position, List<DisplayPayload> payloads) {
        return mDisplay.onPartialUpdate(items, position, payloads);
    }

    /**
     * Climbs the ViewParent chain and returns the nearest ancestor that is an IDisplay, or null
     * when the display is not a View or no such ancestor exists.
     */
    private IDisplay findParent(IDisplay display) {
        if (!(display instanceof View)) {
            return null;
        }
        ViewParent parent = ((View) display).getParent();
        while (parent != null) {
            if (parent instanceof IDisplay) {
                return (IDisplay) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    public boolean remove() {
        // Climbs display ancestors until one is an IRemovableItemParent; child ends as that
        // parent's direct display child. Example: A(removable) > B > this gives A.remove(B, this,
        // B's item, this item). Without such an ancestor it returns false.
        final DisplayItem fromDisplayItem = getDisplayItem();
        IDisplayInternal fromDisplay = mDisplay;
        IDisplay parentDisplay = mDisplay;
        IDisplay child;
        boolean isRemovable;
        do {
            child = parentDisplay;
            parentDisplay = findParent(parentDisplay);
            isRemovable = (parentDisplay instanceof IRemovableItemParent);
        } while (!isRemovable && parentDisplay != null);
        if (isRemovable) {
            DisplayItem parentDisplayItem = child.getDisplayItem();
            IRemovableItemParent removable = (IRemovableItemParent) parentDisplay;
            return removable.remove(child, fromDisplay, parentDisplayItem, fromDisplayItem);
        }
        return false;
    }

    @Override
    public void registerImageUser(ImageBuilder.ImageUser user) {
        if (mImageUsers == null) {
            mImageUsers = new HashSet<>();
        }
        mImageUsers.add(user);
        // Each call also registers the user with the loader, even if the set already held it.
        getDisplayContext().getImageLoader().addImage(user);
    }

    @Override
    public DisplayItem getDisplayItem() {
        return mDisplayItem;
    }


    /**
     * Posts at most max_exposure exposures per item, and only after the display stayed resumed
     * long enough. Example: with a remote minimum of 1000 ms and a resume at 5000, a pause at 5600
     * posts nothing, while one at 6200 increments exposure_count and posts.
     */
    public void exposure() {
        final DisplayItem displayItem = getDisplayItem();
        if (displayItem == null || displayItem.exposure_count >= displayItem.max_exposure) {
            return;
        }

        if (mCurTime <= 0) {
            return;
        }

        // The minimum display time comes from remote configuration.
        long exposureMinTime = RemoteConfigHelper.getLong("key_exposure_min_time");
        if (SystemClock.uptimeMillis() - mCurTime < exposureMinTime) {
            return;
        }
        displayItem.exposure_count++;
        EventBus eventBus = getDisplayContext().getEventBus();
        if (mDisplay != null) {
            eventBus.post("exposure", ((View) mDisplay));
        }
    }

    /**
     * Measures resume-to-now and reports it only for items with trackPageTime and a running clock.
     */
    private void trackPageTimeEnd() {
        if (mDisplayItem == null || !mDisplayItem.trackPageTime) return;
        long curTime = SystemClock.uptimeMillis();
        long deltaTime = curTime - mCurTime;
        if (deltaTime <= 0) return;
        if (mCurTime <= 0) return;
        trackPageTime(deltaTime);
    }

    /**
     * Reports the duration both as the event value and as the "loading_time" string, and merges
     * the item's stat info when there is any.
     */
    private void trackPageTime(long duration) {
        MusicTrackEvent trackEvent = MusicTrackEvent.buildCalculate("page_time_music8", duration, MusicTrackEvent.TO_ALL)
                .setCategory("运营数据")
                .put("page_name", DisplayItemUtils.pageName(mDisplayItem))
                .put("page_type", DisplayItemUtils.pageType(mDisplayItem))
                .put("source_page", DisplayItemUtils.from(mDisplayItem))
                .put("loading_time", String.valueOf(duration));
        TrackEventHelper.DisplayItemStatInfo statInfo = TrackEventHelper.getDisplayItemStatInfo(mDisplayItem);
        if (statInfo != null) {
            trackEvent.putAll(statInfo.json);
        }
        trackEvent.apply();
    }

    /**
     * Lifecycle registry that also keeps its own list of observers, so recycle can detach all of
     * them at once.
     */
    private static class DisplayLifecycle extends LifecycleRegistry {
        private final List<LifecycleObserver> mObservers = new ArrayList<>();
        private DisplayLifecycle(LifecycleOwner provider) {
            super(provider);
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            super.addObserver(observer);
            mObservers.add(observer);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            super.removeObserver(observer);
            mObservers.remove(observer);
        }

        private void removeAllObserver() {
            for (LifecycleObserver observer : mObservers) {
                // Calls the super method directly: the overridden removeObserver would change
                // mObservers while this loop walks it.
                super.removeObserver(observer);
            }
            mObservers.clear();
        }
    }

    /**
     * The display saves its own state first; the view hierarchy goes under the same key that
     * bindItem restores from.
     */
    @Override
    public void saveDisplayState(Bundle outState) {
        mDisplay.onSaveDisplayState(outState);

        SparseArray<Parcelable> array = new SparseArray<>();
        outState.putSparseParcelableArray("android:views", array);
        ((View) mDisplay).saveHierarchyState(array);
    }

    @Override
    public Lifecycle getLifecycle() {
        return mDisplayLifecycle;
    }
}
