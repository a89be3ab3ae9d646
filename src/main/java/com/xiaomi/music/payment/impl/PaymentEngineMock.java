/*
 * Engine used outside India: every permission request returns code -13 with no data, and no
 * payment page address is offered.
 */
package com.xiaomi.music.payment.impl;

import android.content.Context;

import com.xiaomi.music.model.Result;
import com.xiaomi.music.payment.PaymentEngine;
import com.xiaomi.music.payment.model.PermissionInfo;

public class PaymentEngineMock implements PaymentEngine {

    @Override
    public Result<PermissionInfo> requestPermission(Context context) {
        return Result.create(-13);
    }

    @Override
    public String getPaymentPageUrl(Context context) {
        return null;
    }
}
