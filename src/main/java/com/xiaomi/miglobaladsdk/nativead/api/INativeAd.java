/*
 * Contract that every native ad object meets: getters for display fields, the ad type name and the
 * underlying ad object, binding to one view or to a view plus a list of views, unbinding, and an
 * expiry check. Nested single-method listeners report impression, click, and rewarded-ad reward,
 * completion and dismissal, each passing the ad involved.
 */
package com.xiaomi.miglobaladsdk.nativead.api;

import android.view.View;

import java.util.List;

public interface INativeAd {

    String getAdTypeName();

    String getAdTitle();

    String getAdCoverImageUrl();

    String getAdIconUrl();

    String getAdSocialContext();

    String getAdCallToAction();

    String getAdBody();

    double getAdStarRating();

    Object getAdObject();

    boolean isTestAd();

    boolean registerViewForInteraction(View view);

    boolean registerViewForInteraction(View view, List<View> views);

    void unregisterView();

    boolean hasExpired();

    /**
     * 广告展示监听器
     */
    interface ImpressionListener {
        public void onLoggingImpression(INativeAd ad);
    }
    /**
     * 广告点击监听器
     */
    interface IAdOnClickListener {
        void onAdClick(INativeAd ad);
    }
    /**
     * 广告激励广告奖励事件监听器
     */
    interface IOnAdRewardedListener {
        void onAdRewarded(INativeAd ad);
    }
    /**
     * 广告激励广告完成事件监听器
     */
    interface IOnAdCompletedListener {
        void onAdCompleted(INativeAd ad);
    }
    /**
     * 广告激励广告关闭事件监听器
     */
    interface IOnAdDismissedListener {
        void onAdDismissed(INativeAd ad);
    }
}
