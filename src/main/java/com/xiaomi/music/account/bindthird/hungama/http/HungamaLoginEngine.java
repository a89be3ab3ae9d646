/*
 * The contract for a blocking third-party login that returns parsed account info; the shown
 * implementation returns null on failure. Holder lazily creates one HungamaLoginEngineImpl that
 * every caller shares.
 */
package com.xiaomi.music.account.bindthird.hungama.http;

import android.content.Context;

import com.xiaomi.music.account.bindthird.hungama.model.HungamaAccountInfo;

public interface HungamaLoginEngine {

    HungamaAccountInfo doLoginSync(String uid, Context context);


    final class Holder {
        private static HungamaLoginEngine mInstance;

        public static HungamaLoginEngine init() {
            if (mInstance == null) {
                synchronized (Holder.class) {
                    if (mInstance == null) {
                        mInstance = new HungamaLoginEngineImpl();
                    }
                }
            }
            return mInstance;
        }
    }
}
