/*
 * Holds one account's subscription state as public fastjson fields, filled in by the payment
 * engine from the server's subscription record.
 */
package com.xiaomi.music.payment.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.Date;

@JSONType
public class PermissionInfo {
    public static final String PAYMENT_SOURCE_FREE = "free offer";
    public static final String PAYMENT_SOURCE_CREDIT_CARD = "Debit / Credit Card";
    public static final String PAYMENT_SOURCE_PAYTM = "paytm";

    public static final int VIP_TYPE_INVALID = -1;
    public static final int VIP_TYPE_UNPAY = 0;

    /**
     * A single shared instance built by the no-arg constructor, so all its fields hold Java
     * defaults: null references, false and zero.
     */
    public static final PermissionInfo INVALID = new PermissionInfo();

    @JSONField
    public String mAccountName;

    @JSONField
    public int mVipType;

    @JSONField
    public boolean mIsVip;

    @JSONField
    @Deprecated
    public int mUpdateType;

    @JSONField
    public Date mStartDate;

    @JSONField
    public Date mEndDate;

    @JSONField
    @Deprecated
    public int mCount;

    @JSONField //是否开通自动续费
    @Deprecated
    public boolean mAutoPayment;

    /**
     * Neither constructor sets this, so it stays null unless assigned after construction.
     */
    @JSONField
    public Date mRequestDate;

    @JSONField
    public int mTotalDays;

    @JSONField
    public int mRemainingDays;

    @JSONField
    public String mPaymentSource;

    /**
     * Lets fastjson create instances before filling fields during deserialization.
     */
    public PermissionInfo() {
    }

    /**
     * Leaves mRequestDate, mTotalDays, mRemainingDays and mPaymentSource at their defaults; the
     * payment engine assigns the last three after construction.
     */
    public PermissionInfo(String accountName, int vipType, int updateType, boolean isVip,
            Date startDate, Date endDate, int count, boolean autoPayment) {
        this.mAccountName = accountName;
        this.mVipType = vipType;
        this.mUpdateType = updateType;
        this.mIsVip = isVip;
        this.mStartDate = startDate;
        this.mEndDate = endDate;
        this.mCount = count;
        this.mAutoPayment = autoPayment;
    }
}
