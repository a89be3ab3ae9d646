/*
 * Shows one video in instant search and adds no views of its own. After the base card binds the
 * item, it hides the subtitle when the item has none and subscribes the row to the event bus's
 * "click" topic with the item's subscription.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseLinearLayoutCard;

public class SearchInstantVideoListItem extends BaseLinearLayoutCard {

    public SearchInstantVideoListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchInstantVideoListItem(Context context) {
        this(context, null);
    }

    public SearchInstantVideoListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);
        if (mSubTitle != null) {
            mSubTitle.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
        }
        getDisplayContext().getEventBus().register("click", this, item.subscription);
    }

}
