/*
 * Ad row for the local song list. Construction starts loading a native ad for its place id, and
 * the overrides tell BaseAdListItem how to swap the ad view into this layout, which layout to
 * inflate for a given ad, how tall the row is and which place id it serves.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.R;
import com.miui.player.recommend.GlobalAdHelper;
import com.miui.player.recommend.GlobalAdLoader;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.music.util.MusicLog;

public class LocalAdSongListItem extends BaseAdListItem{

    public LocalAdSongListItem(Context context) {
        this(context, null);
    }

    public LocalAdSongListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalAdSongListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Uses the same place id that getAdPlaceId returns, so the two must change together.
        GlobalAdLoader.getInstance().loadNativeAd("1.310.1.6");
    }


    @Override
    protected void removeAdView() {
        // Clears every child, so the row holds at most the current ad view.
        removeAllViews();
    }

    @Override
    protected void addAdView(View view) {
        addView(view);
    }


    @Override
    protected View getAdView(INativeAd nativeAd) {
        // Ads that GlobalAdHelper.isFacebookAd accepts get their own layout; all others share the
        // default one.
        int id = GlobalAdHelper.isFacebookAd(nativeAd) ?  R.layout.local_song_list_ad_details_fb :
                R.layout.local_song_list_ad_details;
        MusicLog.i("BaseAdListItem", "LocalAdSongListItem getAdView ADTypeName:" + nativeAd.getAdTypeName());
        return GlobalAdHelper.getWrappedNativeAdView(id,
                nativeAd, null, this,
                getDisplayContext().getImageLoader(), false);
    }

    @Override
    protected int getItemHeight() {
        // getDimension returns pixels as a float; the cast truncates the fraction.
        return (int) (getContext().getResources().getDimension(R.dimen.search_instant_item_height));
    }

    @Override
    protected String getAdPlaceId() {
        return "1.310.1.6";
    }
}
