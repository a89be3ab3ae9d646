/*
 * Tracks the album of the song the playback service is playing and hands it, with a cover loader,
 * to registered view observers. A play-change listener on the service calls update, which skips
 * events whose service update version has not moved. It then either tells observers that only the
 * track changed within the same album, or replaces the current loader and passes the new one to
 * every observer. NowplayingAlbumLoader decodes a large cover, a small icon and a background color
 * on a background task, with listeners queued under a lock. NowplayingAdImageLoader fetches one
 * image by URL through Volley. Nothing updates until setService receives a non-null service.
 */
package com.miui.player.view.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import colorart.ColorArt;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.Sets;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.meta.ImageManager;
import com.miui.player.service.IServiceProxy;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.online.model.ResourceSearchInfo;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.CollectionHelper;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.volleywrapper.toolbox.ImageRequest;

import java.util.HashSet;
import java.util.Set;

public final class AlbumObservable {
    static final String TAG = "AlbumObservable";
    private static final int DECODE_SIZE = 500;

    private ResourceSearchInfo mCurrentAlbumInfo;
    /**
     * Starts as a loader with no album, so observers added before any song is known get a loader
     * that answers each load at once with a null bitmap and color 0.
     */
    private NowplayingAlbumLoader mCurrentLoader = new NowplayingAlbumLoader(null);

    private MediaPlaybackServiceProxy mService;
    private final Set<AlbumObserver> mObservers = Sets.newHashSet();
    /**
     * -1 means "never updated"; update compares the service's version against this, so repeated
     * events without a version change are dropped.
     */
    private int mUpdateVersion = -1;

    /**
     * Replays the current state only to an observer still registered that last saw an older
     * version; e.g. observer saw 3 and current is 5, so it is called with 5; if it saw 5, nothing
     * happens.
     */
    public void notifyObserver(AlbumObserver observer, int lastUpdateVersion) {
        if (lastUpdateVersion < mUpdateVersion && mObservers.contains(observer)) {
            observer.onAlbumChanged(mCurrentAlbumInfo, mCurrentLoader, mUpdateVersion);
        }
    }

    /**
     * An album-level metadata change forces a reload even when the album fields compare equal,
     * while a track change goes through the same-album check; other actions and reasons are
     * ignored.
     */
    private final IServiceProxy.ServicePlayChangeListener mPlayChangedListener = new IServiceProxy.ServicePlayChangeListener() {

        @Override
        public void onPlayChanged(String action, String reason) {
            MusicLog.i(TAG, "action=" + action + ", extra=" + reason);
            if ("com.miui.player.metachanged".equals(action)) {
                // 处理"元数据变化"事件
                if ("meta_changed_album".equals(reason)) {
                    update(true);
                } else if ("meta_changed_track".equals(reason)) {
                    update(false);
                }
            }
        }
    };

    /**
     * Null detaches the listener from the current service, while a non-null service gets the
     * listener and an immediate update so observers reflect the song already playing.
     */
    public void setService(MediaPlaybackServiceProxy service) {
        if (service == null) {
            if (mService != null) {
                mService.removePlayChangedListener(mPlayChangedListener);
            }
            mService = service;
        } else {
            service.addPlayChangedListener(mPlayChangedListener);
            mService = service;
            update(false);
        }
    }

    /**
     * The set ignores duplicates, so an observer already registered is not called again; a new one
     * receives the current state at once, even while the version is still -1.
     */
    public void addObserver(AlbumObserver observer) {
        if (mObservers.add(observer)) {
            observer.onAlbumChanged(mCurrentAlbumInfo, mCurrentLoader, mUpdateVersion);
        }
    }

