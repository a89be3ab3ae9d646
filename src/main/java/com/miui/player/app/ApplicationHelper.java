/*
 * Keeps one process-wide helper, built by reflection when the class loads, that the application
 * forwards its lifecycle, memory and configuration callbacks to. onApplicationCreate must run
 * first, because it stores the context that most other methods read. In the main process it queues
 * a preload and a delayed storage trim; in other processes it initializes Firebase instead.
 * Activity start and stop calls keep a count, and when that count moves between 0 and 1 a
 * "has_foreground_ui" preference is written. Trim requests from the system, from failed bitmap
 * allocations and from callers all go to one main-thread Handler, which compacts or dumps the
 * image cache.
 */
package com.miui.player.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.miui.player.R;
import com.miui.player.component.MusicBaseActivity;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.display.loader.builder.LoaderDef;
import com.miui.player.display.model.UIType;
import com.miui.player.executor.Command;
import com.miui.player.executor.PreloadExecutor;
import com.miui.player.service.MediaPlaybackService;
import com.miui.player.util.IDeviceCompat;
import com.miui.player.util.StorageCache;
import com.miui.player.util.UIHelper;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.util.PreferenceUtil;
import com.xiaomi.music.util.RegionUtil;
import com.xiaomi.music.util.Threads;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ApplicationHelper {
    @Deprecated
    static final String NAME_PREF = "preference_multi_process_network";
    @Deprecated
    public static final String PREF_NETWORK_ALLOW = "network_allow";

    protected static final String TAG = "ApplicationHelper";
    /**
     * Time in milliseconds (two minutes) after the last trim event during which
     * getAndResetLowMemoryFlag can still report true.
     */
    private static final long sLowMemoryTimeOut = 120000;
    /**
     * Assigned once in the static initializer; if newInstance throws, the class fails to
     * initialize, so a loaded class always has a non-null instance.
     */
    private static final ApplicationHelper sInstance;
    /**
     * Message codes for the main handler: 1 works on the image cache according to arg1, and 2
     * trims the persistent storage caches.
     */
    private static final int MSG_TRIM_MEMORY = 1;
    private static final int MSG_TRIM_PERSIST = 2;

    /**
     * Recorded at create time and replaced in onConfigurationChanged, so the locale work runs only
     * when the locale string actually differs.
     */
    private String mCurrentLocale;
    protected Context mContext;
    private Handler mHandler;
    /**
     * Starts true, but mLowMemoryTime starts at 0, so the first read returns false and clears the
     * flag unless a trim has arrived in the meantime.
     */
    private boolean mLowMemoryFlag;
    private long mLowMemoryTime;
    /**
     * Holds the main activity only between its resume and its pause, so startActivity can forward
     * intents only while that activity is resumed.
     */
    private MusicBaseActivity mMainActivity;

    private int mActivityCount;
    /**
     * Despite its name, this counts activities that are started and not yet stopped;
     * mActivityCount counts activities created and not yet destroyed.
     */
    private int mResumedActivityNum;

    protected ApplicationHelper() {
        mLowMemoryFlag = true;
        mLowMemoryTime = 0;
        mMainActivity = null;
        mActivityCount = 0;
        mResumedActivityNum = 0;
        MusicTrace.init();
    }

    static {
        sInstance = newInstance();
    }

    /**
     * Tries each class name in order and calls its public no-argument constructor. A missing
     * class, a missing constructor or a failing constructor is logged and the next name is tried;
     * if no name works, the method throws.
     */
    private static ApplicationHelper newInstance() {
        String[] clazzs = new String[]{
                "com.miui.player.phone.app.PhoneApplicationHelper"
        };
        for (String clazz : clazzs) {
            try {
                Class<?> c = Class.forName(clazz);

                if (c != null) {
                    ApplicationHelper helper = (ApplicationHelper) (c.getConstructor().newInstance());
                    MusicLog.i(TAG, "Create ApplicationHelper successfully, class=" + helper);
                    return helper;
                }
            } catch (Exception e) {
                MusicLog.e(TAG, e.toString());
            }
        }

        throw new IllegalStateException("Failed to create ApplicationHelper");
    }

    public static ApplicationHelper instance() {
        return sInstance;
    }

    /**
     * Fails loudly if called before a context has been set, instead of returning null.
     */
    public Context getContext() {
        if (mContext == null) {
            throw new RuntimeException("Appliction's context is null!");
        }
        return mContext;
    }

    /**
     * The first non-null context passed in is kept, and later calls leave it unchanged.
     */
    public void setContext(Context context) {
        if (mContext == null) {
            mContext = context;
        }
    }

    /**
     * Created lazily under the instance lock and bound to the main looper, so cache trimming runs
     * on the UI thread whichever thread posts the message.
     */
    private synchronized Handler getMainHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_TRIM_MEMORY:
                            // UI_HIDDEN only compacts the image cache; MODERATE compacts it and
                            // also dumps it; any other level does nothing here.
                            if (msg.arg1 == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                                VolleyHelper.compactImageCache();
                            } else if (msg.arg1 == ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                                VolleyHelper.compactImageCache();
                                VolleyHelper.dumpImageCache();
                            }
                            break;
                        case MSG_TRIM_PERSIST:
                            trimStorageCache();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        return mHandler;
    }

    public void onApplicationCreate(Context context) {
        MusicTrace.beginTrace("ApplicationHelper", "onApplicationCreate");
        setContext(context);
        PreferenceUtil.init(context);
        // Crashlytics is turned on only when the device is outside the EU region.
        if (!RegionUtil.isInEURegion()) {
            enableCrashlytics();
        }

        // The main process is the one whose process name equals the package name; other processes
        // of the app have different names.
        final boolean isMainProcess = TextUtils.equals(Threads.getProcessName(context),
                context.getPackageName());
        Threads.installUncaughtExceptionHandler(context);
        if (isMainProcess) {
            preload();
            // The storage trim runs 5 seconds after startup.
            getMainHandler().sendEmptyMessageDelayed(MSG_TRIM_PERSIST, 5000);
            // Each call allocates a new 1080x1080 ARGB_8888 bitmap, at 4 bytes per pixel:
            // 1080*1080*4 = 4,665,600 bytes, about 4.4 MB.
            MediaBitmapFactory.setTempBitmapOffer(new MediaBitmapFactory.TempBitmapOffer() {

                @Override
                public Bitmap getTempBitmap() {
                    return Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                }

            });


        } else {
            try {
                // If Firebase initialization fails, the error is logged and startup goes on.
                FirebaseApp.initializeApp(context, FirebaseOptions.fromResource(context));
            } catch (Exception e) {
                MusicLog.e(TAG, "[FirebaseApp.initializeApp]", e);
            }
        }

        // An out-of-memory failure during bitmap decoding calls trimMemory, which posts an
        // immediate UI_HIDDEN-level trim, so only compaction happens.
        MediaBitmapFactory.setOutOfMemoryHandler(new MediaBitmapFactory.OutOfMemoryHandler() {
            @Override
            public void handleOutOfMemory() {
                trimMemory();
            }

        });

        mCurrentLocale = Locale.getDefault().toString();
        MusicTrace.endTrace();
    }

    /**
     * Runs on a background executor. Fabric.with is called whether or not the package lookup
     * succeeded, and it uses mContext directly.
     */
    private void enableCrashlytics ( ) {
        AsyncTaskExecutor.execute ( new Runnable ( ) {

            @Override
            public void run ( ) {
                try {
                    PackageManager packageManager = getContext ( ).getPackageManager ( );
                    ApplicationInfo appInfo = packageManager.getApplicationInfo (
                            getContext ( ).getPackageName ( ),
                            PackageManager.GET_META_DATA);
                    Bundle mete = appInfo.metaData;
                    // set firebase_crashlytics_collection_enabled boolean value to true
                    mete.putBoolean ( "firebase_crashlytics_collection_enabled", true );
                } catch ( PackageManager.NameNotFoundException e ) {
                    MusicLog.e ( TAG, "enable crashlytics exception : " + e.getMessage ( ) );
                }
                Fabric.with ( mContext, new Crashlytics ( ) );
            }
        } );
    }

    public void onActivityCreated(Activity activity) {
        mActivityCount++;

        MusicLog.i(TAG, "create activity, activity=" + activity);
    }

    public void onActivityStarted(Activity activity) {
        MusicLog.i(TAG, "start activity, activity=" + activity);

        mResumedActivityNum++;
        MusicLog.i(TAG, "start activity, count=" + mResumedActivityNum);
        // Only the move from 0 to 1 writes the preference, so several activities starting one
        // after another write it once.
        if (mResumedActivityNum == 1) {
            PreferenceCache.setBoolean(mContext, "has_foreground_ui", true);
        }
    }

    public void onActivityResumed(Activity activity) {
        MusicLog.i(TAG, "resume activity, activity=" + activity);
        // Only an exact class match counts, not a subclass. With the default getMainActivityClass
        // returning null, nothing ever matches.
        if (activity.getClass() == getMainActivityClass()) {
            mMainActivity = (MusicBaseActivity) activity;
        }
    }

    public void onActivityPaused(Activity activity) {
        MusicLog.i(TAG, "pause activity, activity=" + activity);

        // Pausing any other activity leaves the tracked main activity in place.
        if (mMainActivity == activity) {
            mMainActivity = null;
        }
    }

    public void onActivityStopped(Activity activity) {
        MusicLog.i(TAG, "stop activity, activity=" + activity);

        mResumedActivityNum--;
        MusicLog.i(TAG, "stop activity, count=" + mResumedActivityNum);
        // Only the drop to 0 writes false, so the preference stays true while any activity is
        // still started.
        if (mResumedActivityNum == 0) {
            PreferenceCache.setBoolean(mContext, "has_foreground_ui", false);
        }
    }

    public void onActivityDestroyed(Activity activity) {
        mActivityCount--;

        MusicLog.i(TAG, "activity count=" + mActivityCount);

    }

    /**
     * Returns false when no main activity is resumed, and the caller then has to start the intent
     * some other way.
     */
    public boolean startActivity(Intent intent) {
        if (mMainActivity != null) {
            return mMainActivity.dispatchDirectly(intent);
        }

        return false;
    }

    final public void onTrimMemory(final int level) {
        MusicLog.i(TAG, "on trim memory, level=" + level);

        // 20 is TRIM_MEMORY_UI_HIDDEN and is posted with a 5-second delay, so a cacnelTrimMemory
        // call inside that window removes it. 60 is TRIM_MEMORY_MODERATE and is posted at once.
        if (20 == level) {
            Handler handler = getMainHandler();
            handler.sendMessageDelayed(handler.obtainMessage
                    (MSG_TRIM_MEMORY, level, 0), 5000);
        } else if (60 == level) {
            Handler handler = getMainHandler();
            handler.sendMessage(handler.obtainMessage
                    (MSG_TRIM_MEMORY, level, 0));
        }

        // True for UI_HIDDEN and every more severe level, which set the flag and mark the time.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            mLowMemoryFlag = true;
            mLowMemoryTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns true only if the flag is set and the last trim was under 120 s ago, and any read
     * clears the flag. For a trim at 1,000,000 ms: a read at 1,100,000 gives 980,000 < 1,000,000,
     * so true; a read at 1,130,000 gives 1,010,000, which is not less, so false.
     */
    public boolean getAndResetLowMemoryFlag() {
        boolean retVal = false;

        if (mLowMemoryFlag) {
            mLowMemoryFlag = false;
            if (System.currentTimeMillis() - sLowMemoryTimeOut < mLowMemoryTime) {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Posted at once with the UI_HIDDEN level, so it only compacts the image cache and never dumps
     * it.
     */
    public void trimMemory() {
        MusicLog.i(TAG, "trim memory by caller");

        Handler handler = getMainHandler();
        handler.sendMessage(handler.obtainMessage
                (MSG_TRIM_MEMORY, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, 0));
    }

    /**
     * Removes every pending trim-memory message, including a delayed UI_HIDDEN one. Pending
     * MSG_TRIM_PERSIST messages are left alone.
     */
    public void cacnelTrimMemory() {
        Handler handler = getMainHandler();
        handler.removeMessages(MSG_TRIM_MEMORY);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // A null configuration or a null locale is ignored, and the stored locale is left as it
        // was.
        if (newConfig == null || newConfig.locale == null) {
            return;
        }
        String newLocale = newConfig.locale.toString();
        if (!TextUtils.equals(mCurrentLocale, newLocale)) {
            UIHelper.resetUnknown();
            mCurrentLocale = newLocale;
            // On Android O and later, the service request is skipped unless
            // MediaPlaybackService.sHasStartForeground is set. The locale has already been
            // recorded by then, so the change is not reported again later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !MediaPlaybackService.sHasStartForeground) {
                return;
            }
            if (mContext == null) {
                return;
            }
            // Only processes other than the main one send the language-change intent to the
            // playback service.
            if (!TextUtils.equals(Threads.getProcessName(mContext), mContext.getPackageName())) {
                Intent intent = new Intent(mContext, MediaPlaybackService.class);
                intent.setAction("com.miui.player.request_language_changed");
                mContext.startService(intent);
            }
        }
    }

    /**
     * Each trim is started asynchronously, so this returns before any trimming finishes.
     */
    protected void trimStorageCache() {
        StorageCache.trimAsync();
        AudioTableManager.trimAsync();
        PlaylistManager.trimAsync();
    }

    /**
     * Only the default preference name is served, from PreferenceCache, and mode is ignored. Any
     * other name returns null, so callers must fall back to another source.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        if (PreferenceUtil.isDefault(name)) {
            return PreferenceCache.get(mContext);
        }
        return null;
    }

    /**
     * Scans the running processes for one whose name equals the package name; a null process list
     * counts as not running.
     */
    private boolean isMainProcessRunning() {
        List<ActivityManager.RunningAppProcessInfo> procList =
                ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();

        String mainProcessName = mContext.getPackageName();

        if (procList != null) {
            for (ActivityManager.RunningAppProcessInfo appInfo : procList) {
                if (mainProcessName.equals(appInfo.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The stored flag alone is not enough: it must be true and the main process must also be
     * listed as running.
     */
    public boolean hasForegroundUI() {
        return PreferenceCache.getBoolean(mContext, "has_foreground_ui")
                && isMainProcessRunning();
    }

    /**
     * Runs on the preload executor in this order: drawables first, then UIType and LoaderDef
     * static initialization.
     */
    private void preload() {
        PreloadExecutor.submit(new Command() {
            @Override
            public void execute(Command.OnProgressUpdateListener listener) {
                preloadDrawable();
                UIType.TypeIdHelper.initStaticBlock();
                LoaderDef.initStaticBlock();
            }
        });
    }

    private void preloadDrawable() {
        MusicTrace.beginTrace("ApplicationHelper", "preloadDrawable");
        List<Integer> drawableIdArr = new ArrayList<Integer>();
        drawableIdArr.add(R.drawable.nowplaying_bar_bg);
        drawableIdArr.add(R.drawable.nowplaying_bar_next);
        drawableIdArr.add(R.drawable.nowplaying_bar_play);
        drawableIdArr.add(R.drawable.nowplaying_bar_pause);
        drawableIdArr.add(R.drawable.nowplaying_bar_album);
        // The returned drawables are discarded; the calls only load these resources ahead of their
        // first use.
        for (Integer resId : drawableIdArr) {
            mContext.getResources().getDrawable(resId);
        }

        MusicTrace.endTrace();
    }

    /**
     * Subclasses override this to name their main activity; the default null disables
     * main-activity tracking.
     */
    protected Class<? extends MusicBaseActivity> getMainActivityClass() {
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    public abstract IDeviceCompat getDeviceCompat();

    @SuppressWarnings("WeakerAccess")
    public abstract Class<?> getServiceClass();

}
