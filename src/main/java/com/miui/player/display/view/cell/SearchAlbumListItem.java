/*
 * Shows one album in a list of search results. On each bind it hides the subtitle when it is
 * empty, subscribes the row to the event bus's "click" topic with the item's subscription, and
 * loads cover art into mImage. The cover URL depends on where the album came from. An album from
 * the database uses its large picture URL or, if that is empty, a URL that LocalResourceHandler
 * resolves from the album's name at grid item size. An online album uses the display item's own
 * image URL. When no URL results, the default album drawable is shown.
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
import com.miui.player.util.UIConfig;
import com.miui.player.util.ViewInjector;
import com.miui.player.util.volley.LocalResourceHandler;
import com.miui.player.view.NetworkSwitchImage;
import com.xiaomi.music.online.model.Album;
import com.xiaomi.music.online.model.ResourceSearchInfo;

public class SearchAlbumListItem extends BaseLinearLayoutCard {
    @BindView(R.id.image)
    protected NetworkSwitchImage mImage;
    /**
     * Serves as both the placeholder and the error image while loading, and is shown directly when
     * no URL is found.
     */
    private int mDefaultImageId = R.drawable.nowplaying_album_default;

    public SearchAlbumListItem(Context context) {
        this(context, null);
    }

    public SearchAlbumListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchAlbumListItem(Context context, AttributeSet attrs, int defStyle) {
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
        // Fills the @BindView field mImage once inflation is done; setImageUrl still checks it for
        // null.
        ViewInjector.bind(this, this);
    }

    private void setImageUrl() {
        // With no data, or with data that converts to no album, the image is left as it was, so a
        // reused row can keep its earlier cover.
        if (getDisplayItem().data == null) {
            return;
        }
        Album album = getDisplayItem().data.toAlbum();
        if (mImage == null || album == null) {
            return;
        }
        String url;
        if (album.isFromDb) {
            url = getLocalImageUrl(album);
        } else {
            url = getOnlineImageUrl();
        }
        if (!TextUtils.isEmpty(url)) {
            mImage.setUrl(url, getDisplayContext().getImageLoader(), mDefaultImageId, mDefaultImageId);
        } else {
            mImage.switchNextDrawable(getResources().getDrawable(mDefaultImageId), false);
        }
    }

    private String getLocalImageUrl(Album album) {
        String url = album.pic_large_url;
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        if (!TextUtils.isEmpty(album.name)) {
            ResourceSearchInfo info = ResourceSearchInfo.createAlbumSearch(album);
            url = LocalResourceHandler.get().getUrl(info, UIConfig.get().getGridItemWidth(), UIConfig.get()
                    .getGridItemHeight(), false);
        }
        return url;
    }

    private String getOnlineImageUrl(){
        DisplayItem item = getDisplayItem();
        return item.img == null ? null : item.img.url;
    }
}
