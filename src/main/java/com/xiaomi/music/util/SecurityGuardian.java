package com.xiaomi.music.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Network and connection calls that a missing permission would make throw SecurityException:
 * here it is logged and a "nothing there" answer given.
 */
public final class SecurityGuardian {
    private static final String TAG = "SecurityGuardian";

    private SecurityGuardian() {
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (SecurityException e) {
            MusicLog.e(TAG, "getActiveNetworkInfo", e);
            return null;
        }
    }

    /**
     * The ConnectivityManager type of the connected network, -1 without one.
     */
    public static int getActiveNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    /**
     * "WIFI", "MOBILE" and the like; null without a connected network.
     */
    public static String getActiveNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() ? info.getTypeName() : null;
    }

    /**
     * Whether traffic may cost the user money; true when that can't be told.
     */
    public static boolean isActiveNetworkMetered(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null || cm.isActiveNetworkMetered();
        } catch (SecurityException e) {
            MusicLog.e(TAG, "isActiveNetworkMetered", e);
            return true;
        }
    }

    /**
     * -1 when the connection may not be made.
     */
    public static int getResponseCode(HttpURLConnection conn) throws IOException {
        try {
            return conn.getResponseCode();
        } catch (SecurityException e) {
            MusicLog.e(TAG, "getResponseCode, url=" + conn.getURL(), e);
            return -1;
        }
    }

    /**
     * Null when the connection may not be made.
     */
    public static InputStream getInputStream(HttpURLConnection conn) throws IOException {
        try {
            return conn.getInputStream();
        } catch (SecurityException e) {
            MusicLog.e(TAG, "getInputStream, url=" + conn.getURL(), e);
            return null;
        }
    }

    /**
     * The header as a number, -1 when it is missing, not a number or may not be read.
     */
    public static long getHeaderField(HttpURLConnection conn, String name) {
        try {
            return conn.getHeaderFieldLong(name, -1);
        } catch (SecurityException e) {
            MusicLog.e(TAG, "getHeaderField, name=" + name, e);
            return -1;
        }
    }
}
