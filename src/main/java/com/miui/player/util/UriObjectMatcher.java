package com.miui.player.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Like {@link android.content.UriMatcher}, but each registered pattern carries an object instead
 * of an int code. A pattern is an authority followed by path segments, where "*" stands for any
 * one segment. Scheme and query are not looked at.
 */
public class UriObjectMatcher<T> {
    private static final String ANY = "*";

    private final List<Entry<T>> mEntries = new ArrayList<Entry<T>>();

    /**
     * A pattern registered twice keeps the first value, since get() returns the first match in
     * registration order.
     */
    public void add(T value, String authority, String... pathSegments) {
        mEntries.add(new Entry<T>(value, authority, pathSegments));
    }

    /**
     * Returns the value of the first pattern with the same authority and the same number of
     * segments, each equal or "*"; null for a null uri or when nothing matches.
     */
    public T get(Uri uri) {
        if (uri == null) {
            return null;
        }
        final String authority = uri.getAuthority();
        final List<String> segments = uri.getPathSegments();
        for (Entry<T> entry : mEntries) {
            if (entry.matches(authority, segments)) {
                return entry.mValue;
            }
        }
        return null;
    }

    private static final class Entry<T> {
        final T mValue;
        final String mAuthority;
        final String[] mSegments;

        Entry(T value, String authority, String[] segments) {
            mValue = value;
            mAuthority = authority;
            mSegments = segments;
        }

        boolean matches(String authority, List<String> segments) {
            if (!mAuthority.equals(authority) || mSegments.length != segments.size()) {
                return false;
            }
            for (int i = 0; i < mSegments.length; i++) {
                if (!ANY.equals(mSegments[i]) && !mSegments[i].equals(segments.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }
}
