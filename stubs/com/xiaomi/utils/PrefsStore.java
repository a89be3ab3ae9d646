// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils, not fetched): a named
// SharedPreferences file, opened like the ad SDK's own PreferenceHelper (GlobalHolder's context),
// with the value types the SDK keeps.
package com.xiaomi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.miui.zeus.utils.GlobalHolder;

public class PrefsStore {
    public static final String DEFAULT_NAME = "MiAdSdkPrefs";

    private final SharedPreferences mPrefs;

    /** GlobalHolder.init must have run, as for PreferenceHelper. */
    public PrefsStore(String name) {
        mPrefs = GlobalHolder.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }
}
