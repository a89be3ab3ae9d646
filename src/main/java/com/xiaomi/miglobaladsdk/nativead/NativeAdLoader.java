package com.xiaomi.miglobaladsdk.nativead;

import android.content.Context;

import com.xiaomi.miglobaladsdk.config.AdConfig;
import com.xiaomi.miglobaladsdk.config.ConfigManager;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.miglobaladsdk.nativead.api.LoadConfigBean;
import com.xiaomi.miglobaladsdk.nativead.api.NativeAdManager;
import com.xiaomi.miglobaladsdk.nativeloader.AdLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads native ads for one ad position: its DSP configs come from ConfigManager (highest priority
 * first), every DSP loader is started, and when the last one has finished the listener hears
 * whether any of them holds an ad. Runs on the main thread.
 */
public class NativeAdLoader {
    /**
     * The position has no config, or no DSP loader could be made for it.
     */
    private static final int ERROR_NO_CONFIG = 10001;
    /**
     * Every DSP finished without an ad.
     */
    private static final int ERROR_NO_FILL = 10002;

    protected NativeAdLoaderMap loaderMap = new NativeAdLoaderMap();
    private final Context context;
    private final String placementId;
    private LoadConfigBean loadConfig;
    private NativeAdManager.NativeAdManagerListener listener;
    private List<AdConfig> adConfigs = Collections.emptyList();

    public NativeAdLoader(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setLoadConfig(LoadConfigBean loadConfig) {
        this.loadConfig = loadConfig;
    }

    public void setNativeAdManagerListener(NativeAdManager.NativeAdManagerListener listener) {
        this.listener = listener;
    }

    public void loadAd(boolean ignoreCache) {
        load(ignoreCache);
    }

    /**
     * recreate drops the DSP loaders, and the ads they hold, before loading.
     */
    public void load(boolean recreate) {
        if (recreate) {
            loaderMap = new NativeAdLoaderMap();
        }
        ConfigManager.getInstance().requestAdPosition(placementId, new ConfigManager.AdPositionCallback() {
            @Override
            public void onAdPositionsLoaded(String adPosition, List<AdConfig> configs) {
                startLoaders(configs);
            }
        });
    }

    private void startLoaders(List<AdConfig> configs) {
        List<AdLoader> loaders = new ArrayList<>();
        if (configs != null) {
            adConfigs = configs;
            loaderMap.updateConfigs(context, configs);
            for (AdConfig config : configs) {
                AdLoader loader = loaderMap.getLoader(config.label);
                if (loader != null && !loaders.contains(loader)) {
                    loaders.add(loader);
                }
            }
        }
        if (loaders.isEmpty()) {
            if (listener != null) {
                listener.adFailedToLoad(ERROR_NO_CONFIG);
            }
            return;
        }
        final int[] pending = {loaders.size()};
        for (AdLoader loader : loaders) {
            loader.load(placementId, loadConfig, new AdLoader.OnLoadFinishedListener() {
                @Override
                public void onLoadFinished(String adTypeName) {
                    pending[0]--;
                    onLoaderFinished(adTypeName, pending[0] == 0);
                }
            });
        }
    }

    /**
     * Called as each DSP loader finishes; isOver marks the last one of the load.
     */
    public void onLoaderFinished(String adTypeName, boolean isOver) {
        if (!isOver || listener == null) {
            return;
        }
        if (getAd() != null) {
            listener.adLoaded();
        } else {
            listener.adFailedToLoad(ERROR_NO_FILL);
        }
    }

    /**
     * The ad of the highest-priority DSP that holds an unexpired one, or null.
     */
    public INativeAd getAd() {
        for (AdConfig config : adConfigs) {
            AdLoader loader = loaderMap.getLoader(config.label);
            INativeAd ad = loader != null ? loader.getNativeAd() : null;
            if (ad != null) {
                return ad;
            }
        }
        return null;
    }

    /**
     * The DSP's place in priority order, 0 being the highest; Integer.MAX_VALUE for a label not
     * in the config.
     */
    public int getAdTypeIndex(String adTypeName) {
        for (int i = 0; i < adConfigs.size(); i++) {
            if (adConfigs.get(i).label.equals(adTypeName)) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }
}
