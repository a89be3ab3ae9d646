/*
 * Looks up the signed-in account's subscription from the remote service and builds the payment
 * page address. requestPermission queues a request, blocks for its result, lets SubscriptionParser
 * unwrap the RawResponse envelope, and then has toPermissionInfo map the subscription into a
 * PermissionInfo. toPermissionInfo parses dates with parseDate only for active subscriptions. Both
 * public methods return early when no account with a name is present.
 */
package com.xiaomi.music.payment.impl;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.android.volley.RequestQueue;
import com.crashlytics.android.Crashlytics;
import com.xiaomi.music.account.AccountUtils;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.AddressConstants;
import com.xiaomi.music.online.impl.hungama.HungamaRemoteProxy;
import com.xiaomi.music.online.impl.hungama.HungamaRequest;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.payment.PaymentEngine;
import com.xiaomi.music.payment.model.PermissionInfo;
import com.xiaomi.music.util.MD5;
import com.xiaomi.music.util.Utils;
import com.xiaomi.music.volleywrapper.toolbox.FastJsonRequest;
import com.xiaomi.music.volleywrapper.toolbox.FutureRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HungamaPaymentEngineImpl implements PaymentEngine {
    /**
     * Day first, then month, then four-digit year, matching the strings in start_date and
     * end_date.
     */
    private static final String DATE_FORMATE = "dd/MM/yyyy";
    private static final String PRODUCT_VALUE = "hungamamemusic";
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";
    private RequestQueue mRequestQueue;

    public HungamaPaymentEngineImpl(RequestQueue requestQueue) {
        mRequestQueue = requestQueue;
    }

    @Override
    public Result<PermissionInfo> requestPermission(Context context) {
        Account account = AccountUtils.getAccount(context);
        // No usable account means no lookup is sent; the caller gets code -9 with no data.
        if (account == null || TextUtils.isEmpty(account.name)) {
            return Result.create(-9);
        }
        String url = Uri.parse(AddressConstants.CHECK_SUSBSCRIPTION_STATUS).buildUpon()
                .appendQueryParameter("identity", HungamaRemoteProxy.getInstance().getHungamaUserId(context))
                .appendQueryParameter("product", PRODUCT_VALUE)
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("hardware_id", Utils.getGaidEncodeBySha1(context))
                .build().toString();
        FastJsonRequest<SubscriptionResponse> request = new HungamaRequest<>(context, url, true, new SubscriptionParser(), null, null);
        // Volley's cache is turned off, so each call asks the server for the current status
        // instead of reusing an earlier response.
        request.setShouldCache(false);
        // The queue hands back the added request as a FutureRequest; waitForResultSilently blocks
        // the calling thread until the response arrives, and a null result is reported as code -1.
        SubscriptionResponse subscription = ((FutureRequest<SubscriptionResponse>)mRequestQueue.add(request)).waitForResultSilently();
        if (subscription == null) {
            return Result.create(-1);
        } else {
            return Result.create(1, toPermissionInfo(subscription, account.name));
        }
    }

    @Override
    public String getPaymentPageUrl(Context context) {
        Account account = AccountUtils.getAccount(context);
        if (account == null || TextUtils.isEmpty(account.name)) {
            return null;
        }
        String hungamaId = HungamaRemoteProxy.getInstance().getHungamaUserId(context);
        // auth is the MD5_32 digest of SECRET_KEY followed by the same user id that is also sent
        // as identity.
        String token = SECRET_KEY + hungamaId;
        String auth = MD5.MD5_32(token);

        // Uri.Builder encodes each query value, so ids and hashes can be appended as they are.
        String url = Uri.parse(AddressConstants.GET_PAYMENT_PAGE).buildUpon()
                .appendQueryParameter("auth", auth)
                .appendQueryParameter("identity", hungamaId)
                .appendQueryParameter("product", PRODUCT_VALUE)
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("hardware_id", Utils.getGaidEncodeBySha1(context))
                .appendQueryParameter("billing", "subscription")
                .appendQueryParameter("aff_code", "YOUR_AFF_CODE")
                .build().toString();
        return url;
    }

    /**
     * vip is true only when subscription_status is above zero; for status 0 the dates stay null
     * and mIsVip is false. The status becomes mVipType, while update type and count are both set
     * to VIP_TYPE_UNPAY and auto payment to false. Day counts and payment source are copied
     * afterwards because the constructor does not take them.
     */
    private PermissionInfo toPermissionInfo(SubscriptionResponse response, String name) {
        Subscription subscription = response.mSubscription;
        boolean vip = subscription.mStatus > 0;
        Date startDate = null, endDate = null;
        if (vip) {
            startDate = parseDate(subscription.mStartDate);
            endDate = parseDate(subscription.mEndDate);
        }
        PermissionInfo permissionInfo = new PermissionInfo(name, subscription.mStatus, PermissionInfo.VIP_TYPE_UNPAY,
                vip, startDate, endDate, PermissionInfo.VIP_TYPE_UNPAY, false);

        permissionInfo.mTotalDays = subscription.mTotalDays;
        permissionInfo.mRemainingDays = subscription.mDaysRemaining;
        permissionInfo.mPaymentSource = subscription.mPaymentSource;

        return permissionInfo;
    }

    /**
     * Returns null for an empty or unparsable string and logs the case to Crashlytics. A fresh
     * SimpleDateFormat is built per call because that class is not thread-safe, and Locale.ENGLISH
     * keeps parsing independent of the device locale.
     */
    private static Date parseDate(String dateInString) {
        if (TextUtils.isEmpty(dateInString)) {
            Crashlytics.logException(new Throwable(dateInString));
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMATE, Locale.ENGLISH);
        try {

            return sdf.parse(dateInString);
        } catch (ParseException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * JSONField names map the server's snake_case keys onto these fields during fastjson parsing.
     */
    @JSONType
    public static class Subscription {
        @JSONField(name = "subscription_status")
        public int mStatus;
        @JSONField(name = "total_days")
        public int mTotalDays;
        @JSONField(name = "days_remaining")
        public int mDaysRemaining;
        @JSONField(name = "start_date")
        public String mStartDate;
        @JSONField(name = "end_date")
        public String mEndDate;
        @JSONField(name = "payment_source_details")
        public String mPaymentSource;
    }

    @JSONType
    public static class SubscriptionResponse {
        @JSONField(name = "subscription")
        public Subscription mSubscription;
    }

    /**
     * Turns the raw body into the inner SubscriptionResponse; an empty body yields null.
     */
    public class SubscriptionParser implements Parser<SubscriptionResponse, String> {
        @Override
        public SubscriptionResponse parse(String input) throws Throwable {
            if (TextUtils.isEmpty(input)) {
                return null;
            }
            // The anonymous TypeReference subclass keeps the generic argument, so fastjson builds
            // a SubscriptionResponse inside the envelope rather than a plain map.
            RawResponse<SubscriptionResponse> response = JSON.parseObject(input, new TypeReference<RawResponse<SubscriptionResponse>>(){});
            return response.response;
        }
    }
}
