/*
 * Copies an object to and from a Bundle through ObjectParser's per-class member tables. toBundle
 * reads each serializer and stores its value with the Bundle putter that matches its runtime type.
 * parse builds a fresh instance and sets each deserializer whose name the bundle holds. Writing
 * fails with IllegalArgumentException, while reading logs the failure and returns null.
 */
package com.xiaomi.music.parser;

import android.os.Bundle;
import android.os.Parcelable;

import com.xiaomi.music.parser.ObjectParser.MemberHolder;
import com.xiaomi.music.util.MusicLog;

import java.io.Serializable;

/**
 * Writes an object's members (as ObjectParser sees them) into a Bundle, and reads them back.
 */
public final class BundleObjectParser {
    static final String TAG = "BundleObjectParser";

    private BundleObjectParser() {
    }

    /**
     * A Bundle with the object's non-null members under their names.
     */
    public static Bundle toBundle(Object obj) {
        Bundle bundle = new Bundle();
        try {
            // A null obj fails here too and comes out as the same IllegalArgumentException. Null
            // members are skipped, so they are absent from the bundle rather than stored as null.
            for (MemberHolder holder : ObjectParser.getSerializers(obj.getClass()).values()) {
                Object value = holder.get(obj);
                if (value != null) {
                    put(bundle, holder.getName(), value);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("can't write " + obj + " to a bundle", e);
        }
        return bundle;
    }

    /**
     * Order matters here. Boxed numbers, Boolean, String and the arrays are all Serializable, so
     * they are tested before the Parcelable and Serializable fallbacks. A Parcelable that is also
     * Serializable goes in as Parcelable. Types not listed, such as Short or Character, end up
     * stored as Serializable.
     */
    private static void put(Bundle bundle, String key, Object value) {
        if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof String[]) {
            bundle.putStringArray(key, (String[]) value);
        } else if (value instanceof int[]) {
            bundle.putIntArray(key, (int[]) value);
        } else if (value instanceof long[]) {
            bundle.putLongArray(key, (long[]) value);
        } else if (value instanceof boolean[]) {
            bundle.putBooleanArray(key, (boolean[]) value);
        } else if (value instanceof Parcelable) {
            bundle.putParcelable(key, (Parcelable) value);
        } else if (value instanceof Serializable) {
            bundle.putSerializable(key, (Serializable) value);
        } else {
            throw new IllegalArgumentException("no bundle type for " + key + ", type="
                    + value.getClass());
        }
    }

    /**
     * A new T filled from the bundle; null for a null bundle or when a value does not fit its
     * member.
     */
    public static <T> T parse(Bundle bundle, Class<T> clazz) {
        if (bundle == null) {
            return null;
        }
        try {
            T t = ObjectParser.newInstance(clazz);
            for (MemberHolder holder : ObjectParser.getDeserializers(clazz).values()) {
                // Only keys that are present get set, so a member the bundle lacks keeps the value
                // the new instance was given. A key mapped to null passes null to the setter.
                if (bundle.containsKey(holder.getName())) {
                    holder.set(t, bundle.get(holder.getName()));
                }
            }
            return t;
        } catch (Throwable e) {
            MusicLog.e(TAG, "bad bundle, class=" + clazz, e);
            return null;
        }
    }
}
