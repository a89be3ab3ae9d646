package com.miui.zeus.utils;

import android.content.pm.ApplicationInfo;

public final class PackageUtils {

    private PackageUtils() {
    }

    /**
     * True when the package is installed as part of the system image. An unknown package, or a
     * call before GlobalHolder.init, gives false.
     */
    public static boolean isPreInstalled(String packageName) {
        try {
            ApplicationInfo info = GlobalHolder.getContext().getPackageManager()
                    .getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            return false;
        }
    }
}
