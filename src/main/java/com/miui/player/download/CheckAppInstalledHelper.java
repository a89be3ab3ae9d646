/*
 * Checks whether an app described by an AppInfo is installed and, when startIfExist is set,
 * launches it. checkAppInstalledWithHandle rejects early if a non-empty package name is not
 * installed, then delegates to handleApk. handleApk first tries the intent URI, then falls back to
 * the package name. A true result means the app was found, or found and started successfully.
 */
package com.miui.player.download;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.net.URISyntaxException;
import java.util.List;

public class CheckAppInstalledHelper {

    /**
     * Example: packageName "p" not installed gives false without looking at the intent; an empty
     * packageName skips this check entirely.
     */
    public static boolean checkAppInstalledWithHandle(Context context, DownloadAndInstallApk.AppInfo mAppInfo) {

        if (!TextUtils.isEmpty(mAppInfo.packageName)) {
            boolean isExist = checkExistByPackageName(context, mAppInfo.packageName);
            if (!isExist) {
                //app uninstalled...
                return false;
            }
        }

        return handleApk(context, mAppInfo);
    }

    public static boolean handleApk(Context context, DownloadAndInstallApk.AppInfo mAppInfo) {
        if (!TextUtils.isEmpty(mAppInfo.intent)) {
            Intent intent = null;
            try {
                // A malformed URI leaves intent null, so control falls through to the package-name
                // check. setFlags replaces any flags parsed from the URI with NEW_TASK, which
                // starting from a non-Activity context requires.
                intent = Intent.parseUri(mAppInfo.intent, 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // An intent that resolves returns here; one that resolves to no activity falls back to
            // the package name.
            if (intent != null && checkExistByIntent(context, intent)) {
                if (mAppInfo.startIfExist) {
                    return startByIntent(context, intent);
                }
                return true;
            }
        }

        if (!TextUtils.isEmpty(mAppInfo.packageName)) {
            boolean isExist = checkExistByPackageName(context, mAppInfo.packageName);
            if (isExist) {
                if (mAppInfo.startIfExist) {
                    // Returns the launch result, so an installed app that fails to start reports
                    // false.
                    return startByPackageName(context, mAppInfo.packageName, mAppInfo.activityName);
                }
                return true;
            }
        }

        return false;
    }

    public static boolean checkExistByPackageName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0; the lookup throws NameNotFoundException when the package is not installed.
            pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static boolean checkExistByIntent(Context context, Intent mIntent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(mIntent, 0);
        // True only when at least one activity matches; a null or empty list means nothing can
        // handle the intent.
        return !(list == null || list.size() <= 0);
    }

    public static boolean startByIntent(Context context, Intent intent) {
        try {
            // Only ActivityNotFoundException is converted to false; other exceptions from
            // startActivity propagate.
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean startByPackageName(Context context, String packageName, String activity) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                return false;
            } else if (!TextUtils.isEmpty(activity)) {
                Intent intent = new Intent();
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.setAction("android.intent.action.MAIN");
                intent.setComponent(new ComponentName(packageName, activity));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } else {
                // Without an activity name, the package's launcher intent is used; it is null when
                // the package exposes no launcher activity.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent == null) {
                    return false;
                }
                context.startActivity(intent);
                return true;
            }
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

}
