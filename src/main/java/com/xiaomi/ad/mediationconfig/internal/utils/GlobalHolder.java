package com.xiaomi.ad.mediationconfig.internal.utils;

import android.content.Context;

import com.miui.zeus.utils.GlobalHolder2;

/**
 * The mediation config's name for the SDK-wide context holder, GlobalHolder2.
 */
public final class GlobalHolder {

    private GlobalHolder() {
    }

    public static void setApplicationContext(Context context) {
        GlobalHolder2.init(context);
    }
}
