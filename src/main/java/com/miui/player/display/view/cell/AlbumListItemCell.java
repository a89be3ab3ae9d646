/*
 * Shows an album as a list row with a cover, a third-title text and an embedded play control.
 * Construction reads the default cover and optional play and pause icons, and inflation passes the
 * icons to the play control when both are set. Each bind registers clicks, fills the text, binds
 * and refreshes the play control, and then sets the cover. The card's lifecycle calls are
 * forwarded to the play control.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseRelativeLayoutCard;
import com.miui.player.util.UIConfig;
import com.miui.player.util.volley.LocalResourceHandler;
import com.miui.player.view.NetworkSwitchImage;
import com.xiaomi.music.online.model.Album;
import com.xiaomi.music.online.model.ResourceSearchInfo;

public class AlbumListItemCell extends BaseRelativeLayoutCard {

    private static final String TAG = "AlbumListItemCell";

    @BindView(R.id.image)
    protected NetworkSwitchImage mImage;
    @BindView(R.id.thirdtitle)
    protected TextView mThirdTitle;
    @BindView(R.id.playcontroller)
    protected PlayControlCell mPlayController;
    /**
     * Fallback cover, album_big_default_cover unless the first ImageItemCell attribute names
     * another drawable; the two icon ids stay 0 when their PlayController attributes are unset.
     */
    private int mDefaultImageId;
    private int mPlayControlPlayIconId;
    private int mPlayControlPauseIconId;

    public AlbumListItemCell(Context context) {
        this(context, null);
    }

    public AlbumListItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumListItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageItemCell);
        mDefaultImageId = a.getResourceId(0,
                R.drawable.album_big_default_cover);
        a.recycle();
        a = context.obtainStyledAttributes(attrs, R.styleable.PlayController);
        mPlayControlPlayIconId = a.getResourceId(3, 0);
        mPlayControlPauseIconId = a.getResourceId(2, 0);
        a.recycle();
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!(mPlayControlPauseIconId == 0 || mPlayControlPlayIconId == 0)) {
            mPlayController.setPlayStateResId(mPlayControlPlayIconId, mPlayControlPauseIconId);
        }
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle params) {
        super.onBindItem(item, position, params);
        getDisplayContext().getEventBus().register("click", this, item.subscription);
        mThirdTitle.setText(item.thridtitle);
        mPlayController.bindItem(item, position, params);
        mPlayController.refreshPlayState();
        setImageUrl();
    }

    @Override
    public void onRecycle() {
        mPlayController.recycle();
        super.onRecycle();
    }

    @Override
    public void onResume() {
        // Resume reaches the play control after the base card, while pause and stop reach it
        // before.
        super.onResume();
        mPlayController.resume();
    }

    @Override
    public void onPause() {
        mPlayController.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mPlayController.stop();
        super.onStop();
    }

    private void setImageUrl() {
        if (getDisplayItem().data == null) {
            return;
        }
        if (mImage != null) {
            // Unlike the big grid cell, every album takes the local lookup whether or not it came
            // from the database, and items that aren't albums leave the image unchanged.
            Album album = getDisplayItem().data.toAlbum();
            if (album != null) {
                String imageUrl = getLocalImageUrl(album);
                if (!TextUtils.isEmpty(imageUrl)) {
                    mImage.setUrl(imageUrl, getDisplayContext().getImageLoader(), mDefaultImageId,
                            mDefaultImageId);
                } else {
                    // No URL was found, so the default cover is shown without a network load.
                    mImage.switchNextDrawable(getResources().getDrawable(mDefaultImageId), false);
                }
            }
        }
    }

    // Without a stored cover URL, looks the cover up by album name
    private String getLocalImageUrl(Album album) {
        // Example: an album with an empty pic_large_url and a name set gets a URL from
        // LocalResourceHandler sized to the grid item. With neither, the empty pic_large_url is
        // returned and the default cover follows.
        String imageUrl = album.pic_large_url;
        if (!TextUtils.isEmpty(imageUrl))
            return imageUrl;

        if (!TextUtils.isEmpty(album.name)) {
            ResourceSearchInfo searchInfo = ResourceSearchInfo.createAlbumSearch(album);

            imageUrl = LocalResourceHandler.get().getUrl(searchInfo, UIConfig.get().getGridItemWidth(),
                    UIConfig.get().getGridItemHeight(), false);
        }

        return imageUrl;
    }

}
