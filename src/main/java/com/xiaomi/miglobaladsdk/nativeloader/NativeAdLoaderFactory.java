/*
 * Builds native ad loaders from an AdConfig through a registry that maps type names to adapter
 * class names. The label's text before the first underscore, lower-cased, selects the registered
 * class, which is instantiated through its public no-argument constructor and wrapped in a
 * NativeAdLoader with the config's title, url, label and timeout. Adapters must be registered
 * before creation, and every failure path returns null.
 */
package com.xiaomi.miglobaladsdk.nativeloader;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.logger.MLog;
import com.xiaomi.miglobaladsdk.config.AdConfig;
import com.xiaomi.miglobaladsdk.nativead.api.NativeAdAdapter;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NativeAdLoaderFactory {

    /**
     * Lookups use the lower-cased label prefix, so only keys registered in lower case can match.
     */
    private final Map<String, String> adapters = new HashMap<String, String>();
    private static NativeAdLoaderFactory instance;

    private NativeAdLoaderFactory() {}

    public static NativeAdLoaderFactory getInstance() {
        if (instance == null) {
            synchronized (NativeAdLoaderFactory.class) {
                if (instance ==  null) {
                    instance = new NativeAdLoaderFactory();
                }
            }
        }
        return instance;
    }

    /**
     * The first registration for a name wins; a duplicate returns false and leaves the mapping
     * unchanged.
     */
    public boolean registerAdapter(String typeName, String fullClassName) {
        if (adapters.containsKey(typeName)) {
            return false;
        }
        adapters.put(typeName, fullClassName);
        return true;
    }

    public Object createNativeAd(Context context, AdConfig adConfig) {

        if (adConfig == null || TextUtils.isEmpty(adConfig.label)) {
            return null;
        }

        try {
            // Label "Facebook_banner" gives type "facebook". A label made only of underscores,
            // such as "__", splits into an empty array because trailing empty strings are dropped.
            String[] typeWithSubtype = adConfig.label.split("_");
            if (typeWithSubtype.length == 0) {
                MLog.i("NativeAdLoaderFactory", "config type: " + adConfig.label + " ,has error");
                return null;
            }
            String nativeType = typeWithSubtype[0].toLowerCase(Locale.ROOT);

            // String.valueOf turns a null title into the text "null".
            String senseId = String.valueOf(adConfig.title);
            String spaceId = adConfig.url;
            String config = adConfig.label;
            int timeout = adConfig.timeout;
            boolean isClosed = adConfig.enabled;
            // When the enabled flag is true, the method logs it as closed and returns null before
            // any adapter is created.
            if (isClosed) {
                MLog.e("NativeAdLoaderFactory", "cloud server isClosed = " + isClosed);
                return null;
            }
            Object nativeAdapter;
            if (adapters.containsKey(nativeType)) {
                MLog.i("NativeAdLoaderFactory", "create NativeAdapter: " + config + " [ adapterName: " + nativeType + "]");
                nativeAdapter = instantiateAdapter(adapters.get(nativeType));
            } else {
                nativeAdapter = null;
                MLog.w("NativeAdLoaderFactory", "unmatched native ad type: " + config);
            }

            // The cast throws ClassCastException if the class is not a NativeAdAdapter; the catch
            // below logs it and null is returned.
            return nativeAdapter != null ? (new NativeAdLoader(context, senseId, config, spaceId, timeout, (NativeAdAdapter)nativeAdapter)) : null;
        } catch (Exception e) {
            MLog.w("NativeAdLoaderFactory", e.toString());
        }

        return null;
    }

    /**
     * Reflection failures, such as a missing class or no public no-argument constructor, are
     * logged and yield null.
     */
    private static Object instantiateAdapter(String className) {
        Object obj = null;
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> constructor = clazz.getConstructor(new Class[0]);
            obj = constructor.newInstance(new Object[0]);
        } catch (Exception e) {
            MLog.w("NativeAdLoaderFactory", e.toString());
        }
        return obj;
    }
}
