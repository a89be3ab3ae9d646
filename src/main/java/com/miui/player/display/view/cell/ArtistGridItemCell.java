/*
 * Shows an artist as a grid cell built on ImageItemCell, choosing the image URL by the item's
 * image strategy. Bind adds click registration and hides the subtitle when the item's subtitle is
 * empty.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.miui.player.display.model.DisplayItem;
import com.miui.player.util.UIConfig;
import com.miui.player.util.volley.LocalResourceHandler;
import com.xiaomi.music.online.model.Artist;
import com.xiaomi.music.online.model.ResourceSearchInfo;

public class ArtistGridItemCell extends ImageItemCell {


    public ArtistGridItemCell(Context context) {
        this(context, null);
    }

    public ArtistGridItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArtistGridItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle params) {
        super.onBindItem(item, position, params);
        getDisplayContext().getEventBus().register("click", this, item.subscription);
        if (mSubTitle != null) {
            mSubTitle.setVisibility(TextUtils.isEmpty(item.subtitle) ? GONE : VISIBLE);
        }
    }

    @Override
    protected String getImageUrl(DisplayItem displayItem) {
        // Strategy 1 resolves the avatar from the artist data and strategy 0 uses the item's URL
        // as given. A missing img or any other strategy returns null.
        if (displayItem.img != null) {
            if (displayItem.img.strategy ==1) {
                return getLocalImageUrl(displayItem);
            } else if (displayItem.img.strategy ==0) {
                return displayItem.img.url;
            }
        }
        return null;
    }

    private String getLocalImageUrl(DisplayItem displayItem) {
        // Expects the item's data to convert to an Artist. A stored big avatar is used first;
        // otherwise an artist with an id is looked up by avatar search at grid item size, and with
        // no id the empty avatar_big comes back.
        Artist artist = displayItem.data.toArtist();
        String imageUrl = artist.avatar_big;
        if (!TextUtils.isEmpty(imageUrl))
            return imageUrl;

        if (!TextUtils.isEmpty(artist.id)) {
            ResourceSearchInfo searchInfo = ResourceSearchInfo.createAvatarSearch(artist);
            imageUrl = LocalResourceHandler.get().getUrl(searchInfo, UIConfig.get().getGridItemWidth(),
                    UIConfig.get().getGridItemHeight(), false);
        }
        return imageUrl;
    }

}
