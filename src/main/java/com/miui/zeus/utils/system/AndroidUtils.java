/*
 * Static helpers over Android system services: application-context lookup, package version
 * queries, a main-thread check, the current process name, and a reflective debug-build check. Most
 * lookups swallow failures and return null, -1, an empty name or false instead of throwing.
 */
package com.miui.zeus.utils.system;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.miui.zeus.logger.MLog;
import com.miui.zeus.utils.GlobalHolder;

import java.lang.reflect.Field;

public final class AndroidUtils {

    public static Context getAppContext(Context context) {
        // Falls back to the given context when it has no application context, and a null context
        // yields null.
        return context != null && context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static PackageInfo getPackageInfo(Context context, String pkg, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, flags);
        } catch (Exception e) {
        }

        return null;
    }

    public static int getAppVersionCode(Context context) {
        return getPackageVersionCode(context, context.getPackageName());
    }

    /**
     * @return versionCode of package, -1 if package is not installed, -2 if package is disabled.
     */
    public static int getPackageVersionCode(Context context, String pkg) {
        PackageInfo pi = getPackageInfo(context, pkg, 0);
        if (pi == null) {
            return -1;
        }
        // Checked only after the install check, so an uninstalled package reports -1, never -2.
        if (!pi.applicationInfo.enabled) {
            return -2;
        }
        return pi.versionCode;
    }

    public static void checkNotMainThread () {
        // A thread without a looper has a null myLooper, which differs from the main looper, so it
        // passes.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("Should not run on main thread.");
        }
    }

    public static String getCurrentProcessName(Context context) {
        String processName = "";
        int pid = android.os.Process.myPid();
        try {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Scans the running processes for this pid. If none matches, or the call throws,
            // including on a null list, the empty name is returned.
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    processName = appProcess.processName;
                    break;
                }
            }
        } catch (Exception e) {
            MLog.e("AndroidUtils", "get current process name exception ", e);
        }
        MLog.i("AndroidUtils", "current process name " + processName + ", pid=" + pid);

        return processName;
    }

    public static String getMiuiVersionName() {
        // Passes UNKNOWN as the fallback value for the property lookup.
        return SystemPropertyUtils.get("ro.miui.ui.version.name", "UNKNOWN");
    }

    /**
     * Reads DEBUG from the host app's BuildConfig by reflection. Any failure counts as not debug,
     * including the IllegalStateException thrown before GlobalHolder.init.
     */
    public static boolean isDebugBuild () {
        try {
            // Builds the host's generated class name; for example, package com.example.app gives
            // com.example.app.BuildConfig.
            Class clazz = Class.forName(GlobalHolder.getContext().getPackageName() + ".BuildConfig");
            Field debugField = clazz.getField("DEBUG");
            // DEBUG is a static field, so no instance is passed.
            return (Boolean) debugField.get(null);
        } catch (Exception e) {
            return false;
        }
    }
}
