/*
 * Shows an album as a grid card with a square cover as wide as the card and a background color
 * taken from the item's UI type. On bind it colors the card and loads the cover only when the item
 * has a non-empty image URL, using album_default_cover while loading and on failure. It then
 * registers the card for click events.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.view.NetworkSwitchImage;

public class AlbumGridItemCell extends BaseLinearLayoutCard {
    @BindView(R.id.image)
    protected NetworkSwitchImage mImage;

    public AlbumGridItemCell(Context context) {
        super(context);
    }

    public AlbumGridItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumGridItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int imgWidth = mImage.getMeasuredWidth();
        int imgHeight = mImage.getMeasuredHeight();

        // Same square rule as the big album cell: a mismatched size resets the image's layout
        // params to the card width on both sides and measures once more.
        if (width != imgWidth || imgWidth != imgHeight) {
            mImage.getLayoutParams().width = width;
            mImage.getLayoutParams().height = width;

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle params) {
        super.onBindItem(item, position, params);
        // Color.parseColor throws IllegalArgumentException for a string it can't parse, so
        // text_background_color must hold a form such as #RRGGBB.
        int color = Color.parseColor(item.uiType.getParamString("text_background_color"));
        setBackgroundColor(color);

        if (mImage != null) {
            if (item.img != null && !TextUtils.isEmpty(item.img.url)) {
                mImage.setUrl(item.img.url, getDisplayContext().getImageLoader(), R.drawable.album_default_cover,
                        R.drawable.album_default_cover);
                registerImageUser(mImage);
            }
        }
        getDisplayContext().getEventBus().register("click", this, item.subscription);
    }
}
