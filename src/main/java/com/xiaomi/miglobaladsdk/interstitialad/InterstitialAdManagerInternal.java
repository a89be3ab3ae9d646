/*
 * Loads ads through the inherited native loader and keeps the one from the best-ranked ad type
 * that has finished so far. load resets the rank threshold and both lists before starting.
 * onLoaderFinished compares each finished loader against that threshold. show presents the kept ad
 * and stops any later replacement. hasValidAd reports whether the kept ad can still be shown.
 */
package com.xiaomi.miglobaladsdk.interstitialad;

import com.miui.zeus.logger.MLog;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.miglobaladsdk.nativead.NativeAdLoader;
import com.xiaomi.miglobaladsdk.nativeloader.NativeAdSource;

import java.util.ArrayList;
import java.util.List;

class InterstitialAdManagerInternal extends NativeAdLoader {
    private INativeAd cachedAd;
    private int cachedIndex;
    private List<INativeAd> loadedAds = new ArrayList<>();
    private List<String> skippedAdTypes = new ArrayList<>();

    @Override // com.xiaomi.miglobaladsdk.nativead.NativeAdLoader
    public void load(boolean recreate) {
        // MAX_VALUE lets the first finished loader with any index take the slot.
        this.cachedIndex = Integer.MAX_VALUE;
        this.loadedAds.clear();
        this.skippedAdTypes.clear();
        super.load(recreate);
    }

    void show() {
        // With the threshold at -1, no later loader with a non-negative index can replace the ad
        // being shown.
        this.cachedIndex = -1;
        if (this.cachedAd == null) {
            return;
        }
        this.cachedAd.registerViewForInteraction(null);
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.NativeAdLoader
    public void onLoaderFinished(String adTypeName, boolean isOver) {
        // Example: threshold 3 and a loader at index 1 gives a kept ad and a threshold of 1; a
        // later loader at index 2 is then skipped.
        int index = getAdTypeIndex(adTypeName);
        MLog.i("InterstitialAdManagerInternal", "adTypeName: " + adTypeName + " index: " + index + " mCachedIndex: " + this.cachedIndex);
        // keep only the ad with the best (lowest) priority index
        if (index < this.cachedIndex) {
            NativeAdSource source = loaderMap.getLoader(adTypeName);
            if (source != null) {
                INativeAd ad = source.getNativeAd();
                // When the source has no ad the threshold is unchanged, so a worse-ranked loader
                // can still fill the slot.
                if (ad != null) {
                    this.cachedAd = ad;
                    this.loadedAds.add(ad);
                    this.cachedIndex = index;
                }
            }
        } else {
            // A loader ranked no better than the current ad is listed as skipped, and the
            // superclass is still told it finished.
            this.skippedAdTypes.add(adTypeName);
        }
        super.onLoaderFinished(adTypeName, isOver);
    }

    boolean hasValidAd() {
        return this.cachedAd != null && !this.cachedAd.hasExpired();
    }

    protected InterstitialAdManagerInternal() {
        super(null, null);
    }
}
