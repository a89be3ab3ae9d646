/*
 * Shows an artist as a list cell built on ImageItemCell. It adds click registration, hides the
 * subtitle at bind time when it is empty, and overrides how the image URL is picked.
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

/**
 * This cell shows the artist's avatar. Unless the image strategy is 0, the avatar
 * is taken from the artist data or looked up by an avatar search.
 */
public final class ArtistListItemCell extends ImageItemCell {

    public ArtistListItemCell(Context context) {
        this(context, null);
    }

    public ArtistListItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArtistListItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // A missing img counts as strategy 0, which defers to ImageItemCell's own choice. Any
        // other value, not just 1, goes down the artist path, so strategy 2 is treated like 1
        // here, unlike in the grid cell.
        int strategy = displayItem.img != null ? displayItem.img.strategy : 0;
        if (strategy == 0) {
            return super.getImageUrl(displayItem);
        }
        Artist artist = displayItem.data.toArtist();
        String url = artist.avatar_big;
        if (!TextUtils.isEmpty(url)) {
            return url;
        }

        // Without a big avatar, an artist id triggers a search sized to the grid item; without an
        // id, the empty avatar_big is returned.
        if (!TextUtils.isEmpty(artist.id)) {
            ResourceSearchInfo searchInfo = ResourceSearchInfo.createAvatarSearch(artist);

            url = LocalResourceHandler.get().getUrl(searchInfo, UIConfig.get().getGridItemWidth(),
                    UIConfig.get().getGridItemHeight(), false);
        }

        return url;
    }
}
