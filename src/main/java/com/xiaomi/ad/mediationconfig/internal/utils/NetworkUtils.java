/*
 * Reports whether the device has an active network right now, by asking the music app's
 * NetworkUtil.
 */
package com.xiaomi.ad.mediationconfig.internal.utils;

import android.content.Context;

import com.xiaomi.music.network.NetworkUtil;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetAccessible(Context context) {
        return NetworkUtil.isActive(context);
    }
}
