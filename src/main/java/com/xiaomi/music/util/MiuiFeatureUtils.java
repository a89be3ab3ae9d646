/*
 * Asks a MIUI system class, looked up by reflection when this class loads, whether the device runs
 * in lite mode, and caches the answer after the first query.
 */
package com.xiaomi.music.util;

public class MiuiFeatureUtils {
    public static boolean sIsLiteMode;
    /**
     * Despite its name, this flag records that a query has already been made. It is set even when
     * the lookup or call fails, so a failure is never retried and lite mode then stays false.
     */
    public static boolean sIsLiteModeEnable;
    public static Class sMiuiFeatureUtilsClass = null;

    static {
        try {
            sMiuiFeatureUtilsClass = Class.forName("miui.util.MiuiFeatureUtils");
        } catch (ClassNotFoundException e) {
            MusicLog.throwError(e);
        }
        sIsLiteMode = false;
        sIsLiteModeEnable = false;
    }

    public static boolean isLiteMode() {
        if (!sIsLiteModeEnable) {
            if (sMiuiFeatureUtilsClass != null) {
                try {
                    sIsLiteMode = ((Boolean) sMiuiFeatureUtilsClass.getDeclaredMethod("isLiteMode", new Class[0]).invoke(null, new Object[0])).booleanValue();
                } catch (Exception e) {
                    MusicLog.throwError(e);
                }
            }
            sIsLiteModeEnable = true;
        }
        return sIsLiteMode;
    }
}
