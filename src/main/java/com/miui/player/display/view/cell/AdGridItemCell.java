/*
 * Shows one ad-style grid item as a card with an image and a third-title text, filled from a
 * DisplayItem on each bind. Binding lets the base card bind first, then sets the text and loads
 * the image only when the item carries a non-empty URL. Last, it registers the card for click
 * events on the shared event bus.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.view.AspectSwitchImage;
import com.miui.player.view.NetworkSwitchImage;

public class AdGridItemCell extends BaseLinearLayoutCard {
    @BindView(R.id.image)
    protected NetworkSwitchImage mImage;
    @BindView(R.id.thirdtitle)
    TextView mState;

    public AdGridItemCell(Context context) {
        super(context);
    }

    public AdGridItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public AdGridItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle params) {
        super.onBindItem(item, position, params);

        // Null-checked, so binding skips the text whenever this field was never set.
        if (mState != null) {
            mState.setText(item.thridtitle);
        }

        if (item.img != null && !TextUtils.isEmpty(item.img.url)) {
            // Only an AspectSwitchImage takes the aspect_ratio parameter of the item's UI type;
            // any other NetworkSwitchImage skips the ratio and goes straight to loading, with
            // card_img_loading shown while loading and on failure.
            if (mImage instanceof AspectSwitchImage) {
                ((AspectSwitchImage)mImage).setRatio(item.uiType.getParamDouble("aspect_ratio"));
            }
            mImage.setUrl(item.img.url, getDisplayContext().getImageLoader(), R.drawable.card_img_loading,
                    R.drawable.card_img_loading);
            registerImageUser(mImage);
        }

        getDisplayContext().getEventBus().register("click", this, item.subscription);

    }
}
