package com.xiaomi.music.util;

import java.lang.reflect.Method;

/**
 * The system UI scale (font size) mode, read from the MIUI framework by reflection.
 */
public final class MiuiConfiguration {
    private static final String TAG = "MiuiConfiguration";

    private MiuiConfiguration() {
    }

    /**
     * The system's scale mode; -1 on a system without one.
     */
    public static int getScaleMode() {
        if (!Utils.isMiuiSystem()) {
            return -1;
        }
        try {
            Class<?> clazz = Class.forName("miui.util.MiuiConfiguration");
            Method method = clazz.getMethod("getScaleMode");
            return (Integer) method.invoke(null);
        } catch (Exception e) {
            MusicLog.e(TAG, "getScaleMode failed", e);
            return -1;
        }
    }
}
