package com.xiaomi.miglobaladsdk.nativead.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

/**
 * Base of the per-network adapters registered with MiAdManager.addAdapterClass. An adapter loads
 * one ad per loadNativeAd call and reports it, or the failure, to the listener its loader set.
 */
public abstract class NativeAdAdapter {

    public interface NativeAdLoadListener {
        void onNativeAdLoaded(BaseNativeAd ad);

        void onNativeAdFailed(String errorCode, String errorMessage);
    }

    private NativeAdLoadListener mLoadListener;

    public void setNativeAdLoadListener(NativeAdLoadListener listener) {
        mLoadListener = listener;
    }

    public abstract void loadNativeAd(Context context, Map<String, Object> extras);

    public abstract String getAdKeyType();

    public abstract String getReportPkgName(String posId);

    public abstract int getReportRes(String posId);

    public abstract long getDefaultCacheTime();

    /**
     * The extras must name the network's placement.
     */
    protected boolean extrasAreValid(Map<String, Object> extras) {
        return extras != null && extras.get(BaseNativeAd.KEY_PLACEMENT_ID) instanceof String
                && !TextUtils.isEmpty((String) extras.get(BaseNativeAd.KEY_PLACEMENT_ID));
    }

    protected void notifyNativeAdLoaded(BaseNativeAd ad) {
        if (mLoadListener != null) {
            mLoadListener.onNativeAdLoaded(ad);
        }
    }

    protected void notifyNativeAdFailed(String errorCode) {
        notifyNativeAdFailed(errorCode, null);
    }

    protected void notifyNativeAdFailed(String errorCode, String errorMessage) {
        if (mLoadListener != null) {
            mLoadListener.onNativeAdFailed(errorCode, errorMessage);
        }
    }
}
