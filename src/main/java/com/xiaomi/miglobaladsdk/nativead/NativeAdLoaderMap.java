/*
 * Keeps one ad loader per config label, creating loaders through the loader factory and reusing
 * them while the config list is unchanged. updateConfigs compares the new list with the stored one
 * and drops every cached loader when they differ. It then walks the list so that each label gets a
 * cached or new loader, and it lists as failed each label whose loader is null. getLoader and
 * getFailedKeys read the state left by the last updateConfigs call.
 */
package com.xiaomi.miglobaladsdk.nativead;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.logger.MLog;
import com.xiaomi.miglobaladsdk.config.AdConfig;
import com.xiaomi.miglobaladsdk.nativeloader.AdLoader;
import com.xiaomi.miglobaladsdk.nativeloader.NativeAdLoaderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAdLoaderMap {
    private final Map<String, AdLoader> loaderCache = new HashMap<>();
    private final List<String> failedKeys = new ArrayList<>();
    private List<AdConfig> configBeans = new ArrayList<>();

    /**
     * Lists match only when their sizes are equal and each position has the same label and url,
     * ignoring case. A null entry, or a null label or url in the first list, counts as a
     * difference.
     */
    private boolean configsEqual(List<AdConfig> configs1, List<AdConfig> configs2) {
        if (configs1.size() != configs2.size()) {
            return false;
        }
        for (int i = 0; i < configs2.size(); i++) {
            AdConfig config1 = configs1.get(i);
            AdConfig config2 = configs2.get(i);
            if (config1 == null || config2 == null || config1.label == null || config1.url == null) {
                return false;
            }
            if (!config1.label.equalsIgnoreCase(config2.label) || !config1.url.equalsIgnoreCase(config2.url)) {
                return false;
            }
        }
        return true;
    }

    void updateConfigs(Context context, List<AdConfig> configs) {
        if (!configsEqual(configs, configBeans)) {
            configBeans = configs;
            // Clearing forces new loaders for every label, so no loader built from an old config
            // survives.
            loaderCache.clear();
        }
        // The failed list is rebuilt on every call, even when the configs are unchanged.
        failedKeys.clear();
        for (AdConfig config : configs) {
            AdLoader loader = getOrCreateLoader(context, config);
            // A null config is stored under a null key with a null loader and is reported as
            // failed.
            String label = config != null ? config.label : null;
            loaderCache.put(label, loader);
            if (loader == null) {
                failedKeys.add(label);
            }
        }
        MLog.i("NativeAdLoaderMap", "mConfigBeans size: " + configs.size() + " ,mLoaderCacheMap size: " + loaderCache.size());
    }

    AdLoader getOrCreateLoader(Context context, AdConfig adConfig) {
        // Configs without a label or without priority get no loader and are not cached here.
        if (adConfig == null || TextUtils.isEmpty(adConfig.label) || !adConfig.hasPriority()) {
            return null;
        }
        // containsKey also matches a label stored with a null loader, and that null is returned
        // without calling the factory.
        if (loaderCache.containsKey(adConfig.label)) {
            return loaderCache.get(adConfig.label);
        }
        AdLoader loader = (AdLoader) NativeAdLoaderFactory.getInstance().createNativeAd(context, adConfig);
        if (loader != null) {
            loaderCache.put(adConfig.label, loader);
        }
        return loader;
    }

    public AdLoader getLoader(String label) {
        if (loaderCache.containsKey(label)) {
            return loaderCache.get(label);
        }
        return null;
    }

    List<String> getFailedKeys() {
        return failedKeys;
    }
}
