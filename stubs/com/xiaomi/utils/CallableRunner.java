// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils, not fetched): runs a callable on the
// calling thread and turns its failure into a null result.
package com.xiaomi.utils;

import android.util.Log;

import java.util.concurrent.Callable;

public final class CallableRunner {
    private static final String TAG = "CallableRunner";

    public static <T> T run(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            Log.w(TAG, "call failed", e);
            return null;
        }
    }
}
