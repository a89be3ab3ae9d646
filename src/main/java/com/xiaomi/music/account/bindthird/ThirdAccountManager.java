/*
 * A process-wide holder for third-party account managers, currently one HungamaAccountManager.
 * getInstance uses double-checked locking on a volatile field, so only the first caller's Context
 * is used and later ones are ignored.
 */
package com.xiaomi.music.account.bindthird;

import android.content.Context;

import com.xiaomi.music.account.bindthird.hungama.HungamaAccountManager;

public class ThirdAccountManager {

    private static volatile ThirdAccountManager mInstance;

    // Third account managers
    private HungamaAccountManager mHungamaAccountManager;

    private ThirdAccountManager(Context context) {
        // The application context keeps an Activity from being held by the singleton.
        mHungamaAccountManager = new HungamaAccountManager(context.getApplicationContext());
    }

    public static ThirdAccountManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ThirdAccountManager.class) {
                if (mInstance == null) {
                    mInstance = new ThirdAccountManager(context);
                }
            }
        }
        return mInstance;
    }

    public HungamaAccountManager getHungamaAccountManager() {
        return mHungamaAccountManager;
    }
}
