// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils, not fetched): whether a network is
// up, handing on to the tree's NetworkUtil.
package com.xiaomi.utils;

import android.content.Context;

import com.xiaomi.music.network.NetworkUtil;

public final class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtil.isActive(context);
    }
}
