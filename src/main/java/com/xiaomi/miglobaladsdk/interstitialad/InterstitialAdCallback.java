/*
 * Receives interstitial load success, load failure with an error code, and clicks.
 */
package com.xiaomi.miglobaladsdk.interstitialad;

public interface InterstitialAdCallback {
    void onAdLoaded();

    void onAdLoadedFailed(int errorCode);

    void onAdClicked();
}
