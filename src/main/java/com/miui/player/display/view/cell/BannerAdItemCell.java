/*
 * Shows one native banner ad inside the container bound from R.id.root. The ad and its inflated
 * view are kept as a (view, ad) pair in the fragment-scoped AdViewModel map, keyed by the display
 * item's mAdTagId, so a rebind reuses the same view instead of inflating it again. On bind the map
 * is checked first, and GlobalAdLoader is asked only when no pair exists. createAdView then reuses
 * or inflates the view and moves it into the container. On recycle only the container is emptied,
 * so the pair stays in the map for the next bind.
 */
package com.miui.player.display.view.cell;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.crashlytics.android.Crashlytics;
import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseFrameLayoutCard;
import com.miui.player.recommend.AdViewModel;
import com.miui.player.recommend.GlobalAdHelper;
import com.miui.player.recommend.GlobalAdLoader;
import com.miui.player.util.ViewInjector;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.music.util.MusicLog;

public class BannerAdItemCell extends BaseFrameLayoutCard {
    @BindView(R.id.root)
    ViewGroup mAdContainer;
    private String TAG = "BannerAdItemCell";

    public BannerAdItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BannerAdItemCell(Context context) {
        this(context, null);
    }

    public BannerAdItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds the mAdContainer field. This has to run after inflation, because the R.id.root
        // child does not exist before then.
        ViewInjector.bind(this, this);
    }

    @Override
    public void onBindItem(DisplayItem item, final int position, Bundle bundle) {
        MusicLog.i(TAG, "BannerCard position:" + position);
        // The map lives in the fragment's ViewModel, so every cell bound from the same fragment
        // shares it, and it outlives any single cell.
        ArrayMap<String, Pair<View, INativeAd>> adMap = ViewModelProviders.of(getDisplayContext().getFragment()).get(AdViewModel.class).getAdMap();
        Pair<View, INativeAd> pair = adMap.get(getAdPlaceId());
        INativeAd iNativeAd;
        // On the first bind for this place id, the loader's ad is cached with a null view so that
        // createAdView knows it must inflate one. If the loader has no ad, nothing is stored and
        // no ad is shown.
        if(pair == null) {
            iNativeAd = GlobalAdLoader.getInstance().getNativeAd(getAdPlaceId());
            if(iNativeAd != null) {
                pair = new Pair<>(null , iNativeAd);
                adMap.put(getAdPlaceId(), pair);
            }
        } else {
            iNativeAd = pair.second;
        }
        if(iNativeAd != null) {
            createAdView(adMap, pair);
        }
    }

    /**
     * This key is used for both the ad map and the loader, and it is read from the display item
     * that is currently bound.
     */
    private String getAdPlaceId() {
        return getDisplayItem().mAdTagId;
    }

    public void createAdView(ArrayMap<String, Pair<View, INativeAd>> adMap, Pair<View, INativeAd> pair) {
        View view = null;
        if(pair == null || pair.second == null) {
            return;
        }
        // A cached view is reused, and only its image is refreshed against this cell.
        if(pair.first != null) {
            view = pair.first;
            GlobalAdHelper.setAdImageUrl(view, this, pair.second);
        } else {
            view = getAdView(pair.second);
            // Replaces the (null, ad) pair with (view, ad) so that later binds take the reuse
            // branch.
            adMap.put( getAdPlaceId(), new Pair<View, INativeAd>(view, pair.second));
        }
        mAdContainer.removeAllViews();
        // A reused view may still be attached to another cell's container. It is logged to
        // Crashlytics and detached, because addView throws for a child that already has a parent.
        if(view.getParent() != null) {
            String errMsg =  AdViewModel.getAdDataInfo(adMap) + " addBannerAdView: " + getClass().getSimpleName() + "; parent:" + view.getParent().getClass().getName();
            Crashlytics.logException(new Throwable(errMsg));
            MusicLog.w(TAG, errMsg);
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mAdContainer.addView(view);
    }

    private View getAdView( INativeAd iNativeAd) {
        int adLayout = R.layout.banner_ad;
        // The ad-network checks in GlobalAdHelper pick the layout, and any other ad falls back to
        // banner_ad.
        if (GlobalAdHelper.isAdmobAd(iNativeAd)) {
            adLayout = R.layout.banner_ad_abmob;
        } else if (GlobalAdHelper.isFacebookAd(iNativeAd)) {
            adLayout = R.layout.banner_ad_fb;
        }
        MusicLog.i(TAG, "getAdView ADTypeName:" + iNativeAd.getAdTypeName() + "; AdPlaceId:" + getAdPlaceId());
        return GlobalAdHelper.getWrappedNativeAdView(adLayout, iNativeAd, null,this, getDisplayContext().getImageLoader(), false);
    }

    public void clearAd() {
        mAdContainer.removeAllViews();
    }

    @Override
    public void onRecycle() {
        // An empty cell at recycle time is unexpected, so it is reported together with the map's
        // pair for this place id before anything is cleared.
        if(getChildCount() == 0) {
            ArrayMap<String, Pair<View, INativeAd>> adMap = ViewModelProviders.of(getDisplayContext().getFragment()).get(AdViewModel.class).getAdMap();
            Pair<View, INativeAd> p = adMap.get(getAdPlaceId());
            String errMsg =   "When onRecycle found: " + this + " blank; adPlaceId:" + getDisplayItem().mAdTagId +  "; pair in ViewModel:" +  p;
            Crashlytics.logException(new Throwable(errMsg));
            MusicLog.w(TAG, errMsg);
        }
        super.onRecycle();
        // Runs after super.onRecycle. It removes only the container's children and leaves the map
        // entry in place.
        clearAd();
    }

}