    public void removeObserver(AlbumObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * Starts decoding the large cover with a listener that drops the results, so the bitmap and
     * color end up cached in the loader and later loadAsync callers are answered without a decode.
     */
    public void preloadBigBitmap() {
        if (mCurrentLoader != null) {
            mCurrentLoader.loadAsync(new BitmapLoader.BitmapLoadListener() {
                @Override
                public void onCancelled(BitmapLoader loader) {
                }

                @Override
                public void onLoad(BitmapLoader loader, Bitmap bm, int bkColor) {
                }

                @Override
                public void onIconLoad(BitmapLoader loader, Bitmap bm, int bkColor) {
                }
            });
        }
    }

    /**
     * The log line expects every observer to have removed itself before this call; the set is
     * cleared either way and the loader reset to the empty one.
     */
    public void destroy(Context context) {
        if (mService != null) {
            mService.removePlayChangedListener(mPlayChangedListener);
            mService = null;
        }
        mCurrentAlbumInfo = null;
        mCurrentLoader = new NowplayingAlbumLoader(null);
        MusicLog.i(TAG, "assert observer count: 0==" + mObservers.size());
        mObservers.clear();
    }

    /**
     * Reloads the album even when the service's version has not moved: the version is reset, as on
     * the first update, and the forced flag skips the same-album shortcut.
     */
    public void invalidate() {
        mCurrentAlbumInfo = null;
        mUpdateVersion = -1;
        update(true);
    }

    /**
     * Returns early without a service, without a version change, or when the service yields no
     * song info; otherwise it picks the same-album or new-album path.
     */
    private void update(boolean forceUpdate) {
        if (mService == null) {
            return;
        }

        // The stored version advances before the song is examined, so even when the album is
        // unchanged or the info is null, the same event is not processed twice.
        final int lastUpdateVersion = mUpdateVersion;
        mUpdateVersion = mService.getUpdateVersion();
        if (lastUpdateVersion == mUpdateVersion) {
            // 第一次mUpdateVersion为-1，不会跟lastUpdateVersion相等，保证一定能在第一次继续后面的更新
            return;
        }

        // A null result leaves the current album info and loader untouched.
        ResourceSearchInfo newAlbumInfo = ResourceSearchInfo.create(1, mService.getSong());
        if (newAlbumInfo == null) {
            return;
        }

        // Same album and not forced: the loader and its cached bitmaps are kept, and observers
        // only learn the new track's global id.
        if (isSameAlbumInfo(newAlbumInfo, mCurrentAlbumInfo) && !forceUpdate //是同一专辑同一专辑中不同歌曲
                ) {
            MusicLog.i(TAG, "same album info, track=" + newAlbumInfo.mSong.mName);
            for (AlbumObserver observer : CollectionHelper.getSnapshot(mObservers, AlbumObserver.class)) {
                observer.onSameAlbumChanged(newAlbumInfo.mSong.getGlobalId(), mUpdateVersion);
            }
            return;
        }

        MusicLog.i(TAG, "new album info, track=" + newAlbumInfo.mSong.mName);
        // The old loader is cancelled before replacement, so its task is stopped and its pending
        // listeners get onCancelled instead of waiting forever.
        mCurrentAlbumInfo = newAlbumInfo;
        if (mCurrentLoader != null)
            mCurrentLoader.cancel();

        mCurrentLoader = new NowplayingAlbumLoader(newAlbumInfo);
        for (AlbumObserver observer : CollectionHelper.getSnapshot(mObservers, AlbumObserver.class)) {
            observer.onAlbumChanged(newAlbumInfo, mCurrentLoader, mUpdateVersion);
        }
    }


    /**
     * Two nulls count as equal and one null as different; otherwise album id, album name and
     * artist name must all match, e.g. the same album id with a different artist name counts as a
     * new album and triggers a full reload.
     */
    public static boolean isSameAlbumInfo(ResourceSearchInfo a, ResourceSearchInfo b) {
        if (a == null) {
            return b == null;
        }

        if (b == null) {
            return a == null;
        }

        return TextUtils.equals(a.mSong.mAlbumId, b.mSong.mAlbumId) &&
                TextUtils.equals(a.mSong.mAlbumName, b.mSong.mAlbumName) &&
                TextUtils.equals(a.mSong.mArtistName, b.mSong.mArtistName);
    }

    /**
     * onAlbumChanged hands over a fresh loader to use for the cover; onSameAlbumChanged only
     * reports a track change inside the album the observer already shows.
     */
    public interface AlbumObserver {
        public void onAlbumChanged(ResourceSearchInfo albumInfo, BitmapLoader loader, int updateVersion);

        public void onSameAlbumChanged(String trackId, int updateVersion);
    }

    /**
     * Loads one image by URL and caches the bitmap with its computed background color; icon
     * loading is a no-op and cancellation is one-way.
     */
    public static final class NowplayingAdImageLoader implements BitmapLoader {

        private Bitmap mAdBitmap;
        private String mAdImageUrl;
        private final Object mLock = new Object();
        private Set<BitmapLoadListener> mListenerList = new HashSet<BitmapLoadListener>();
        private int mColor;
        private boolean isCanceled;

        public NowplayingAdImageLoader(String adImage) {
            mAdImageUrl = adImage;
        }

        /**
         * Once cancelled the loader stays cancelled, and later loadAsync calls return with no
         * callback at all. Pending listeners are copied and cleared under the lock, then told
         * outside it.
         */
        @Override
        public void cancel() {
            if (isCanceled) {
                return;
            }
            isCanceled = true;
            if (!TextUtils.isEmpty(mAdImageUrl)) {
                VolleyHelper.get().cancelAll(mAdImageUrl);
            }
            Set<BitmapLoadListener> listenerCancelCopy = null;
            synchronized (mLock) {
                if (!mListenerList.isEmpty()) {
                    listenerCancelCopy = new HashSet<BitmapLoadListener>();
                    listenerCancelCopy.addAll(mListenerList);
                    mListenerList.clear();
                }
            }

            if (listenerCancelCopy != null) {
                for (BitmapLoader.BitmapLoadListener l : listenerCancelCopy) {
                    l.onCancelled(NowplayingAdImageLoader.this);
                }
            }
        }

        /**
         * A listener passed here is never called back.
         */
        @Override
        public void loadIconAsync(BitmapLoadListener listener) {

        }

        /**
         * An empty URL gives an immediate onLoad with a null bitmap and color 0. A listener
         * already pending is ignored. Registering before the request lets removeListener act as
         * the once-only gate in the response callbacks.
         */
        @Override
        public void loadAsync(BitmapLoadListener listener) {
            if (isCanceled) {
                return;
            }
            if (TextUtils.isEmpty(mAdImageUrl)) {
                listener.onLoad(this, null, 0);
                return;
            }
            synchronized (mLock) {
                if (mListenerList.contains(listener)) {
                    MusicLog.e(TAG, "loadAsync  has already added");
                    return;
                }
                mListenerList.add(listener);
            }
            loadAdImage(mAdImageUrl, listener);
        }

        private boolean removeListener(BitmapLoadListener listener) {
            synchronized (mLock) {
                return mListenerList.remove(listener);
            }
        }

        /**
         * With a cached bitmap the listener is answered synchronously; otherwise each call issues
         * its own low-priority request, with no sharing between listeners.
         */
        private void loadAdImage(final String url, final BitmapLoadListener loadAdListener) {
            if (mAdBitmap != null) {
                final Bitmap bmp = mAdBitmap;
                if (loadAdListener != null && !isCanceled && removeListener(loadAdListener)) {
                    loadAdListener.onLoad(this, bmp, mColor);
                }
                return;
            }
            Response.Listener<Bitmap> responseListener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(final Bitmap bm) {
                    Bitmap bmp = null;
                    if (bm != null) {
                        MusicLog.i(TAG, "END decode ad album, bm=" + bmp);
                        mAdBitmap = bm;
                        // The color is computed from the full ad bitmap and cached beside it for
                        // later callers.
                        mColor = ColorArt.calBackgroundColor(mAdBitmap, 0.3f);
                        bmp = bm;
                    }

                    // removeListener returns false once cancel() has cleared the listener, so a
                    // cancelled listener never also receives onLoad.
                    if (loadAdListener != null && !isCanceled && removeListener(loadAdListener)) {
                        loadAdListener.onLoad(NowplayingAdImageLoader.this, bmp, mColor);
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MusicLog.i(TAG, "load adimage on error:" + error);
                    // An error still completes the load with a null bitmap; the color passed is 0
                    // unless an earlier response had set it.
                    if (loadAdListener != null && !isCanceled && removeListener(loadAdListener)) {
                        loadAdListener.onLoad(NowplayingAdImageLoader.this, null, mColor);
                    }
                }
            };
            ImageRequest imageRequest = new ImageRequest(ApplicationHelper.instance().getContext(), url, null, Request.Priority.LOW, responseListener, errorListener);
            VolleyHelper.get().add(imageRequest);
        }

    }

    /**
     * Shares one background task between full-size and icon requests. Listeners wait in two sets
     * until the task finishes, and results are cached in volatile fields written by the task and
     * read by callers.
     */
    public static final class NowplayingAlbumLoader implements BitmapLoader {

        private final ResourceSearchInfo mAlbumInfo;
        private volatile Bitmap mBitmap;
        private volatile Bitmap mIconBitmap;
        private volatile int mColor = 0;
        private final Object mLock = new Object();
        private Set<BitmapLoadListener> mIconListenerList = new HashSet<BitmapLoadListener>();
        private Set<BitmapLoadListener> mListenerList = new HashSet<BitmapLoadListener>();
        /**
         * Non-null while a decode is pending; startTask checks it so at most one task is started
         * at a time.
         */
        BitmapLoadTask mTask;

        public NowplayingAlbumLoader(ResourceSearchInfo albumInfo) {
            mAlbumInfo = albumInfo;
        }

        /**
         * Stops any running task and sends onCancelled to every pending listener, icon listeners
         * first; the copies let callbacks run without holding the lock.
         */
        @Override
        public void cancel() {
            if (mTask != null) {
                mTask.cancel();
            }
            Set<BitmapLoadListener> iconListenerCancelCopy = null;
            Set<BitmapLoadListener> listenerCancelCopy = null;
            synchronized (mLock) {
                if (!mIconListenerList.isEmpty()) {
                    iconListenerCancelCopy = new HashSet<BitmapLoadListener>();
                    iconListenerCancelCopy.addAll(mIconListenerList);
                    mIconListenerList.clear();
                }

                if (!mListenerList.isEmpty()) {
                    listenerCancelCopy = new HashSet<BitmapLoadListener>();
                    listenerCancelCopy.addAll(mListenerList);
                    mListenerList.clear();
                }
            }

            if (iconListenerCancelCopy != null) {
                for (BitmapLoadListener l : iconListenerCancelCopy) {
                    l.onCancelled(this);
                }
            }

            if (listenerCancelCopy != null) {
                for (BitmapLoadListener l : listenerCancelCopy) {
                    l.onCancelled(this);
                }
            }
        }

        /**
         * A large decode is only worth doing while some full-size listener is waiting.
         */
        private boolean needBigBitmap() {
            synchronized (mLock) {
                return !mListenerList.isEmpty();
            }
        }

        /**
         * Icon listeners are always answered; full-size listeners only when this run decoded for
         * them. E.g. if loadAsync arrives after the task read needBigBitmap as false, that
         * listener stays queued, and the check at the end starts a second task for it.
         */
        private void notifyListener(boolean biggerBitmapLoaded) {
            Set<BitmapLoadListener> iconListenerCopy = null;
            Set<BitmapLoadListener> listenerCopy = null;
            synchronized (mLock) {
                if (!mIconListenerList.isEmpty()) {
                    iconListenerCopy = new HashSet<BitmapLoadListener>();
                    iconListenerCopy.addAll(mIconListenerList);
                    mIconListenerList.clear();
                }

                if (biggerBitmapLoaded) {
                    if (!mListenerList.isEmpty()) {
                        listenerCopy = new HashSet<BitmapLoadListener>();
                        listenerCopy.addAll(mListenerList);
                        mListenerList.clear();
                    }
                }
            }

            if (iconListenerCopy != null) {
                for (BitmapLoadListener l : iconListenerCopy) {
                    l.onIconLoad(this, mIconBitmap, mColor);
                }
            }

            if (listenerCopy != null) {
                for (BitmapLoadListener l : listenerCopy) {
                    l.onLoad(this, mBitmap, mColor);
                }
            }

            // Cleared before the check so startTask can create a fresh task for listeners still
            // waiting.
            mTask = null;

            if (needBigBitmap()) {
                startTask();
            }
        }

        private void startTask() {
            MusicLog.i(TAG, "startTask  mTask:" + mTask);
            if (mTask == null) {
                mTask = new BitmapLoadTask();
                mTask.execute();
            }
        }

        /**
         * No album gives an immediate null icon with color 0; a cached icon is only served once
         * its color is also known. A listener already pending is ignored.
         */
        @Override
        public void loadIconAsync(BitmapLoadListener listener) {
            MusicLog.i(TAG, "loadIconAsync");
            if (mAlbumInfo == null) {
                listener.onIconLoad(this, null, 0);
                return;
            }

            if (mIconBitmap != null && mColor != 0) {
                listener.onIconLoad(this, mIconBitmap, mColor);
                return;
            }

            synchronized (mLock) {
                if (mIconListenerList.contains(listener)) {
                    MusicLog.e(TAG, "loadIconAsync  has already added");
                    return;
                }
                mIconListenerList.add(listener);
            }

            startTask();
        }

        @Override
        public void loadAsync(BitmapLoadListener listener) {
            MusicLog.i(TAG, "loadAsync");
            if (mAlbumInfo == null) {
                listener.onLoad(this, null, 0);
                return;
            }

            if (mBitmap != null && mColor != 0) {
                listener.onLoad(this, mBitmap, mColor);
                return;
            }

            synchronized (mLock) {
                if (mListenerList.contains(listener)) {
                    MusicLog.e(TAG, "loadAsync  has already added");
                    return;
                }
                mListenerList.add(listener);
            }

            startTask();
        }

        private class BitmapLoadTask extends AsyncTaskExecutor.LightAsyncTask<Void, Void> {
            boolean mRequestBigBitmap = false;

            BitmapLoadTask() {
            }

            @Override
            protected Void doInBackground(Void param) {
                MusicTrace.beginTrace(TAG, "BitmapLoadTask");
                if (isCancelled()) {
                    MusicTrace.endTrace();
                    return null;
                }

                // Read once per run; full-size listeners added later are picked up by the rerun in
                // notifyListener.
                mRequestBigBitmap = needBigBitmap();

                // The large cover is decoded at most once, at a 500-pixel suggested size, and kept
                // for later runs.
                if (mRequestBigBitmap && mBitmap == null) {
                    MusicTrace.beginTrace(TAG, "loadBigBitmap");
                    mBitmap = decodeBitmap(DECODE_SIZE);
                    MusicTrace.endTrace();
                }

                if (isCancelled()) {
                    MusicTrace.endTrace();
                    return null;
                }

                // When a large bitmap exists the icon is scaled from it to avoid a second decode;
                // otherwise it is decoded directly at the now-playing bar's album size.
                if (mIconBitmap == null) {
                    int iconSize = ApplicationHelper.instance().getContext().getResources().getDimensionPixelSize(R.dimen.nowplaying_bar_album_size);
                    if (mBitmap == null) {
                        MusicTrace.beginTrace(TAG, "loadIcon");
                        mIconBitmap = decodeBitmap(iconSize);
                        MusicTrace.endTrace();
                    } else {
                        MusicTrace.beginTrace(TAG, "scale");
                        mIconBitmap = MediaBitmapFactory.scaleBitmap(mBitmap, iconSize, iconSize);
                        MusicTrace.endTrace();
                    }
                }

                if (isCancelled()) {
                    MusicTrace.endTrace();
                    return null;
                }

                // The color comes from the icon, so icon-only and full-size requests share the
                // same value; it is computed only while still 0.
                if (mIconBitmap != null && mColor == 0) {
                    MusicTrace.beginTrace(TAG, "calColor");
                    mColor = ColorArt.calBackgroundColor(mIconBitmap, 0.3f);
                    MusicTrace.endTrace();
                }

                MusicTrace.endTrace();
                return null;
            }

            /**
             * Options come from a pool and go back after the call; when mSong.shouldHideAlbum() is
             * true the result is null and no image lookup is made.
             */
            private Bitmap decodeBitmap(int decodeSize) {
                final Context context = ApplicationHelper.instance().getContext();
                MediaBitmapFactory.BitmapExtraOptions options = MediaBitmapFactory.BitmapExtraOptions.Pool.acquire();
                options.mSuggestWidth = decodeSize;
                options.mSuggestHeight = decodeSize;
                final Bitmap bm = mAlbumInfo.mSong.shouldHideAlbum() ? null :
                        ImageManager.getDisplayedAlbum(context, mAlbumInfo.mSong.mSource, mAlbumInfo.mSong.mAlbumName, mAlbumInfo.mSong.mArtistName, mAlbumInfo.mSong.mPath, true, options);
                MediaBitmapFactory.BitmapExtraOptions.Pool.release(options);
                return bm;
            }

            @Override
            protected void onCancelled(Void result) {
                super.onCancelled(result);
                MusicLog.i(TAG, "onCancelled");
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Passes along whether this run decoded the large bitmap, which decides if
                // full-size listeners are answered now.
                notifyListener(mRequestBigBitmap);
            }

        }
    }

}
