/*
 * Builds a named Firebase Analytics event with optional parameters and logs it through one shared
 * FirebaseAnalytics instance: call create(), then any addParam calls, then commit().
 */
package com.xiaomi.music.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseEvent {

    private static final String TAG = "FirebaseEvent";

    private static FirebaseAnalytics mFirebaseAnalytics;
    private String event;
    private Bundle mBundle;

    private FirebaseEvent(String event) {
        this.event = event;
    }

    public static FirebaseEvent create(String event) {
        return new FirebaseEvent(event);
    }

    /**
     * Double-checked lazy initialisation; the application context keeps the static instance from
     * holding on to an Activity.
     */
    private static FirebaseAnalytics getFirebaseAnalytics(Context context) {
        if (mFirebaseAnalytics == null) {
            synchronized (FirebaseEvent.class) {
                if (mFirebaseAnalytics == null) {
                    MusicLog.d(TAG, "Firebase analytics init():");
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
                }
            }
        }
        return mFirebaseAnalytics;
    }

    public FirebaseEvent addParam(String key, String value) {
        if (mBundle == null) {
            mBundle = new Bundle();
        }
        mBundle.putString(key, value);
        return this;
    }

    public FirebaseEvent addParam(String key, int value) {
        if (mBundle == null) {
            mBundle = new Bundle();
        }
        mBundle.putInt(key, value);
        return this;
    }

    /**
     * Copies every key of bundle, overwriting keys already added under the same name.
     */
    public FirebaseEvent addParam(Bundle bundle) {
        if (mBundle == null) {
            mBundle = new Bundle();
        }
        mBundle.putAll(bundle);
        return this;
    }

    public void commit(Context context) {
        // Nothing is logged in the EU region; if addParam was never called, mBundle is still null
        // and the event is logged without parameters.
        if (!RegionUtil.isInEURegion()) {
            getFirebaseAnalytics(context).logEvent(event, mBundle);
        }
    }

}
