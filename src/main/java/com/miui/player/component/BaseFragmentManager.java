/*
 * Shared base for page-stack managers built on the support FragmentManager; it holds the activity,
 * its manager and a counter for fragment tags. It also owns the back-stack entry name format, flag
 * + key + '#' + tag + '#' + encoded uri. name builds that format, and fragmentTag, uri and
 * key(String) take it apart, so subclasses find fragments from their entries through it.
 */
package com.miui.player.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.xiaomi.music.network.NetworkUtil;

public abstract class BaseFragmentManager {

    private static final String FRAGMENT_PREFIX = "MusicFragment";

    protected FragmentManager mManager;
    protected Activity mActivity;
    /**
     * Counter behind createFragmentTag. Each call post-increments it, so tags run MusicFragment0,
     * MusicFragment1, ... until setFragmentTag restarts the count from a given value.
     */
    private int mFragmentTag;

    public BaseFragmentManager(AppCompatActivity activity) {
        mActivity = activity;
        mManager = ((AppCompatActivity) mActivity).getSupportFragmentManager();
    }

    abstract void onCreate(@Nullable Bundle savedInstanceState);

    abstract void onSaveInstanceState(Bundle outState);

    abstract void addFragment(FragmentInfo fragmentInfo);

    public int getFragmentTag() {
        return mFragmentTag;
    }

    public void setFragmentTag(int fragmentTag) {
        this.mFragmentTag = fragmentTag;
    }

    /**
     * @return true consumed false otherwise
     */
    abstract boolean handleBackKey();

    abstract void clearBackStackImmediate();

    abstract Fragment getTopFragment();

    public static Uri uri(String name) {
        if (name == null) {
            return null;
        }

        // Skips past the first '#' and the tag to the second '#', and decodes the rest as the uri.
        // A name without two '#' gives null.
        int tagIndex = name.indexOf('#');
        if (tagIndex < 0) {
            return null;
        }
        tagIndex++;

        final int encodedIndex = name.indexOf("#", tagIndex);
        if (encodedIndex < 0) {
            return null;
        }

        String uriString = NetworkUtil.decode(name.substring(encodedIndex + 1));
        return Uri.parse(uriString);
    }

    public static String key(Uri uri) {
        String domain = uri.getAuthority();
        if ("display".equals(domain)) {
            return uri.getPathSegments().get(0);
        }
        return domain;
    }

    public String authority(Uri uri) {
        String domain = uri.getAuthority();
        if ("display".equals(domain)) {
            return uri.getPathSegments().get(0);
        }
        return domain;
    }

    protected String fragmentTag(String name) {
        if (name == null) {
            return null;
        }

        int tagIndex = name.indexOf('#');
        if (tagIndex < 0) {
            return null;
        }
        tagIndex++;

        final int encodedIndex = name.indexOf("#", tagIndex);
        if (encodedIndex < 0) {
            return null;
        }

        // Example: "0album#MusicFragment3#..." yields "MusicFragment3". Both separators are found
        // from the left, so neither the key nor the tag may contain '#'.
        return name.substring(tagIndex, encodedIndex);
    }

    String name(String key, boolean oneshot, Uri uri, String tag) {
        String uriString = "";
        if (uri != null) {
            uriString = NetworkUtil.encode(uri.toString());
        }
        // The leading '0' or '1' records oneshot. A null uri leaves the last part empty, so the
        // name still ends in '#'.
        return (oneshot ? '1' : '0') + key + '#' + tag + '#' + uriString;
    }

    String createFragmentTag() {
        return FRAGMENT_PREFIX + String.valueOf(mFragmentTag++);
    }

    abstract void popBackStack(int i);

    abstract Fragment getFragment(int i);

    abstract String getEntryName(int i);

    abstract int getStackDepth();

    public static String key(String entryName) {
        if (TextUtils.isEmpty(entryName)) {
            return "";
        }

        String key;
        int tagIndex = entryName.indexOf('#');
        if (tagIndex >= 0) {
            // Starts at 1 to drop the oneshot flag character.
            key = entryName.substring(1, tagIndex);
        } else {
            key = entryName.substring(1);
        }

        if ("display".equals(key)) {
            // A stored key of "display" is resolved from the uri part, using the same
            // first-path-segment rule as key(Uri).
            return uri(entryName).getPathSegments().get(0);
        } else {
            return key;
        }
    }
}
