package com.miui.player.view.core;

import android.content.Context;
import android.view.View;

/**
 * Something a web page registered to hear about (a broadcast, download progress), held by the
 * page's {@link HybridFragmentLayout} under a key until the page unregisters it or goes away.
 */
public abstract class HybridObservable {
    final String mKey;
    final View mView;

    HybridObservable(String key, View view) {
        mKey = key;
        mView = view;
    }

    /**
     * The key of a registration: the feature class, its parameters and the web view it came
     * from. Registering and unregistering build it the same way.
     */
    public static String key(String clz, String params, View view) {
        return clz + "|" + params + "|" + System.identityHashCode(view);
    }

    abstract void register(Context context);

    abstract void unregister(Context context);
}
