/*
 * Shows a grid card made of an image loaded through the display context, an optional gradient over
 * the left half, an optional play icon and, for ordinary cells, a type badge chosen by the item's
 * page_type. The image callback applies the "gradient_color" parameter and sets mDrawGradient,
 * which onDraw reads and onRecycle clears. Image clicks go through the event bus only when the
 * item has a subscription.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseConstraintLayout;
import com.miui.player.view.AspectSwitchImage;
import com.miui.player.view.SwitchImage;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class BucketItemCell extends BaseConstraintLayout {
    static final String TAG = "BucketItemCell";

    @BindView(R.id.cell_img)
    AspectSwitchImage mImage;

    /**
     * No shape, orientation or radius is set on it, so it keeps GradientDrawable's default
     * rectangle and top-to-bottom orientation; only the colours change.
     */
    GradientDrawable mDrawable = new GradientDrawable();
    private boolean mDrawGradient = false;

    public BucketItemCell(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public BucketItemCell(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    public BucketItemCell(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onBindItem(final DisplayItem tmpItem, int position,
                           Bundle extra) {
        super.onBindItem(tmpItem, position, extra);

        ImageBuilder.ImageLoader imageLoader = getDisplayContext().getImageLoader();
        mImage.setUrl(tmpItem.img.url, imageLoader, R.drawable.card_fm_loading,
                R.drawable.card_fm_loading,
                new ImageBuilder.ImageBinder() {
                    @Override
                    public void bindImage(View view, Drawable drawable, boolean hasImage,
                                          boolean fromCache) {
                        SwitchImage tmpImg = (SwitchImage) view;
                        tmpImg.switchNextDrawable(drawable, hasImage && !fromCache);
                        if (hasImage) {
                            String color = tmpItem.uiType.getParamString("gradient_color");
                            if (!TextUtils.isEmpty(color)) {
                                // The colours run from the parsed value to 0, which is fully
                                // transparent.
                                int colors[] = new int[]{Color.parseColor(color), 0};
                                mDrawable.setColors(colors);
                                mDrawGradient = true;
                                invalidate();
                            }
                        }
                    }
                });

        int showPlay = tmpItem.uiType.getParamInt("show_play");
        // This only ever turns the play icon on; any other value leaves its visibility unchanged.
        if (showPlay == 1) {
            findViewById(R.id.play_icon).setVisibility(View.VISIBLE);
        }

        // show the type icon for albums and playlists
        if (this instanceof BucketItemCellBig || TextUtils.isEmpty(tmpItem.page_type)) {
            // ignore big cell
        } else {
            // The isEmpty check above also keeps a null page_type away from this String switch,
            // which would throw a NullPointerException on null. Values other than "1" and
            // "playlist" leave the type icon untouched.
            switch (tmpItem.page_type) {
                case "1":
                    ImageView albumWrapper = (ImageView) findViewById(R.id.type_icon);
                    // The layout may not have a type_icon view, so the lookup is null-checked.
                    if (albumWrapper != null) {
                        albumWrapper.setImageResource(R.drawable.selector_cell_type_icon_album);
                        albumWrapper.setVisibility(View.VISIBLE);
                    }
                    break;
                case "playlist":
                    ImageView playListWrapper = (ImageView) findViewById(R.id.type_icon);
                    if (playListWrapper != null) {
                        playListWrapper.setImageResource(R.drawable.selector_cell_type_icon_playlist);
                        playListWrapper.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
        registerImageUser(mImage);

        // Without a subscription nothing is registered, so image clicks do not go through the
        // event bus.
        if (tmpItem.subscription != null) {
            getDisplayContext().getEventBus().register("click", mImage, tmpItem.subscription);
        }
    }

    @Override
    public void onRecycle() {
        // Reset so a recycled cell does not paint the previous item's gradient.
        mDrawGradient = false;
        super.onRecycle();
    }

    protected void onDraw(Canvas canvas) {
        if (mDrawGradient) {
            int paddingStart = getPaddingStart();
            int paddingTop = getPaddingTop();
            int paddingBottom = getPaddingBottom();
            // The bounds run from the start padding to half the width; a 600×600 cell with 10 px
            // padding gets (10, 10, 300, 590).
            mDrawable.setBounds(paddingStart, paddingTop, getWidth() / 2, getHeight() - paddingBottom);
            mDrawable.draw(canvas);
        }
        super.onDraw(canvas);
    }

}
