/*
 * Shows one song group in a list of search results. On bind it hides an empty subtitle, subscribes
 * the row to the "click" topic with the item's subscription, and loads the group's large picture
 * into mImage. If the picture URL is empty, the default icon is shown directly. The same icon
 * serves as the placeholder and error image while loading.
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
import com.xiaomi.music.online.model.SongGroup;

public class SearchSongGroupListItem extends BaseLinearLayoutCard {
    @BindView(R.id.image)
    protected NetworkSwitchImage mImage;
    private int mDefaultImageId = R.drawable.search_result_playlist_item_default_icon;

    public SearchSongGroupListItem(Context context) {
        this(context, null);
    }

    public SearchSongGroupListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchSongGroupListItem(Context context, AttributeSet attrs, int defStyle) {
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
        // With no data, or with data that converts to no song group, the image is left as it was,
        // so a reused row can keep its earlier picture.
        if (getDisplayItem().data == null) {
            return;
        }
        SongGroup songGroup = getDisplayItem().data.toSongGroup();
        if (mImage == null || songGroup == null) {
            return;
        }
        String url = songGroup.pic_large_url;
        if (!TextUtils.isEmpty(url)) {
            mImage.setUrl(url, getDisplayContext().getImageLoader(), mDefaultImageId, mDefaultImageId);
        } else {
            mImage.switchNextDrawable(getResources().getDrawable(mDefaultImageId), false);
        }
    }
}
