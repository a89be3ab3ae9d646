// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils, not fetched): app and device facts
// for ad reports, from Android's own APIs, and from the tree where it has them (Threads, the ad
// SDK's AndroidUtils, RegionUtil).
package com.xiaomi.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.miui.zeus.utils.system.AndroidUtils;
import com.xiaomi.music.util.RegionUtil;
import com.xiaomi.music.util.Threads;

import java.util.Locale;
import java.util.UUID;

public final class Commons {

    /** The build type: "user", "userdebug" or "eng" here, none of the maker's ROM types. */
    public static String getBuildType() {
        return Build.TYPE;
    }

    /**
     * Personalised ads need the user's consent in the EU region, and there is no consent to be had
     * here: allowed outside the EU only.
     */
    public static boolean isAdEnableInEURegion(Context context) {
        return !RegionUtil.isInEURegion();
    }

    public static boolean isMainProcess(Context context) {
        return Threads.isMainProcess(context);
    }

    /** A new id for each ad request, which ties its reports together. */
    public static String obtainTriggerId() {
        return UUID.randomUUID().toString();
    }

    /** No distribution channel is set on a stock build. */
    public static String getChannel() {
        return "";
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static int getAppVersionCode(Context context) {
        return AndroidUtils.getAppVersionCode(context);
    }

    public static String getMiuiVersion() {
        return AndroidUtils.getMiuiVersionName();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getRegion() {
        return Locale.getDefault().getCountry();
    }

    /** The SIM operator's country code, "" with no SIM. */
    public static String getMCC(Context context) {
        String op = simOperator(context);
        return op.length() >= 3 ? op.substring(0, 3) : "";
    }

    /** The SIM operator's network code, "" with no SIM. */
    public static String getMNC(Context context) {
        String op = simOperator(context);
        return op.length() > 3 ? op.substring(3) : "";
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    private static String simOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm != null ? tm.getSimOperator() : null;
        return op != null ? op : "";
    }
}
