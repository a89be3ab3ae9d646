/*
 * Gives access to one shared SharedPreferences file opened in multi-process mode. A context stored
 * by init() serves callers that have none of their own.
 */
package com.xiaomi.music.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceUtil {
    static final String TAG = "PreferenceUtil";
    private static Context sContext;

    private static final String NAME_DEFAULT = "ipc_preference";

    public static void init(Context app) {
        sContext = app;
    }

    /**
     * This compares names only, and a null name gives false.
     */
    public static boolean isDefault(String name) {
        return NAME_DEFAULT.equals(name);
    }

    public static SharedPreferences getDefault(Context rawContext) {
        SharedPreferences sp = null;

        // The application context is preferred, and the raw context is used if it is null or
        // yields no preferences. Both open the same file name with the same flags.
        Context appContext = rawContext.getApplicationContext();
        if (appContext != null) {
            sp = appContext.getSharedPreferences(NAME_DEFAULT, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        }
        if (sp == null) {
            MusicLog.w(TAG, "get preference by Application failed");
            sp = rawContext.getSharedPreferences(NAME_DEFAULT, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        }

        MusicLog.d(TAG, "sp="+sp);

        return sp;
    }

    /**
     * Throws if init() has not stored a context yet.
     */
    public static SharedPreferences getDefault() {
        if (sContext == null) {
            throw new NullPointerException("Please call init() method first!");
        }
        return getDefault(sContext);
    }

}
