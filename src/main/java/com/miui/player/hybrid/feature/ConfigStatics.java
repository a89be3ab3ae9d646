/*
 * Answers a single configuration query from JS. The parsed type code selects one branch of a
 * switch that reads region, network, scale-mode, display, resource, package, locale or
 * Utils.getGaid state. Most branches turn the value into a string with String.valueOf before
 * success() wraps it. Screen size comes back as a ScreenSize object and the API level as an
 * Integer. Any path that leaves the value null ends in error 10002 "invalid type": an unlisted
 * code, code 12, a missing package or a null version name.
 */
package com.miui.player.hybrid.feature;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.miui.player.R;
import com.miui.player.content.HybridUriAdapter;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.hybrid.Response;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MiuiConfiguration;
import com.xiaomi.music.util.RegionUtil;
import com.xiaomi.music.util.Utils;

import java.util.Locale;

/**
 * Returns the configuration value selected by the requested type, or an error for unknown types.
 */
@JsFeature(APILevel = 1, mode = 1)
public final class ConfigStatics extends AbsHybridFeature {
    /**
     * Returned to JS for type 13 and used as the APILevel of the later constants, so changing it
     * moves both.
     */
    public static final int API_LEVEL = 2;

    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_SUPPORTED_ONLINE = 1;
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_NETWORK_ALLOW = 2;
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_NETWORK_ACTIVE = 3;
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_METERED_NETWORK_ACTIVE = 4;
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_FONT_SIZE_TYPE = 5;
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_SCREEN_SIZE = 6;
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_100_DP_TO_PIX = 7;
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_BOTTOM_BAR_HEIGHT = 8;
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_APK_VERSION_NAME = 9;
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_APK_VERSION_CODE = 10;
    /**
     * Constants from here on are tagged with API_LEVEL instead of 1.
     */
    @JsFeatureField(APILevel = API_LEVEL, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_NEED_BASE64 = 11;
    /**
     * Its case only breaks with the value still null, so a request for 12 gets the error response.
     */
    @JsFeatureField(APILevel = API_LEVEL, type = JsFeatureField.Type.CONSTANTS)
    @Deprecated
    private final static int TYPE_USE_PREVIEW = 12;
    @JsFeatureField(APILevel = API_LEVEL, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_APK_API_LEVEL = 13;
    /**
     * No case in the switch matches 14, so that code falls through to the error response.
     */
    @JsFeatureField(APILevel = API_LEVEL, type = JsFeatureField.Type.CONSTANTS)
    @Deprecated
    private final static int TYPE_DUOKAN_HOST_URL = 14;
    @JsFeatureField(APILevel = API_LEVEL, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_GAID = 15;
    /**
     * Declared ahead of 16 to 18, which does not matter because the switch matches by value. No
     * case handles 19, so it gets the error response.
     */
    @JsFeatureField(APILevel = API_LEVEL, type = JsFeatureField.Type.CONSTANTS)
    @Deprecated
    public final static int TYPE_UI_VERSION = 19;
    @JsFeatureField(APILevel = API_LEVEL, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_FONT_FAMILAY = 16;
    @JsFeatureField(APILevel = API_LEVEL, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_SYSTEM_LANGUAGE = 17;
    @JsFeatureField(APILevel = API_LEVEL, type = JsFeatureField.Type.CONSTANTS)
    public final static int TYPE_SYSTEM_COUNTRY = 18;

    @JsFeatureType
    public static final class ScreenSize {
        public int width;
        public int height;
    }

    @JsFeatureType
    static final class JsArgs {
        /**
         * If the JSON omits type it stays 0, which matches no case and yields the error response.
         */
        public int type;
    }

    @Override
    protected Response invokeSync(final Request request) {
        JsArgs args = JSON.parseObject(request.getRawParams(), JsArgs.class);
        Object object = null;
        final Activity activity = request.getNativeInterface().getActivity();
        switch (args.type) {
            // Booleans and ints become strings, e.g. true becomes "true", so JS receives text, not
            // JSON booleans or numbers.
            case TYPE_SUPPORTED_ONLINE:
                object = String.valueOf(RegionUtil.isFeatureEnable());
                break;
            case TYPE_NETWORK_ALLOW:
                object = String.valueOf(NetworkUtil.isNetworkAllow());
                break;
            case TYPE_NETWORK_ACTIVE:
                object = String.valueOf(NetworkUtil.isActive(activity));
                break;
            case TYPE_METERED_NETWORK_ACTIVE:
                object = String.valueOf(NetworkUtil.isActiveNetworkMetered(activity));
                break;
            case TYPE_FONT_SIZE_TYPE:
                object = String.valueOf(MiuiConfiguration.getScaleMode());
                break;
            case TYPE_NEED_BASE64:
                object = String.valueOf(HybridUriAdapter.NEED_URL_BASE64);
                break;
            case TYPE_USE_PREVIEW:
                break;
            case TYPE_SCREEN_SIZE:
                // Resources.getSystem() gives system-wide display metrics rather than the
                // activity's own resources.
                DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
                ScreenSize screenSize = new ScreenSize();
                screenSize.width = displayMetrics.widthPixels;
                screenSize.height = displayMetrics.heightPixels;
                object = screenSize;
                break;
            case TYPE_100_DP_TO_PIX:
                // getDimensionPixelSize converts the dimension to whole pixels for this device.
                // The result is sent as a decimal string, e.g. 300 becomes "300".
                object = String.valueOf(activity.getResources().getDimensionPixelSize(R.dimen.one_hundred_dp));
                break;
            case TYPE_BOTTOM_BAR_HEIGHT:
                object = String.valueOf(activity.getResources().getDimensionPixelSize(R.dimen.nowplaying_bar_height));
                break;
            case TYPE_APK_VERSION_NAME:
                try {
                    // A null versionName leaves object null, and so does a NameNotFoundException;
                    // either way the error response is returned.
                    object = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ignore) {
                }
                break;
            case TYPE_APK_VERSION_CODE:
                try {
                    // The int version code is sent as a string, e.g. 42 becomes "42"; on
                    // NameNotFoundException object stays null and the error is returned.
                    object = String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException ignore) {
                }
                break;
            case TYPE_APK_API_LEVEL:
                // Autoboxed to an Integer, so this is one of the few branches whose value is not a
                // string.
                object = API_LEVEL;
                break;
            case TYPE_GAID:
                object = Utils.getGaid(activity);
                // A null or empty result is replaced by "0", so this type always produces a
                // success response.
                if (TextUtils.isEmpty((String) object)) {
                    object = "0";
                }
                break;
            case TYPE_FONT_FAMILAY:
                object = activity.getString(R.string.font_family);
                break;
            case TYPE_SYSTEM_LANGUAGE:
                // Both read the JVM default locale, e.g. "en" and "US". An empty country string is
                // not null and still counts as success.
                object = Locale.getDefault().getLanguage();
                break;
            case TYPE_SYSTEM_COUNTRY:
                object = Locale.getDefault().getCountry();
                break;
        }
        // Only null means failure; empty strings from any branch are returned as successful
        // values.
        if (object != null) {
            return success(object);
        }
        return response(10002, "invalid type");
    }
}
