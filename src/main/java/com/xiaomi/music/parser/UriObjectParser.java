package com.xiaomi.music.parser;

import android.net.Uri;

import com.xiaomi.music.parser.ObjectParser.MemberHolder;
import com.xiaomi.music.util.MusicLog;

import java.util.Map;
import java.util.Set;

/**
 * Writes an object's members (as ObjectParser sees them) into uri query parameters, and reads
 * them back.
 */
public final class UriObjectParser {
    static final String TAG = "UriObjectParser";

    private UriObjectParser() {
    }

    /**
     * A new T filled from the uri's query parameters; null when the uri carries none of T's
     * members, or when a value does not fit its member.
     */
    public static <T> T parse(Uri uri, Class<T> clazz) {
        if (uri == null || !uri.isHierarchical()) {
            return null;
        }
        try {
            Set<String> names = uri.getQueryParameterNames();
            T t = null;
            for (MemberHolder holder : ObjectParser.getDeserializers(clazz).values()) {
                if (!names.contains(holder.getName())) {
                    continue;
                }
                if (t == null) {
                    t = ObjectParser.newInstance(clazz);
                }
                holder.setValueByString(t, uri.getQueryParameter(holder.getName()));
            }
            return t;
        } catch (Throwable e) {
            MusicLog.e(TAG, "bad uri, uri=" + uri + ", class=" + clazz, e);
            return null;
        }
    }

    /**
     * base with the object's non-null members as query parameters, in place of any parameters
     * of the same names.
     */
    public static Uri toUri(Uri base, Object obj) {
        try {
            Map<String, MemberHolder> serializers = ObjectParser.getSerializers(obj.getClass());
            Uri.Builder builder = base.buildUpon().clearQuery();
            for (String name : base.getQueryParameterNames()) {
                if (!serializers.containsKey(name) || serializers.get(name).get(obj) == null) {
                    for (String value : base.getQueryParameters(name)) {
                        builder.appendQueryParameter(name, value);
                    }
                }
            }
            for (MemberHolder holder : serializers.values()) {
                String value = holder.getValueAsString(obj);
                if (value != null) {
                    builder.appendQueryParameter(holder.getName(), value);
                }
            }
            return builder.build();
        } catch (Exception e) {
            throw new IllegalArgumentException("can't write " + obj + " to uri", e);
        }
    }

    public static Uri toUri(Uri.Builder builder, Object obj) {
        return toUri(builder.build(), obj);
    }

    public static Uri toUri(String scheme, String authority, String path, Object obj) {
        return toUri(new Uri.Builder().scheme(scheme).authority(authority).path(path).build(), obj);
    }
}
