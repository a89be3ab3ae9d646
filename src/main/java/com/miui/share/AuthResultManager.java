/*
 * Lazily created process-wide holder of auth-result listeners keyed by request code;
 * handleAuthResult passes an activity result to the listener whose key matches.
 */
package com.miui.share;

import android.content.Intent;
import android.util.SparseArray;

public class AuthResultManager {

    private static AuthResultManager sInstance;

    private SparseArray<AuthResultListener> mAuthResultListeners = new SparseArray<>();

    private AuthResultManager() {
    }

    public static AuthResultManager getInstance() {
        if (sInstance == null) {
            sInstance = new AuthResultManager();
        }
        return sInstance;
    }

    public void handleAuthResult(int requestCode, int resultCode, Intent data) {
        // SparseArray keys are unique, so at most one listener is called, and an unmatched request
        // code is simply dropped.
        for (int i = 0; i < mAuthResultListeners.size(); i++) {
            final int key = mAuthResultListeners.keyAt(i);
            if (key == requestCode) {
                mAuthResultListeners.valueAt(i).onResult(requestCode, resultCode, data);
            }
        }
    }
}
