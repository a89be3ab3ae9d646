package com.miui.player.content.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The app's preferences, shared by all its processes. The values live in PreferenceStorage; each
 * process keeps a copy with the edit version it was read at. A read first compares that version
 * with the stored one and reads the table again only when another process has written since.
 * A write goes to the storage at once, and the copy takes the change when nobody wrote in between.
 */
public final class PreferenceCache implements SharedPreferences, PreferenceDef {
    static final String TAG = "PreferenceCache";

    private static PreferenceCache sInstance;

    private final PreferenceStorage mStorage;
    private Map<String, PreferenceObj> mData = new ArrayMap<String, PreferenceObj>();
    private long mVersion = -1;
    private final Set<OnSharedPreferenceChangeListener> mListeners =
            Collections.newSetFromMap(new WeakHashMap<OnSharedPreferenceChangeListener, Boolean>());

    private PreferenceCache(Context context) {
        mStorage = new PreferenceStorage(context);
    }

    public static synchronized PreferenceCache get(Context context) {
        if (sInstance == null) {
            sInstance = new PreferenceCache(context.getApplicationContext());
        }
        return sInstance;
    }

    // The static getters give the stored value, else the key's entry in DefaultValues, else
    // false, 0 or null.

    public static boolean getBoolean(Context context, String key) {
        return (Boolean) getValue(context, key, false);
    }

    public static int getInt(Context context, String key) {
        return (Integer) getValue(context, key, 0);
    }

    public static long getLong(Context context, String key) {
        return (Long) getValue(context, key, 0L);
    }

    public static String getString(Context context, String key) {
        return (String) getValue(context, key, null);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static void setInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static void setLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }

    public static void setString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    /**
     * Stores a value of any type PreferenceObj.guess knows, under its own type.
     */
    public static void put(Context context, String key, Object value) {
        PreferenceObj obj = PreferenceObj.guess(value);
        if (obj == null) {
            throw new IllegalArgumentException("bad preference value, key=" + key + " value=" + value);
        }
        get(context).commit(Collections.singletonList(new EditUnit(EditUnit.ACTION_PUT, key, obj)));
    }

    private static Object getValue(Context context, String key, Object fallback) {
        PreferenceObj obj = get(context).getObj(key);
        if (obj == null) {
            obj = DefaultValues.sDefaultValues.get(key);
        }
        return obj != null && obj.value != null ? obj.value : fallback;
    }

    private synchronized PreferenceObj getObj(String key) {
        sync();
        return mData.get(key);
    }

    /**
     * Reads the table again when the stored edit version is not the one the copy was read at.
     */
    private void sync() {
        if (mStorage.getEditVersion() != mVersion) {
            PreferenceStorage.PreferenceQuery query = mStorage.query();
            if (query.data != null) {
                mData = query.data;
                mVersion = query.version;
            }
        }
    }

    private boolean commit(List<EditUnit> diffs) {
        synchronized (this) {
            PreferenceStorage.EditVersionChange change = mStorage.commitDiff(diffs);
            if (change.from == change.to) {
                return true;
            }
            if (change.from == mVersion) {
                // The copy was current before this write, so the same edits bring it to the new
                // version.
                for (EditUnit e : diffs) {
                    switch (e.action) {
                        case EditUnit.ACTION_PUT:
                            mData.put(e.key, e.obj);
                            break;
                        case EditUnit.ACTION_REMOVE:
                            mData.remove(e.key);
                            break;
                        case EditUnit.ACTION_CLEAR:
                            mData.clear();
                            break;
                    }
                }
                mVersion = change.to;
            } else {
                sync();
            }
        }

        List<OnSharedPreferenceChangeListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<OnSharedPreferenceChangeListener>(mListeners);
        }
        for (EditUnit e : diffs) {
            for (OnSharedPreferenceChangeListener l : listeners) {
                l.onSharedPreferenceChanged(this, e.key);
            }
        }
        return true;
    }

    @Override
    public synchronized Map<String, ?> getAll() {
        sync();
        Map<String, Object> all = new HashMap<String, Object>();
        for (Map.Entry<String, PreferenceObj> entry : mData.entrySet()) {
            all.put(entry.getKey(), entry.getValue().value);
        }
        return all;
    }

    @Override
    public String getString(String key, String defValue) {
        PreferenceObj obj = getObj(key);
        return obj != null ? (String) obj.value : defValue;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        PreferenceObj obj = getObj(key);
        return obj != null ? (Set<String>) obj.value : defValues;
    }

    @Override
    public int getInt(String key, int defValue) {
        PreferenceObj obj = getObj(key);
        return obj != null ? (Integer) obj.value : defValue;
    }

    @Override
    public long getLong(String key, long defValue) {
        PreferenceObj obj = getObj(key);
        return obj != null ? (Long) obj.value : defValue;
    }

    @Override
    public float getFloat(String key, float defValue) {
        PreferenceObj obj = getObj(key);
        return obj != null ? (Float) obj.value : defValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        PreferenceObj obj = getObj(key);
        return obj != null ? (Boolean) obj.value : defValue;
    }

    @Override
    public boolean contains(String key) {
        return getObj(key) != null;
    }

    @Override
    public SharedPreferences.Editor edit() {
        return new Editor();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Gathers edits and writes them in one transaction. As with SharedPreferences, clear goes
     * first whatever the order of the calls, and a null string or set removes the key. apply
     * writes at once, like commit.
     */
    private final class Editor implements SharedPreferences.Editor {
        // A null value stands for a removal.
        private final Map<String, PreferenceObj> mEdits = new LinkedHashMap<String, PreferenceObj>();
        private boolean mClear;

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            mEdits.put(key, value != null ? PreferenceObj.fromString(value) : null);
            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            mEdits.put(key, values != null ? PreferenceObj.fromStringSet(new HashSet<String>(values)) : null);
            return this;
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            mEdits.put(key, PreferenceObj.from(value));
            return this;
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            mEdits.put(key, PreferenceObj.from(value));
            return this;
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            mEdits.put(key, PreferenceObj.from(value));
            return this;
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            mEdits.put(key, PreferenceObj.from(value));
            return this;
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            mEdits.put(key, null);
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            mClear = true;
            return this;
        }

        @Override
        public boolean commit() {
            List<EditUnit> diffs = new ArrayList<EditUnit>(mEdits.size() + 1);
            if (mClear) {
                diffs.add(new EditUnit(EditUnit.ACTION_CLEAR, null, null));
            }
            for (Map.Entry<String, PreferenceObj> entry : mEdits.entrySet()) {
                PreferenceObj obj = entry.getValue();
                diffs.add(new EditUnit(obj != null ? EditUnit.ACTION_PUT : EditUnit.ACTION_REMOVE,
                        entry.getKey(), obj));
            }
            return PreferenceCache.this.commit(diffs);
        }

        @Override
        public void apply() {
            commit();
        }
    }
}
