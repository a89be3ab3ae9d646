/*
 * Relays load, failure and click events from the native ad manager listener to an interstitial
 * callback, and passes show and readiness checks to an internal loader. Each method does nothing,
 * or reports not ready, while its target field is null, so calls made before the callback or
 * loader is set are dropped instead of failing.
 */
package com.xiaomi.miglobaladsdk.interstitialad;

import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.miglobaladsdk.nativead.api.NativeAdManager;

public class InterstitialAdManager implements NativeAdManager.NativeAdManagerListener {
    private InterstitialAdCallback mInterstitialAdCallback;
    private InterstitialAdManagerInternal mInterstitialAdManagerInternal;

    public void showAd() {
        if (mInterstitialAdManagerInternal == null) {
            return;
        }
        mInterstitialAdManagerInternal.show();
    }

    /**
     * Ready only when a loader exists and it holds an ad that has not expired.
     */
    public boolean isReady() {
        return mInterstitialAdManagerInternal != null && mInterstitialAdManagerInternal.hasValidAd();
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.NativeAdManager.NativeAdManagerListener
    public void adLoaded() {
        if (mInterstitialAdCallback != null) {
            mInterstitialAdCallback.onAdLoaded();
        }
    }

    /**
     * Impressions are not passed on, because the callback has no method for them.
     */
    @Override // com.xiaomi.miglobaladsdk.nativead.api.NativeAdManager.NativeAdManagerListener
    public void adImpression(INativeAd iNativeAd) {
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.NativeAdManager.NativeAdManagerListener
    public void adFailedToLoad(int errCode) {
        if (mInterstitialAdCallback != null) {
            mInterstitialAdCallback.onAdLoadedFailed(errCode);
        }
    }

    @Override // com.xiaomi.miglobaladsdk.nativead.api.NativeAdManager.NativeAdManagerListener
    public void adClicked(INativeAd iNativeAd) {
        if (mInterstitialAdCallback != null) {
            mInterstitialAdCallback.onAdClicked();
        }
    }
}
