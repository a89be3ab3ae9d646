/*
 * Decides whether region-dependent features are offered by checking the region from getRealRegion
 * against three sources: a fixed EU country set, a comma-separated blacklist read from
 * RemoteConfigHelper, and a fixed list of supported regions. An optional OnlineSwitcher is kept in
 * a static field behind synchronized accessors and answers the separate online-switch question.
 * With getRealRegion returning UNKNOWN, the EU and support-list checks both fail, so
 * isSupportOnlineApkRegion yields false.
 */
package com.xiaomi.music.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@Deprecated
public class RegionUtil {
    private static final String TAG = "RegionUtil";
    private static final String UNKNOWN = "UNKNOWN";
    private static final Region[] SUPPORT_REGION_LIST = new Region[]{Region.INDIA};
    private static final Region[] SUPPORT_ONLINE_APK_REGION_LIST = new Region[]{Region.RUSSIA};
    private static OnlineSwitcher sOnlineSwitcher = null;
    /**
     * Holds two-letter uppercase codes, and lookups are exact and case-sensitive, so "de" is not
     * found while "DE" is.
     */
    private static final Set<String> EU = new HashSet<String>(Arrays.asList(new String[]{"AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GB", "GR", "HR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK"}));

    /**
     * 是否支持地域出现在线服务部分
     */
    public static boolean isSupportOnlineApkRegion() {
        // EU地区不支持在线服务
        if (isInEURegion()) {
            return false;
        }

        String region = getRealRegion();

        // 在黑名单里的，不支持在线服务
        if (isInBlackList(region)) {
            return false;
        }

        // Stays false unless some entry of SUPPORT_ONLINE_APK_REGION_LIST matches; with only
        // RUSSIA listed, a region of "RU" gives true and "UNKNOWN" gives false.
        boolean supportRst = false;
        for (Region r : SUPPORT_ONLINE_APK_REGION_LIST) {
            supportRst = r.isSame(region);
            if (supportRst) {
                break;
            }
        }

        return supportRst;

    }

    /**
     * 是否支持地域出现功能入口
     */
    public static boolean isSupportFeatureRegion() {
        return false;
    }

    public static String getFeatureRegion() {
        return Region.NONE.getCode();
    }

    public static boolean isFeatureEnable() {
        return false;
    }

    private static String getAllSupportList() {
        StringBuilder sb = new StringBuilder();
        for (Region r : SUPPORT_REGION_LIST) {
            // Each code gets a trailing comma, so the single INDIA entry produces "IN,".
            sb.append(r.getCode()).append(",");
        }
        return sb.toString();
    }

    public static String getRealRegion() {
        return UNKNOWN;
    }

    public static boolean isInEURegion() {
        String region = getRealRegion();
        return EU.contains(region);
    }

    public static boolean isOnlineSwitchOpen() {
        OnlineSwitcher onlineSwitcher = getOnlineSwitcher();
        if (onlineSwitcher != null) {
            return onlineSwitcher.isOnlineSwitchOpen();
        }
        // With no switcher registered, the switch counts as open.
        return true;
    }

    public interface OnlineSwitcher {
        public boolean isOnlineSwitchOpen();
    }

    public synchronized static void setOnlineSwitcher(OnlineSwitcher onlineSwitcher) {
        sOnlineSwitcher = onlineSwitcher;
    }

    public synchronized static OnlineSwitcher getOnlineSwitcher() {
        return sOnlineSwitcher;
    }

    private static boolean isInBlackList(String region) {
        if (TextUtils.isEmpty(region)) {
            return false;
        }

        String blackList = RemoteConfigHelper.getString(RemoteConfigHelper.KEY_ONLINE_SERVICE_BLACK_LIST);
        if (TextUtils.isEmpty(blackList)) {
            return false;
        }

        // Entries are matched exactly, with no trimming or case folding, so a blacklist of "RU,IN"
        // matches "IN" but "RU, IN" does not. A list made only of commas, such as ",", splits into
        // an empty array and matches nothing.
        String[] split = blackList.split(",");
        if (split == null || split.length == 0) {
            return false;
        }

        for (String str : split) {
            if (str.equals(region)) {
                return true;
            }
        }

        return false;
    }


    private static enum SupportRst {
        NONE,
        SUPPORT,
        NOT_SUPPORT
    }

    public static enum Region {
        NONE(UNKNOWN),
        INDIA("IN"), // 印度
        RUSSIA("RU"); // 俄罗斯

        private final String mRegionCode;

        private Region(String code) {
            mRegionCode = code;
        }

        private String getCode() {
            return mRegionCode;
        }

        public boolean isSame(String region) {
            // Uses a case-sensitive comparison, and a null region gives false.
            return mRegionCode.equals(region);
        }

    }
}
