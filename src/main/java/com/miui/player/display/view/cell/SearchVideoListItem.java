/*
 * Shows one video in a list of search results. On bind it hides an empty subtitle, subscribes the
 * row to the "click" topic with the item's subscription, and loads the video's large picture into
 * mImage. If the URL is empty, the default cover is shown directly. The same cover serves as the
 * placeholder and error image while loading.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.NetworkSwitchImage;
import com.xiaomi.music.online.model.Video;

public class SearchVideoListItem extends BaseLinearLayoutCard {
    @BindView(R.id.image)
    protected NetworkSwitchImage mImage;
    private int mDefaultImageId = R.drawable.mv_default_cover_light;

    public SearchVideoListItem(Context context) {
        this(context, null);
    }

    public SearchVideoListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchVideoListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle bundle) {
        super.onBindItem(item, position, bundle);

        if (mSubTitle != null) {
            mSubTitle.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
        }
        getDisplayContext().getEventBus().register("click", this, item.subscription);
        setImageUrl();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fills mImage once inflation is done; setImageUrl still checks it for null.
        ViewInjector.bind(this, this);
    }

    private void setImageUrl() {
        // With no data, or with data that converts to no video, the image is left as it was, so a
        // reused row can keep its earlier cover.
        if (getDisplayItem().data == null) {
            return;
        }
        Video video = getDisplayItem().data.toVideo();
        if (mImage == null || video == null) {
            return;
        }
        String url = video.pic_large_url;
        if (!TextUtils.isEmpty(url)) {
            mImage.setUrl(url, getDisplayContext().getImageLoader(), mDefaultImageId, mDefaultImageId);
        } else {
            mImage.switchNextDrawable(getResources().getDrawable(mDefaultImageId), false);
        }
    }
}
