/*
 * Reads a boolean device feature flag by calling MIUI's own FeatureParser through reflection.
 */
package com.xiaomi.music.util;

import java.lang.reflect.Method;

public class FeatureParser {
    public static boolean getBoolean(String feature, boolean defaultValue) {
        // Off MIUI the result is false regardless of defaultValue; on MIUI a reflection failure
        // returns defaultValue.
        if (Utils.isMiuiSystem()) {
            try {
                Class<?> mFeatureParser = Class.forName("miui.util.FeatureParser");
                Method mMethod = mFeatureParser.getMethod("getBoolean", String.class, boolean.class);
                Object result = mMethod.invoke(null, feature, defaultValue);
                return (Boolean)result;
            } catch (Exception e) {
                MusicLog.throwError(e);
                return defaultValue;
            }
        }
        return false;
    }
}
