/*
 * Builds and binds native ad views for the ad placements. getWrappedNativeAdView inflates a layout
 * and fills its text and image views from an INativeAd. It then branches on the ad's type name:
 * "fb" ads get an AdChoices brand view and a list of child views for click registration, while
 * "ab" ads are handed to AdmobRenderUtils, which returns a replacement root. Either way, the root
 * is registered with the ad for interaction. setAdImageUrl rebinds the two images on an already
 * built view, and reportPV and the type checks are small helpers gated or keyed the same way.
 */
package com.miui.player.recommend;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAdBase;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.view.IDisplay;
import com.miui.player.view.NetworkSwitchImage;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.miglobaladsdk.report.AdReportHelper;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.ArrayList;
import java.util.List;

public class GlobalAdHelper {
    private static final String TAG = "GlobalAdHelper";

    /**
     * Page views are not reported while the loader reports the EU region; that flag starts out
     * true in GlobalAdLoader.
     */
    public static void reportPV(String posId) {
        if (GlobalAdLoader.getInstance().isInEURegion()) {
            return;
        }
        AdReportHelper.reportPV(posId);
    }

    /**
     * The layout must contain title, ad_btn, summary and brand_container views, because they are
     * dereferenced without null checks; close, icon and image are optional. Returns null only for
     * a null ad; otherwise it returns either the inflated root or the Admob replacement.
     */
    public static View getWrappedNativeAdView(int layoutId, INativeAd nativeAd, View.OnClickListener closeListener,
                                              IDisplay display, ImageBuilder.ImageLoader loader, boolean isShowDesc) {
        if (null == nativeAd) {
            return null;
        }

        final Context mContext = ApplicationHelper.instance().getContext();
        List<View> mRegisterViewList = null;

        // Inflated with no parent, so the caller is responsible for attaching the returned view.
        View rootView = LayoutInflater.from(mContext).inflate(layoutId, null);
        ImageView closeImg = rootView.findViewById(R.id.close);
        TextView titleTv = rootView.findViewById(R.id.title);
        TextView mottoTv = rootView.findViewById(R.id.ad_btn);
        TextView descTv = rootView.findViewById(R.id.summary);

        View adIconView = rootView.findViewById(R.id.icon);
        ViewGroup brandRootView = rootView.findViewById(R.id.brand_container);
        View adImageView = rootView.findViewById(R.id.image);

        if (closeImg != null) {
            closeImg.setOnClickListener(closeListener);
        }

        titleTv.setText(nativeAd.getAdTitle());
        mottoTv.setText(nativeAd.getAdCallToAction());
        if (TextUtils.isEmpty(nativeAd.getAdBody())) {
            descTv.setVisibility(View.GONE);
        } else {
            descTv.setText(nativeAd.getAdBody());
            descTv.setVisibility(View.VISIBLE);
        }

        // The image is registered with the display when there is one, otherwise added straight to
        // the loader; loader must be non-null whenever this branch runs. The same drawable is used
        // for both the default and the error image.
        if (adImageView instanceof NetworkSwitchImage) {
            if (null != display) {
                display.registerImageUser((NetworkSwitchImage) adImageView);
            } else {
                loader.addImage((NetworkSwitchImage) adImageView);
            }
            ((NetworkSwitchImage) adImageView).setUrl(nativeAd.getAdCoverImageUrl(), loader, R.drawable.native_ad_icon_bg, R.drawable.native_ad_icon_bg);
        }

        boolean isAdIconNetworkView = adIconView instanceof NetworkSwitchImage;
        if (isAdIconNetworkView) {
            if (null != display) {
                display.registerImageUser((NetworkSwitchImage) adIconView);
            } else {
                loader.addImage((NetworkSwitchImage) adIconView);
            }
            ((NetworkSwitchImage) adIconView).setUrl(nativeAd.getAdIconUrl(), loader,
                    R.drawable.native_ad_icon_bg, R.drawable.native_ad_icon_bg);
        }

        View brandView = null;//默认无
        // The summary was already filled and made visible above; nulling it here only leaves it
        // out of the click list and the Admob view holder.
        if (!isShowDesc) { //不需要展示广告描述的，统一设置为null，不计算描述位置
            descTv = null;
        }

        // The "fb" check runs first, so a type name containing both substrings takes this path;
        // any other type gets no brand view and registers the whole root.
        if(nativeAd.getAdTypeName().contains("fb")){
            brandView = getBrandView(mContext, nativeAd);//AdChoices 品牌视图
            mRegisterViewList = getRegisterViewList(titleTv, mottoTv, descTv, adIconView, adImageView);

            // A no-op listener still marks the root as clickable without giving it any action of
            // its own.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //空实现
                }
            });
        } else if(nativeAd.getAdTypeName().contains("ab")){
            // The icon is passed only when it is a NetworkSwitchImage. rootView is replaced by the
            // returned view, which is then the one registered and returned.
            AdmobRenderUtils.ViewHolder viewHolder = new AdmobRenderUtils.ViewHolder(rootView, titleTv, mottoTv, descTv, isAdIconNetworkView? (NetworkSwitchImage) adIconView:null, adImageView);
            rootView = AdmobRenderUtils.getAdmobView(mContext, nativeAd, viewHolder);
        }
        
        //底部设置
        if(brandView == null){//设置GONE
            // brand_container is hidden on every path except "fb", since only that path sets
            // brandView.
            brandRootView.setVisibility(View.GONE);
        }else{
            brandRootView.addView(brandView);
            brandRootView.setVisibility(View.VISIBLE);
        }

        //添加点击布局
        if (mRegisterViewList != null && !mRegisterViewList.isEmpty()) {
            nativeAd.registerViewForInteraction(rootView, mRegisterViewList);
        } else {
            nativeAd.registerViewForInteraction(rootView);
        }

        return rootView;
    }

    /**
     * iDisplay must be non-null. Both images load through the display's own image loader, and each
     * is registered with the display right after its URL is set.
     */
    public static void setAdImageUrl(View wrapView, IDisplay iDisplay, INativeAd nativeAd) {
        View adImageView = wrapView.findViewById(R.id.image);
        View adIconView = wrapView.findViewById(R.id.icon);
        if(adImageView instanceof NetworkSwitchImage){
            ((NetworkSwitchImage) adImageView).setUrl(nativeAd.getAdCoverImageUrl(),iDisplay.getDisplayContext().getImageLoader(), R.drawable.native_ad_icon_bg, R.drawable.native_ad_icon_bg);
            iDisplay.registerImageUser((NetworkSwitchImage) adImageView);
        }
        if(adIconView instanceof NetworkSwitchImage){
            ((NetworkSwitchImage) adIconView).setUrl(nativeAd.getAdIconUrl(),iDisplay.getDisplayContext().getImageLoader(),
                    R.drawable.native_ad_icon_bg, R.drawable.native_ad_icon_bg);
            iDisplay.registerImageUser((NetworkSwitchImage) adIconView);
        }
    }

    /**
     * Casts the ad's underlying object to NativeAdBase, so it is only valid for ads whose SDK
     * object is a Facebook native ad; this is why it is called only on the "fb" path.
     */
    private static View getBrandView(Context context, Object object) {
        if (null != object && object instanceof INativeAd) {
            return new AdChoicesView(context, (NativeAdBase) ((INativeAd) object).getAdObject(), true);
        }
        return null;
    }

    /**
     * Returns null only when called with no arguments, and null entries are skipped; for example
     * (title, button, null, icon, null) yields a list of three views.
     */
    private static List<View> getRegisterViewList(View... views) {
        if (views.length == 0) {
            return null;
        }
        List<View> mRegisterViewList = new ArrayList<>();
        for (int i = 0; i < views.length; i++) {
            if (null != views[i]) {
                mRegisterViewList.add(views[i]);
            }
        }
        return mRegisterViewList;
    }

    /**
     * Uses the same substring test as the routing in getWrappedNativeAdView, so the two stay
     * consistent.
     */
    public static boolean isAdmobAd(INativeAd nativeAd){
        return nativeAd.getAdTypeName().contains("ab");
    }
    public static boolean isFacebookAd(INativeAd nativeAd){
        return nativeAd.getAdTypeName().contains("fb");
    }

    /**
     * 判断广告位是banner还是feed流
     */
    public static boolean isNativeBannerAd(String posId) {
        // Only the main page and local song list placements count as native banner; obtain uses
        // this to configure their manager as a banner when it is first created.
        return TextUtils.equals(posId, NativeAdConst.POS_ID_MAIN_PAGE) ||
                TextUtils.equals(posId, NativeAdConst.POS_ID_LOCAL_SONG_LIST);
    }
}
