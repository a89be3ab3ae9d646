package com.xiaomi.music.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utils {
    private static final String TAG = "Utils";

    private static Boolean sIsMiuiSystem;

    private Utils() {
    }

    public static int dip2px(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    /**
     * MIUI sets the system property ro.miui.ui.version.name; other systems leave it empty.
     */
    public static boolean isMiuiSystem() {
        if (sIsMiuiSystem == null) {
            String name = null;
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method get = clazz.getDeclaredMethod("get", String.class);
                name = (String) get.invoke(null, "ro.miui.ui.version.name");
            } catch (Exception e) {
                MusicLog.e(TAG, "read system property failed", e);
            }
            sIsMiuiSystem = !TextUtils.isEmpty(name);
        }
        return sIsMiuiSystem;
    }

    public static boolean isNotBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isLetter(char c) {
        return Strings.isLetter(c);
    }

    /**
     * The Google advertising id, or null when Play services can't give one. Blocks: call it off
     * the main thread.
     */
    public static String getGaid(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return info != null ? info.getId() : null;
        } catch (Exception e) {
            MusicLog.w(TAG, "get gaid failed: " + e);
            return null;
        }
    }

    /**
     * SHA-1 of the advertising id in lower-case hex, "" when there is no id.
     */
    public static String getGaidEncodeBySha1(Context context) {
        String gaid = getGaid(context);
        return TextUtils.isEmpty(gaid) ? "" : digestHex("SHA-1", gaid);
    }

    /**
     * MD5 of the advertising id in lower-case hex, "" when there is no id.
     */
    public static String getMd5Gaid(Context context) {
        String gaid = getGaid(context);
        return TextUtils.isEmpty(gaid) ? "" : MD5.MD5_32(gaid);
    }

    public static String getSHA256(String s) {
        return digestHex("SHA-256", s);
    }

    private static String digestHex(String algorithm, String s) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm)
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            MusicLog.e(TAG, "no " + algorithm, e);
            return null;
        }
    }

    /**
     * Makes the audio file at path the default sound of the given RingtoneManager type. The file
     * must be known to the media store, and the app must hold the user's grant to write system
     * settings; false otherwise.
     */
    public static boolean setRingtone(AppCompatActivity activity, String path, int type) {
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor c = null;
        try {
            c = activity.getContentResolver().query(base, new String[] {MediaStore.Audio.Media._ID},
                    MediaStore.Audio.Media.DATA + "=?", new String[] {path}, null);
            if (c == null || !c.moveToFirst()) {
                MusicLog.w(TAG, "setRingtone: not in media store, path=" + path);
                return false;
            }
            Uri uri = ContentUris.withAppendedId(base, c.getLong(0));
            RingtoneManager.setActualDefaultRingtoneUri(activity, type, uri);
            return true;
        } catch (RuntimeException e) {
            MusicLog.e(TAG, "setRingtone failed, path=" + path, e);
            return false;
        } finally {
            StreamHelper.closeSafe(c);
        }
    }
}
