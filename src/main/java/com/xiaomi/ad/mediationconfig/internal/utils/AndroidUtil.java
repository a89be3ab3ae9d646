package com.xiaomi.ad.mediationconfig.internal.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.miui.zeus.utils.system.AndroidUtils;
import com.xiaomi.utils.Commons;

import java.util.List;
import java.util.Locale;

/**
 * Device and app facts sent with a mediation config request. Most are read through the SDK's
 * AndroidUtils and Commons; the context-free ones use the context given to GlobalHolder.
 */
public final class AndroidUtil {

    private AndroidUtil() {
    }

    public static Context getApplicationContext(Context context) {
        return AndroidUtils.getAppContext(context);
    }

    public static int getAppVersion(Context context) {
        return AndroidUtils.getAppVersionCode(context);
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getCarrierName() {
        TelephonyManager tm = (TelephonyManager) com.miui.zeus.utils.GlobalHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null ? tm.getNetworkOperatorName() : "";
    }

    public static String getMCCMNC(Context context) {
        return Commons.getMCC(context) + Commons.getMNC(context);
    }

    public static String getMIUIVersion() {
        return AndroidUtils.getMiuiVersionName();
    }

    public static String getMIUIBuild() {
        return Commons.getBuildType();
    }

    public static String getRegion() {
        return Commons.getRegion();
    }

    /**
     * Any region other than CN counts as an international build.
     */
    public static boolean isInternationalBuild() {
        return !"CN".equalsIgnoreCase(getRegion());
    }

    /**
     * The system app that serves the config action. Without one, this app's own package, which
     * serves no such action, so MediationConfigRemote reports no support and the server is asked.
     */
    public static String getMsaPackageName(Context context) {
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent("miui.intent.action.MSA_MEDIATON_CONFIG"), 0);
        if (services != null) {
            for (ResolveInfo info : services) {
                if ((info.serviceInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    return info.serviceInfo.packageName;
                }
            }
        }
        return context.getPackageName();
    }
}
