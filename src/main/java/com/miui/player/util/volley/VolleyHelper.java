/*
 * Lazily builds one process-wide Volley request queue and one in-memory bitmap cache, and offers
 * helpers that queue file, JSON and image requests on them. get() first deletes cache directories
 * left by older layout versions, then creates and starts the queue with a composite of local
 * handlers and a URL rewriter. The rewriter adds the Hungama user id, store id and country as
 * query parameters. getImageCache() sizes the bitmap cache from the screen and registers it as the
 * source of reusable bitmaps for decoding, so poll, compaction, size and dump return neutral
 * results until an image loader has been made. requestItemImage reuses one static ImageBuilder,
 * resetting it before and after each build.
 */
package com.miui.player.util.volley;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request.Priority;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.util.QualityMonitor;
import com.miui.player.util.StoreApiHelper;
import com.miui.player.util.UIConfig;
import com.miui.player.view.SwitchImage;
import com.xiaomi.music.network.AddressConstants;
import com.xiaomi.music.online.impl.hungama.HungamaRemoteProxy;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.util.Threads;
import com.xiaomi.music.volleywrapper.CompositeRequestHandler;
import com.xiaomi.music.volleywrapper.RequestHandler;
import com.xiaomi.music.volleywrapper.RequestQueues;
import com.xiaomi.music.volleywrapper.toolbox.DataCache;
import com.xiaomi.music.volleywrapper.toolbox.DataContainer;
import com.xiaomi.music.volleywrapper.toolbox.FastJsonRequest;
import com.xiaomi.music.volleywrapper.toolbox.FileRequest;
import com.xiaomi.music.volleywrapper.toolbox.FutureRequest;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder.ImageBinder;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder.ImageCache;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder.ImageLoader;
import com.xiaomi.music.volleywrapper.toolbox.handlers.ContentProviderHandler;

import java.io.File;
import java.util.List;

public class VolleyHelper {
    /**
     * Selects cached bitmaps that can serve as decode targets, passing the stored width, height,
     * config and size flag to MediaBitmapFactory.canUseForInBitmap.
     */
    private static final class BitmapReusePred implements Predicate<Bitmap> {

        private final int mWidth;
        private final int mHeight;
        private final Bitmap.Config mConfig;
        private final boolean mForceSize;

        public BitmapReusePred(int width, int height, Bitmap.Config config, boolean forceSize) {
            mWidth = width;
            mHeight = height;
            mConfig = config;
            mForceSize = forceSize;
        }

        @Override
        public boolean apply(Bitmap bitmap) {
            return MediaBitmapFactory.canUseForInBitmap(bitmap, mWidth, mHeight, mConfig, mForceSize);
        }
    }

    /**
     * Memory cache budget in full-screen ARGB bitmaps, used by getImageCache.
     */
    private static final int MEMORY_CACHE_FACTOR = 3;
    /**
     * Created once by get(), under the class lock.
     */
    private static RequestQueue sSingleQueue = null;
    /**
     * Stays null until getImageCache() runs, which happens only through newImageLoader().
     */
    private static DataCache<String, Bitmap> sImageCache = null;
    private static final ImageBuilder sImageBuilder = ImageBuilder.create();

    /**
     * Disk cache limit handed to RequestQueues.newRequstQueue for the CACHE_MAIN directory.
     */
    private static final int DISK_CACHE_SIZE = 20 * 1024 * 1024;  // 20M

    public static final String TAG = "VolleyHelper";

    /**
     * Preference key holding the last cache layout version that upgradeVersion applied.
     */
    private static final String PREF_CACHE_VERSION = "volley_version";

    /**
     * 需要管理删除的缓存名称
     */
    public static final String CACHE_MAIN = "volley_main";
    public static final String CACHE_ONLINE_ENGINE = "volley_online_engine";
    /**
     * Directories whose older versions upgradeVersion deletes.
     */
    private static final String[] CACHE_DIR_NAME = {CACHE_MAIN, CACHE_ONLINE_ENGINE};

