/*
 * Ad list item for the feed flow. It takes its ad place id from the bound item's mAdTagId and
 * places the ad inside the container bound to R.id.root. It chooses the ad layout from the native
 * ad's network and uses a fixed height from resources.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.view.cell.BaseAdListItem;
import com.miui.player.recommend.GlobalAdHelper;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.music.util.MusicLog;

public class FeedFlowAdCard extends BaseAdListItem{


    public FeedFlowAdCard(Context context) {
        this(context, null);
    }

    public FeedFlowAdCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedFlowAdCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Assigned by FeedFlowAdCard_ViewBinding and used for both adding and removing the ad view.
     */
    @BindView(R.id.root)
    ViewGroup mAdContainer;

    @Override
    protected String getAdPlaceId() {
        // Needs a bound item; before bindItem getDisplayItem() is null.
        return getDisplayItem().mAdTagId;
    }

    @Override
    protected void removeAdView() {
        mAdContainer.removeAllViews();
    }

    @Override
    protected void addAdView(View view) {
        mAdContainer.addView(view);
    }

    @Override
    protected View getAdView(INativeAd iNativeAd) {
        // Default layout; the two network checks pick other layouts, and the first check that
        // matches wins.
        int id = R.layout.feed_flow_ad;
        if (GlobalAdHelper.isAdmobAd(iNativeAd)) {
            id = R.layout.feed_flow_ad_abmob;
        } else if (GlobalAdHelper.isFacebookAd(iNativeAd)) {
            id = R.layout.feed_flow_ad_fb;
        }

        MusicLog.i("BaseAdListItem", "FeedFlowAdCard getAdView ADTypeName:" + iNativeAd.getAdTypeName()
                + "; AdPlaceId:" + getAdPlaceId());
        // The wrapped ad view loads its images through the display context's image loader.
        return GlobalAdHelper.getWrappedNativeAdView(id, iNativeAd, null, this,
                getDisplayContext().getImageLoader(), false);
    }

    @Override
    protected int getItemHeight() {
        // getDimension returns pixels as a float; the cast drops the fraction.
        return (int)getContext().getResources().getDimension(R.dimen.feed_flow_ad_height);
    }
}
