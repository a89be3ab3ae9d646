/*
 * Declares the payment contract (a subscription permission lookup and a payment page address) and
 * a process-wide holder that picks one implementation by feature region. init must run once before
 * any get; the India region gets the network-backed engine and every other region gets
 * PaymentEngineMock.
 */
package com.xiaomi.music.payment;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.payment.impl.HungamaPaymentEngineImpl;
import com.xiaomi.music.payment.impl.PaymentEngineMock;
import com.xiaomi.music.payment.model.PermissionInfo;
import com.xiaomi.music.util.RegionUtil;

public interface PaymentEngine {
    Result<PermissionInfo> requestPermission(Context context);

    String getPaymentPageUrl(Context context);

    final class Holder {
        private static PaymentEngine sEngine = null;

        /**
         * A second call throws instead of replacing the engine, so the region choice made at first
         * init holds for the life of the process.
         */
        public static synchronized PaymentEngine init(Context context, RequestQueue requestQueue) {
            if (sEngine != null) {
                throw new IllegalStateException("PaymentEngine has initialized");
            }

            if (RegionUtil.Region.INDIA.isSame(RegionUtil.getFeatureRegion())) {
                sEngine = new HungamaPaymentEngineImpl(requestQueue);
            } else {
                sEngine = new PaymentEngineMock();
            }
            return sEngine;
        }

        /**
         * Throws until init has run, so callers must initialize first.
         */
        public static synchronized PaymentEngine get(Context context) {
            if (sEngine == null) {
                throw new IllegalStateException("PaymentEngine is uninitialized");
            }

            return sEngine;
        }
    }
}
