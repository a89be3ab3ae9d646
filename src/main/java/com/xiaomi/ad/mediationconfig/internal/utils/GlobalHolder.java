package com.xiaomi.ad.mediationconfig.internal.utils;

import android.content.Context;

/**
 * The mediation config's name for the SDK-wide context holder, com.miui.zeus.utils.GlobalHolder.
 */
public final class GlobalHolder {

    private GlobalHolder() {
    }

    public static void setApplicationContext(Context context) {
        com.miui.zeus.utils.GlobalHolder.init(context);
    }
}