    /**
     * Versions up to FLAT_CACHE_VERSION keep a directory directly under the app cache dir; later
     * versions use a versioned name under a "volley" subdirectory, and CACHE_VERSION is the
     * current one.
     */
    private static final int FLAT_CACHE_VERSION = 1;
    private static final int CACHE_VERSION = 2;

    public static final HurlStack.UrlRewriter URL_REWRITER = new UrlRewriterWithUid();
    /**
     * Rewrites a URL in two steps: it appends the Hungama user id to URLs that start with a
     * Hungama host, then appends store id and country when the query-free URL is a listed API v2
     * address.
     */
    private static final class UrlRewriterWithUid implements HurlStack.UrlRewriter {
        @Override
        public String rewriteUrl(String url) {
            if (TextUtils.isEmpty(url)) {
                return url;
            }
            String userId = null;
            boolean missUserId = false;
            // Only the first matching host counts; if the user id comes back empty, the first step
            // leaves the URL unchanged.
            for (String hostName : AddressConstants.HUNGAMA_HOST_LIST) {
                if (url.startsWith(hostName)) {
                    missUserId = true;
                    userId = HungamaRemoteProxy.getInstance().getHungamaUserId(ApplicationHelper.instance().getContext());
                    break;
                }
            }
            if (missUserId && !TextUtils.isEmpty(userId)) {
                Uri.Builder builder = Uri.parse(url)
                        .buildUpon();
                // Parameter names depend on the endpoint prefix: recommendation gets both uid and
                // user_id, the language get and set endpoints get only uid, and any other Hungama
                // URL gets user_id.
                if (url.startsWith(AddressConstants.MUSIC_USER_RECOMMENDATION)) {
                    builder.appendQueryParameter("uid", userId);
                    builder.appendQueryParameter("user_id", userId);
                } else if (url.startsWith(AddressConstants.MUSIC_SET_USER_LANGUAGE) ||
                        url.startsWith(AddressConstants.MUSIC_GET_USER_LANGUAGE)) {
                    builder.appendQueryParameter("uid", userId);
                } else {
                    builder.appendQueryParameter("user_id", userId);
                }
                url = builder.toString();
            }

            String path = Uri.parse(url)
                    .buildUpon()
                    .clearQuery()
                    .build()
                    .toString();
            // Both store values must be non-empty, otherwise the URL is returned as it stood after
            // the first step.
            if (AddressConstants.HUNGAMA_API_V2.contains(path)) {
                String country = StoreApiHelper.getStoreInfo().getCountryCode();
                String storeId = StoreApiHelper.getStoreInfo().getStoreId();
                if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(storeId)) {
                    url = Uri.parse(url)
                            .buildUpon()
                            .appendQueryParameter("store_id", storeId)
                            .appendQueryParameter("country", country)
                            .toString();
                }
            }

