/*
 * Shows a single-image card. Each bind registers the cell for "click" events on the item's
 * subscription, then loads the item's image URL with a loading placeholder. It also applies the
 * "aspect_ratio" parameter when the image view is an AspectSwitchImage.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.view.AspectSwitchImage;
import com.miui.player.view.NetworkSwitchImage;

public class GridItemCell extends BaseLinearLayoutCard {

    @BindView(R.id.image)
    protected NetworkSwitchImage mImage;

    public GridItemCell(Context context) {
        this(context, null);
    }

    public GridItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);

        // Registration comes before the image check, so an item without an image still reacts to
        // clicks.
        getDisplayContext().getEventBus().register("click", this, item.subscription);

        // With no image or an empty URL, the view keeps whatever drawable it last had.
        if (item.img == null || TextUtils.isEmpty(item.img.url)) {
            return;
        }

        if (mImage instanceof AspectSwitchImage) {
            ((AspectSwitchImage) mImage).setRatio(item.uiType.getParamDouble("aspect_ratio"));
        }

        mImage.setUrl(item.img.url, getDisplayContext().getImageLoader(),
                R.drawable.card_img_loading, R.drawable.card_img_loading);
        registerImageUser(mImage);
    }
}
