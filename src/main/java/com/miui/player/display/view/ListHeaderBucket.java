/*
 * A header card that shows the item's title. When the item carries a subscription, it also shows a
 * "more" view and registers this card for click events on the display context's event bus.
 * mMoreView is filled in by the ButterKnife binding class.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;

public class ListHeaderBucket extends BaseFrameLayoutCard {
    @BindView(R.id.img_more)
    View mMoreView;

    public ListHeaderBucket(Context context) {
        // Both shorter constructors chain to the three-argument one with null attrs and style 0.
        this(context, null);
    }

    public ListHeaderBucket(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context  Context
     * @param attrs    AttributeSet
     * @param defStyle Defstyle
     */
    public ListHeaderBucket(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindItem(DisplayItem displayItem, int position, Bundle args) {
        super.onBindItem(displayItem, position, args);
        mTitle.setText(displayItem.title);
        // Only items with a subscription register for clicks and show the more view; the rest hide
        // it with GONE, which also frees its space.
        if (displayItem.subscription != null) {
            getDisplayContext().getEventBus().register("click", this, displayItem.subscription);
            mMoreView.setVisibility(View.VISIBLE);
        } else {
            mMoreView.setVisibility(View.GONE);
        }
    }
}
