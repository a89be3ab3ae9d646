package com.miui.player.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

/**
 * The application: hands the process start, the activity lifecycle, memory trims, configuration
 * changes and the shared preference lookups to ApplicationHelper, and installs BlockCanary in
 * debuggable builds.
 */
public class MusicApplication extends Application {

    private static RefWatcher sRefWatcher = RefWatcher.DISABLED;

    public static RefWatcher getRefWatcher() {
        return sRefWatcher;
    }

    /**
     * The helper's context is there before anything of the app's loads: the content providers and
     * the manifest's receivers may be made before onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ApplicationHelper.instance().setContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRefWatcher = LeakCanary.install(this);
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
