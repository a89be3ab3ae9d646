package com.xiaomi.miglobaladsdk.nativeloader;

import com.xiaomi.miglobaladsdk.nativead.api.LoadConfigBean;

/**
 * One DSP's loader, kept per config label in NativeAdLoaderMap.
 */
public abstract class AdLoader implements NativeAdSource {

    public interface OnLoadFinishedListener {
        /**
         * Called once per load on the main thread, with the loader's config label.
         */
        void onLoadFinished(String adTypeName);
    }

    public abstract void load(String positionId, LoadConfigBean loadConfig, OnLoadFinishedListener listener);
}
