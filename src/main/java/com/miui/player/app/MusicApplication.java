package com.miui.player.app;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.music.util.MusicLog;

import java.lang.ref.WeakReference;

/**
 * The application: hands the process start, the activity lifecycle, memory trims, configuration
 * changes and the shared preference lookups to ApplicationHelper, and installs BlockCanary in
 * debuggable builds.
 */
public class MusicApplication extends Application {
    private static final String TAG = "MusicApplication";

    private static final RefWatcher sRefWatcher = new RefWatcher();

    /**
     * Watches objects that should be garbage soon (destroyed fragments, detached views) and, in
     * debuggable builds, logs those still reachable after a delay and a collection.
     */
    public static final class RefWatcher {
        private static final long CHECK_DELAY = 5000;

        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private boolean mEnabled;

        public void watch(Object watched) {
            if (!mEnabled) {
                return;
            }
            final WeakReference<Object> ref = new WeakReference<>(watched);
            final String name = watched.toString();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ref.get() != null) {
                        Runtime.getRuntime().gc();
                        if (ref.get() != null) {
                            MusicLog.w(TAG, "possible leak, object still reachable: " + name);
                        }
                    }
                }
            }, CHECK_DELAY);
        }
    }

    public static RefWatcher getRefWatcher() {
        return sRefWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final ApplicationHelper helper = ApplicationHelper.instance();
        helper.onApplicationCreate(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                helper.onActivityCreated(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                helper.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                helper.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                helper.onActivityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                helper.onActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                helper.onActivityDestroyed(activity);
            }
        });
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            sRefWatcher.mEnabled = true;
            BlockCanaryHelper.install(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ApplicationHelper.instance().onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ApplicationHelper.instance().onConfigurationChanged(newConfig);
    }

    /**
     * The shared default preference file is served by PreferenceCache; any other name is an
     * ordinary preference file.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        SharedPreferences sp = ApplicationHelper.instance().getSharedPreferences(name, mode);
        return sp != null ? sp : super.getSharedPreferences(name, mode);
    }
}
