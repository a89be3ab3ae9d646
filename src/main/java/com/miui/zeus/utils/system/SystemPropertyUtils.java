package com.miui.zeus.utils.system;

import java.lang.reflect.Method;

public final class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    /**
     * Reads a system property through the hidden android.os.SystemProperties. Any failure gives
     * the default.
     */
    public static String get(String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
