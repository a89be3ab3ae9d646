package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.miui.player.display.model.DisplayItem;

/**
 * Empty spacer of ui type "blank" (layout card_blank). LoaderRecyclerView adds one above and one
 * below a list for its client-side top and bottom padding, with the height in pixels in the
 * item's "clientside_height" param. Without that param the card keeps its own height, which is
 * that of the divider background its list gives it.
 */
public class BlankCard extends BaseFrameLayoutCard {
    /**
     * -1 while the bound item gives no height.
     */
    private int mHeight = -1;

    public BlankCard(Context context) {
        this(context, null);
    }

    public BlankCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlankCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);
        mHeight = item.uiType.containsParam("clientside_height")
                ? item.uiType.getParamInt("clientside_height") : -1;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHeight >= 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
