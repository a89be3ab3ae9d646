/*
 * Wraps an ad layout supplied by the caller in a UnifiedNativeAdView so a Google Mobile Ads native
 * ad can bind its assets. ViewHolder carries the root layout and its optional asset views.
 * getAdmobView registers each non-null asset view with the wrapper, attaches the ad object taken
 * from the INativeAd, then adds the layout as the wrapper's child. The caller gets null when any
 * input is missing or the holder has no root view.
 */
package com.miui.player.recommend;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;

public class AdmobRenderUtils {
    public static class ViewHolder {
        private View mAdView;
        private TextView mTitle;
        private TextView mCallToAction;
        private TextView mBody;
        private ImageView mIcon;
        private MediaView mImage;

        public ViewHolder(View adView, TextView title, TextView callToAction,
                          TextView body, ImageView icon, View image) {
            mAdView = adView;
            mTitle = title;
            mCallToAction = callToAction;
            mBody = body;
            mIcon = icon;
            // The image argument must be a MediaView; any other View type fails this cast.
            mImage = (MediaView) image;
        }

        /**
         * Only the root view is required, and each asset view may be null.
         */
        public boolean isValid() {
            return mAdView != null;
        }
    }

    public static View getAdmobView(final Context context, final INativeAd iNativeAd, final ViewHolder viewHolder) {
        if (context == null || iNativeAd == null || viewHolder == null || !viewHolder.isValid()) {
            return null;
        }

        // This expects getAdObject to return a UnifiedNativeAd; any other ad object fails this
        // cast.
        UnifiedNativeAd unifiedNativeAd = (UnifiedNativeAd) iNativeAd.getAdObject();
        UnifiedNativeAdView adView = new UnifiedNativeAdView(context);

        // The asset views are registered before setNativeAd below, so the ad binds to views the
        // wrapper already knows.
        if (viewHolder.mTitle != null) {
            adView.setHeadlineView(viewHolder.mTitle);
        }
        if (viewHolder.mCallToAction != null) {
            adView.setCallToActionView(viewHolder.mCallToAction);
        }
        if (viewHolder.mBody != null) {
            adView.setBodyView(viewHolder.mBody);
        }
        if (viewHolder.mIcon != null) {
            adView.setIconView(viewHolder.mIcon);
        }
        if (viewHolder.mImage != null) {
            adView.setMediaView(viewHolder.mImage);
        }

        adView.setNativeAd(unifiedNativeAd);
        // The asset views stay inside the caller's layout, which becomes the wrapper's only child.
        adView.addView(viewHolder.mAdView);

        return adView;
    }
}
