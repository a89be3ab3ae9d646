/*
 * Loads native ads through the Facebook Audience Network SDK for the ad framework's
 * NativeAdAdapter contract. loadNativeAd stores the context, extras, placement id and banner flag
 * in adapter fields, checks the extras, then posts a FacebookNativeAd load to an IO thread. The
 * inner ad reads those outer fields to create either a NativeBannerAd or a NativeAd, listens to
 * its SDK callbacks, and forwards loaded, error, click and impression events to the outer adapter.
 * Because these fields belong to the adapter, a later loadNativeAd call overwrites them for any
 * posted load that has not yet run.
 */
package com.miui.player.recommend.adapters;

import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.miui.player.util.recommend.BackgroundThread;
import com.xiaomi.miglobaladsdk.nativead.api.BaseNativeAd;
import com.xiaomi.miglobaladsdk.nativead.api.LoadConfigBean;
import com.xiaomi.miglobaladsdk.nativead.api.NativeAdAdapter;
import com.xiaomi.music.util.MusicLog;

import java.util.List;
import java.util.Map;

public class FacebookNativeAdapter extends NativeAdAdapter {

    private static final String TAG = "FacebookNativeAdapter";

    private String mPlacementId;
    private Context mContext;
    private Map<String, Object> mExtras;
    /**
     * Changed only when extras carry a non-null LoadConfigBean; otherwise it keeps its earlier
     * value, false at first.
     */
    private boolean mIsNativeBannerAd;

    @Override
    public void loadNativeAd(final Context context, final Map<String, Object> extras) {
        MusicLog.i(TAG, "native ad FacebookNativeAd loadNativeAd");


        mContext = context;
        mExtras = extras;
        // The banner flag is read before validation, so it is stored even when the extras are
        // rejected.
        if (mExtras.containsKey("load_config_adapter")) {
            LoadConfigBean configBean = (LoadConfigBean) mExtras.get("load_config_adapter");
            if (configBean != null) {
                mIsNativeBannerAd = configBean.isNativeBannerAd;
            }
        }

        if (!extrasAreValid(extras)) {
            // Invalid extras fail at once with code 10009 and post no work.
            notifyNativeAdFailed(String.valueOf(10009));
            return;
        }

        mPlacementId = (String) mExtras.get("placementid");

        BackgroundThread.postOnIOThread(new Runnable() {
            @Override
            public void run() {
                // Any exception while creating or starting the load is reported as one generic
                // failure string instead of escaping on the background thread.
                try {
                    FacebookNativeAd facebookNativeAd = new FacebookNativeAd();
                    facebookNativeAd.loadAd();
                } catch (Exception e) {
                    notifyNativeAdFailed("facebook load error");
                }
            }
        });
    }

    private class FacebookNativeAd extends BaseNativeAd implements NativeAdListener {

        /**
         * NativeBannerAd or NativeAd by mIsNativeBannerAd; null until loadAd runs.
         */
        private NativeAdBase mNativeAd;

        public FacebookNativeAd() {
        }

        public void loadAd() {
            MusicLog.i(TAG, "Facebook placementId: " + mPlacementId + " ," +
                    "IsNativeBannerAd: " + mIsNativeBannerAd);
            if (mIsNativeBannerAd) {
                mNativeAd = new NativeBannerAd(mContext, mPlacementId);
            } else {
                mNativeAd = new NativeAd(mContext, mPlacementId);
            }
            // The listener is set before loadAd so onAdLoaded and onError reach this object.
            mNativeAd.setAdListener(FacebookNativeAd.this);
            mNativeAd.loadAd();
        }

        @Override
        public boolean registerViewForInteraction(View view) {
            // The one-argument form always throws; callers must pass the clickable views.
            throw new RuntimeException("Facebook nativeAd must use registerViewForInteraction" +
                    "(View view, List<View> clickableViews)");
        }

        @Override
        public boolean registerViewForInteraction(View view, List<View> clickableViews) {

            // Returns false, registering nothing, when the view is null or the list is null or
            // empty.
            if (view == null || clickableViews == null || clickableViews.size() == 0) {
                return false;
            }

            MediaView mediaView = null;
            AdIconView adIconView = null;

            // Pulls the MediaView and AdIconView out of the clickable list; with several of one
            // type the last wins, and any not found is passed as null.
            for (View clickableView : clickableViews) {
                if (clickableView instanceof MediaView) {
                    mediaView = (MediaView) clickableView;
                }

                if (clickableView instanceof AdIconView) {
                    adIconView = (AdIconView) clickableView;
                }
            }

            // A full NativeAd also gets the media view; a banner ad gets only the icon view.
            if (mNativeAd instanceof NativeAd) {
                ((NativeAd) mNativeAd).registerViewForInteraction(view, mediaView,
                        adIconView, clickableViews);
            } else if (mNativeAd instanceof NativeBannerAd) {
                ((NativeBannerAd) mNativeAd).registerViewForInteraction(view, adIconView,
                        clickableViews);
            }

            return true;
        }

        @Override
        public void unregisterView() {
            mNativeAd.unregisterView();
        }

        @Override
        public String getAdTypeName() {
            return "fb";
        }

        @Override
        public Object getAdObject() {
            return mNativeAd;
        }

        @Override
        public void onMediaDownloaded(Ad ad) {
            MusicLog.i(TAG, "Native ad finished downloading all assets.");
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Only the ad this object created counts; any other Ad, or a null mNativeAd, is
            // reported as a failure and loaded is never notified.
            if (mNativeAd != null && mNativeAd == ad) {
                updateData();

            } else {
                FacebookNativeAdapter.this.notifyNativeAdFailed("response is null");
                return;
            }

            FacebookNativeAdapter.this.notifyNativeAdLoaded(this);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            notifyNativeAdImpression(this);
        }

        private void updateData() {
            setTitle(mNativeAd.getAdvertiserName());
            setAdBody(mNativeAd.getAdBodyText());
            setAdCallToAction(mNativeAd.getAdCallToAction());
            setAdSocialContext(mNativeAd.getAdSocialContext());
            // A missing star rating is stored as 0.
            setAdStarRate(mNativeAd.getAdStarRating() != null ? mNativeAd.getAdStarRating()
                    .getValue() : 0);
        }


        @Override
        public void onError(Ad ad, AdError adError) {
            MusicLog.e(TAG, "FACEBOOK: errorcode:" + adError.getErrorMessage());
            FacebookNativeAdapter.this.notifyNativeAdFailed(String.valueOf(adError.getErrorCode()));
        }

        @Override
        public void onAdClicked(Ad ad) {
            notifyNativeAdClick(this);
        }

        @Override
        public String getRawString(int tag) {
            return "";
        }
    }

    @Override
    public String getAdKeyType() {
        return "fb";
    }

    @Override
    public String getReportPkgName(String posId) {
        return "fb";
    }

    @Override
    public int getReportRes(String posId) {
        return 0;
    }

    @Override
    public long getDefaultCacheTime() {
        // 1,800,000 ms is 30 minutes.
        return 1800000L;
    }

}
