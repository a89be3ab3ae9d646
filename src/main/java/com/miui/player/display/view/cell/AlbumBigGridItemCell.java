/*
 * Shows an album or song group as a large grid card whose cover is kept square at the card's full
 * width, with an embedded play control. Construction reads a default cover and optional play and
 * pause icons from the styled attributes, and inflation binds the views and hands those icons to
 * the play control. Each bind registers clicks and picks a cover URL: a local lookup for albums
 * from the database, the item's image URL otherwise. It then refreshes the play control, whose
 * resume, pause, stop and recycle follow the card's own lifecycle.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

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

public class AlbumBigGridItemCell extends BaseLinearLayoutCard {

    static final String TAG = "AlbumBigGridItemCell";

    @BindView(R.id.image)
    protected NetworkSwitchImage mImage;
    @BindView(R.id.playcontroller)
    PlayControlCell mPlayController;
    /**
     * Drawable shown while the cover loads, on load failure and when no URL is found; it is
     * album_big_default_cover when the first ImageItemCell attribute is unset.
     */
    private int mDefaultImageId;
    private int mPlayControlPlayIconId;
    private int mPlayControlPauseIconId;

    public AlbumBigGridItemCell(Context context) {
        this(context, null);
    }

    public AlbumBigGridItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumBigGridItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageItemCell);
        mDefaultImageId = a.getResourceId(0,
                R.drawable.album_big_default_cover);
        a.recycle();
        a = context.obtainStyledAttributes(attrs, R.styleable.PlayController);
        // Index 3 and index 2 of the PlayController styleable; 0 means the attribute was not set.
        mPlayControlPlayIconId = a.getResourceId(3, 0);
        mPlayControlPauseIconId = a.getResourceId(2, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ViewInjector.bind(this, this);
        // The icons are passed on only when both were set, so a layout giving just one icon leaves
        // the play control untouched.
        if (!(mPlayControlPauseIconId == 0 || mPlayControlPlayIconId == 0)) {
            mPlayController.setPlayStateResId(mPlayControlPlayIconId, mPlayControlPauseIconId);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int imgWidth = mImage.getMeasuredWidth();
        int imgHeight = mImage.getMeasuredHeight();

        // Forces a square image as wide as the card. For example, a 300 px card whose image
        // measured 300 x 200 gets 300 x 300 layout params and a second measure pass; once the
        // image already measures 300 x 300, no second pass runs.
        if (width != imgWidth || imgWidth != imgHeight) {
            mImage.getLayoutParams().width = width;
            mImage.getLayoutParams().height = width;

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle params) {
        super.onBindItem(item, position, params);

        getDisplayContext().getEventBus().register("click", this, item.subscription);
        setImageUrl();
        mPlayController.bindItem(item, position, params);
        mPlayController.refreshPlayState();
    }

    private void setImageUrl() {
        // Without data the image is left as it was.
        if (getDisplayItem().data == null) {
            return;
        }
        if (mImage != null) {
            Album album = getDisplayItem().data.toAlbum();
            if (album != null) {
                String imageUrl;
                if (album.isFromDb) {
                    imageUrl = getLocalImageUrl(album);
                } else {
                    imageUrl = getOnlineImageUrl();
                }
                if (!TextUtils.isEmpty(imageUrl)) {
                    mImage.setUrl(imageUrl, getDisplayContext().getImageLoader(), mDefaultImageId,
                            mDefaultImageId);
                } else {
                    // An empty URL shows the default cover at once instead of starting a load.
                    mImage.switchNextDrawable(getResources().getDrawable(mDefaultImageId), false);
                }
            } else if (getDisplayItem().data.toSongGroup() != null && getDisplayItem().img != null) {
                // Song groups give no Album, so their cover comes straight from the item's image.
                mImage.setUrl(getDisplayItem().img.url, getDisplayContext().getImageLoader(), mDefaultImageId,
                        mDefaultImageId);
            } else {
                mImage.switchNextDrawable(getResources().getDrawable(mDefaultImageId), false);
            }
        }
    }

    private String getOnlineImageUrl() {
        DisplayItem item = getDisplayItem();
        if (item.img == null) {
            return null;
        }
        return item.img.url;
    }

    // Without a stored cover URL, looks the cover up by album name
    private String getLocalImageUrl(Album album) {
        // The lookup is sized to the grid item's width and height. An album with neither a stored
        // URL nor a name returns its empty pic_large_url as is, which setImageUrl turns into the
        // default cover.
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

    @Override
    public void onRecycle() {
        mPlayController.recycle();
        super.onRecycle();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPlayController.resume();
    }

    @Override
    public void onPause() {
        // The play control is paused and stopped before the base card and resumed after it, so the
        // control starts after the card and halts before it.
        mPlayController.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mPlayController.stop();
        super.onStop();
    }
}