            return url;
        }

    }

    /**
     * Casts to ImageView, so it fits only ImageView targets; hasImage and fromCache are ignored.
     */
    public static final ImageBinder IMAGE_BINDER = new ImageBinder() {
        @Override
        public void bindImage(View view, Drawable drawable, boolean hasImage,
                boolean fromCache) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(drawable);
        }
    };

    /**
     * Needs a SwitchImage view; requestItemImage picks it automatically for such views.
     */
    public static final ImageBinder SWITCH_IMAGE_BINDER = new ImageBinder() {
        @Override
        public void bindImage(View view, Drawable drawable, boolean hasImage,
                boolean fromCache) {
            SwitchImage switchImage = (SwitchImage) view;
            // The second argument is true only when an image was delivered and it did not come
            // from the memory cache.
            switchImage.switchNextDrawable(drawable, hasImage && !fromCache);
        }
    };

    /**
     * Budget is MEMORY_CACHE_FACTOR screens at 4 bytes per pixel, e.g. 1080 x 1920 x 3 x 4 =
     * 24,883,200 bytes. The reusable-bitmap offer is registered only when the cache is created.
     */
    private static synchronized DataCache<String, Bitmap> getImageCache() {
        if (sImageCache == null) {
            DisplayMetrics displayMetrics = ApplicationHelper.instance().getContext().getResources()
                    .getDisplayMetrics();
            int cacheSize = displayMetrics.widthPixels
                    * displayMetrics.heightPixels
                    * MEMORY_CACHE_FACTOR * 4;  // for ARGB
            sImageCache = ImageBuilder.newDataCache(cacheSize);
            MusicLog.i(TAG, "cacheSize:" + cacheSize + ", maxMemory:" + Runtime.getRuntime().maxMemory());
            MediaBitmapFactory.setBitmapOffer(new MediaBitmapFactory.ReusableBitmapOffer() {
                @Override
                public Bitmap getReusableBitmap(int width, int height, Bitmap.Config config, boolean checkSize) {
                    // A bitmap taken for reuse is erased to transparent so no pixels of its
                    // previous image show through the new decode.
                    Bitmap bitmap = poll(width, height, config, checkSize);
                    if (bitmap != null) {
                        bitmap.eraseColor(0);
                    }
                    return bitmap;
                }
            });
        }
        return sImageCache;
    }

    /**
     * Builds a new composite on each call, with the local resource, local file, playlist icon and
     * content provider handlers in that order.
     */
    private static RequestHandler getHandler() {
        List<RequestHandler> handlers = Lists.newArrayList();
        handlers.add(LocalResourceHandler.get());
        handlers.add(LocalFileHandler.get());
        handlers.add(PlaylistIconHandler.get());
        handlers.add(new ContentProviderHandler(ApplicationHelper.instance().getContext()));
        return new CompositeRequestHandler(handlers);
    }

    /**
     * On the first call, upgradeVersion runs before the cache directory is resolved, so stale
     * directories are removed before the queue opens the current one. Synchronization keeps the
     * queue single.
     */
    public static synchronized RequestQueue get() {
        if (sSingleQueue == null) {
            MusicTrace.beginTrace(TAG, "init");
            Context context = ApplicationHelper.instance().getContext();
            long beginTime = SystemClock.elapsedRealtime();
            upgradeVersion(context);
            File cacheDir = getCurrentCacheFile(context, CACHE_MAIN);
            sSingleQueue = RequestQueues.newRequstQueue(context, cacheDir, DISK_CACHE_SIZE, getHandler(), URL_REWRITER);
            sSingleQueue.start();
            QualityMonitor.trackNetWorkResult();
            MusicLog.p(TAG, "volley init, cost=" + (SystemClock.elapsedRealtime() - beginTime));
            MusicTrace.endTrace();
        }
        return sSingleQueue;
    }

    /**
     * 缓存文件版本升级
     * @param context
     */
    private static void upgradeVersion(Context context) {
        SharedPreferences sp = PreferenceCache.get(context);
        // With nothing stored the start is FLAT_CACHE_VERSION - 1 = 0, so versions 0 and 1 are
        // purged. A stored 1 purges only version 1, and a stored 2 skips the loop.
        int version = sp.getInt(PREF_CACHE_VERSION, FLAT_CACHE_VERSION - 1);
        for (; version < CACHE_VERSION; version++) {
            MusicLog.i(TAG, "upgrade version to " + CACHE_VERSION);
            for (String cacheName : CACHE_DIR_NAME) {
                File cacheFile = getCacheFile(context, cacheName, version);
                // listFiles returns null for a missing directory. Only direct children are
                // deleted, and File.delete removes a directory only when it is empty.
                File[] cacheList = cacheFile.listFiles();
                if (cacheList != null) {
                    for (File file : cacheList) {
                        file.delete();
                        MusicLog.i(TAG, "delete file, path=" + file);
                    }
                }
                cacheFile.delete();
                MusicLog.i(TAG, "delete dir, path=" + cacheFile);
            }
        }
        // The new version is written whatever the deletions did, so the purge runs once per
        // upgrade; commit writes synchronously before the queue is built.
        sp.edit().putInt(PREF_CACHE_VERSION, CACHE_VERSION).commit();
    }

    /**
     * E.g. version 1 gives cacheDir/volley_main. Version 2 gives cacheDir/volley/volley_main_2, or
     * cacheDir/volley/p_volley_main_2 when the process name suffix is "p", which keeps each
     * process in its own directory.
     */
    private static File getCacheFile(Context context, String cacheName, int version) {
        File cacheFile;
        if (version <= FLAT_CACHE_VERSION) {
            cacheFile = new File(context.getCacheDir(), cacheName);
        } else {
            String procName = Threads.getProcessNameSuffix(context);
            if (!TextUtils.isEmpty(procName)) {
                cacheName = procName + "_" + cacheName + "_" + version;
            } else {
                cacheName += "_" + version;
            }
            File volleyDir = new File(context.getCacheDir(), "volley");
            cacheFile = new File(volleyDir, cacheName);
        }
        return cacheFile;
    }

    /**
     * Resolves the directory for the current layout, the same path get() uses for CACHE_MAIN.
     */
    public static File getCurrentCacheFile(Context context, String cacheName) {
        return getCacheFile(context, cacheName, CACHE_VERSION);
    }

    /**
     * Each call returns a new loader, but all loaders share the one queue and memory cache; the
     * first call also creates that cache.
     */
    public static ImageLoader newImageLoader() {
        return ImageBuilder.newImageLoader(get(), new ImageCache(getImageCache()));
    }

    /**
     * isModified is true only for a successful response whose file was written at or after the
     * request started; e is null on success.
     */
    public static interface ResponseListener {
        public void onResponse(VolleyError e, boolean isModified);
    }

    /**
     * With a null listener the request is queued with no callbacks. shouldCache controls whether
     * Volley keeps the response in its disk cache.
     */
    public static FutureRequest<?> requestFile(String url, File container,
            final ResponseListener listener, boolean shouldCache) {
        Listener<File> responseListener = null;
        ErrorListener errorListener = null;
        if (listener != null) {
            // Request time truncated to whole seconds, e.g. 1,234,567 ms becomes 1,234,000, so a
            // file stamped within the same second still counts as modified.
            final long current = System.currentTimeMillis() / 1000 * 1000;
            responseListener = new Listener<File>() {

                @Override
                public void onResponse(File response) {
                    boolean isModified = false;
                    if (response != null) {
                        if (response.exists()) {
                            long last = response.lastModified() - current;
                            if (last >= 0) {
                                isModified = true;
                                // A timestamp more than 5 s past the start is pulled back to it:
                                // with current 1,234,000 and lastModified 1,240,000, last is 6,000
                                // and the file is reset to 1,234,000.
                                if (last > 5000) {
                                    response.setLastModified(current);
                                }
                            }
                        }
                        MusicLog.i(TAG, "request file success, file=" + response
                                + ", hasModified=" + isModified);
                        listener.onResponse(null, isModified);
                    } else {
                        // A null file is reported as a failure with an empty VolleyError.
                        listener.onResponse(new VolleyError(), false);
                    }
                }

            };

            errorListener = new ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onResponse(error, false);
                }

            };
        }
        FileRequest request = new FileRequest(url, container, responseListener, errorListener);
        request.setShouldCache(shouldCache);
        return (FutureRequest<?>) get().add(request);
    }

    /**
     * These overloads default the priority to LOW and the binder to null, which requestItemImage
     * then replaces by view type.
     */
    public static DataContainer<Bitmap> requestItemImage(View view, int viewType, ImageLoader imageLoader, String url) {
        return requestItemImage(view, viewType, imageLoader, url, Priority.LOW);
    }

    public static DataContainer<Bitmap> requestItemImage(View view, int viewType, ImageLoader imageLoader, String url, ImageBinder imageBinder) {
        return requestItemImage(view, viewType, imageLoader, url, imageBinder, Priority.LOW);
    }

    public static DataContainer<Bitmap> requestItemImage(View view, int viewType, ImageLoader imageLoader, String url, Priority priority) {
        return requestItemImage(view, viewType, imageLoader, url, null, priority);
    }

    public static DataContainer<Bitmap> requestItemImage(View view, int viewType, ImageLoader imageLoader, String url, ImageBinder imageBinder, Priority priority) {
        Context context = ApplicationHelper.instance().getContext();
        UIConfig uiConfig = UIConfig.get();

        int width = 0, height = 0;
        Bitmap defaultPlaceHolder = null, failedImage = null;
        // A negative viewType leaves size 0 x 0 and no placeholder or failure image; otherwise the
        // grid item image serves as both.
        if (viewType >= 0) {
            defaultPlaceHolder = uiConfig.getGridItemImage(viewType);
            width = uiConfig.getGridItemWidth(viewType);
            height = uiConfig.getGridItemHeight(viewType);
            failedImage = defaultPlaceHolder;
        }

        // An explicit binder is kept; only null falls back to SWITCH_IMAGE_BINDER for SwitchImage
        // and IMAGE_BINDER for other views.
        if (imageBinder == null) {
            imageBinder = IMAGE_BINDER;

            if (view instanceof SwitchImage) {
                imageBinder = SWITCH_IMAGE_BINDER;
            }
        }

        // The shared builder is reset before and after each use.
        ImageBuilder builder = sImageBuilder;
        builder.reset();
        try {
            return builder
                    .setContext(context)
                    .setImageLoader(imageLoader)
                    .setUrl(url)
                    .setPriority(priority)
                    .setView(view)
                    .setSize(width, height)
                    .setListener(ImageBuilder.getImageListener(view, imageBinder,
                            defaultPlaceHolder, failedImage, 0, 0))
                    .build();
        } finally {
            // Resetting in finally also runs when build throws, so the next caller starts from a
            // clean builder.
            builder.reset();
        }
    }

    /**
     * Queues a JSON request parsed by the given parser and returns nothing; the tag lets callers
     * cancel it through the queue's cancelAll(tag).
     */
    public static <T> void requestObject(int method, String url, Parser<T, String> parser,
            Listener<T> listener, ErrorListener errorListener, String tag) {
        FastJsonRequest<T> request = new FastJsonRequest<T>(method, url,
                null, null, false, parser, listener, errorListener);
        request.setTag(tag);
        get().add(request);
    }

    /**
     * Returns what the cache's compact() returns, or 0 if no cache exists yet; the finally clause
     * logs the size after compaction even when compact throws.
     */
    public static long compactImageCache() {
        MusicLog.i(TAG, "before compact volley , size=" + getImageCacheSize());
        try {
            if (sImageCache != null) {
                return sImageCache.compact();
            }
            return 0;
        } finally {
            MusicLog.i(TAG, "after compact volley , size=" + getImageCacheSize());
        }
    }

    public static long getImageCacheSize() {
        if (sImageCache != null) {
            return sImageCache.size();
        }
        return 0;
    }

    /**
     * Feeds the reusable-bitmap offer; returns null until the memory cache exists.
     */
    private static Bitmap poll(int width, int height, Bitmap.Config config, boolean checkSize) {
        if (sImageCache != null) {
            return sImageCache.poll(new BitmapReusePred(width, height, config, checkSize));
        }
        return null;
    }

    /**
     * Logs the cache contents, or a notice when no cache has been created.
     */
    public static void dumpImageCache() {
        MusicLog.i(TAG, "ImageCache dump: ");
        if (sImageCache != null) {
            sImageCache.dump();
        } else {
            MusicLog.i(TAG, "ImageCache dump is null");
        }
    }
}
