/*
 * Static helpers for the share feature: package lookups that turn a missing package into false or
 * null, a network check, a toast and the system chooser.
 */
package com.miui.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.miui.player.R;
import com.xiaomi.music.network.NetworkUtil;

public final class ShareUtils {

    private ShareUtils() {
    }

    public static boolean isApplicationInstalled(Activity activity, String packageName) {
        // A null name gives false without asking the package manager.
        if (packageName == null) {
            return false;
        }
        try {
            // Flags 0 asks for basic info only; what matters is whether the call throws, not what
            // it returns.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Null when the package is not installed.
     */
    public static Drawable getApplicationIcon(Activity activity, String packageName) {
        try {
            return activity.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Null when the package is not installed.
     */
    public static CharSequence getApplicationName(Activity activity, String packageName) {
        PackageManager pm = activity.getPackageManager();
        try {
            // The label comes from the application info, so a missing package fails at
            // getApplicationInfo and gives null.
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isConnected(Activity activity) {
        return NetworkUtil.isActive(activity);
    }

    public static void showToast(Activity activity, String text, int duration) {
        Toast.makeText(activity, text, duration).show();
    }

    /**
     * Opens the system share sheet for the intent.
     */
    public static void startSystemShare(Activity activity, Intent shareIntent) {
        // Wrapping the intent in createChooser shows the picker with this title even when a
        // default app is set for the intent.
        activity.startActivity(Intent.createChooser(shareIntent,
                activity.getString(R.string.miuishare_title_share)));
    }
}
