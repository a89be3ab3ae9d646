package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.miui.player.display.model.DisplayItem;

/**
 * Empty spacer of ui type "blank" (layout card_blank). LoaderRecyclerView adds one above and one
 * below a list for its client-side top and bottom padding; the height in pixels comes from the
 * item's "clientside_height" param.
 */
public class BlankCard extends BaseFrameLayoutCard {
    private int mHeight;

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
        mHeight = item.uiType.getParamInt("clientside_height");
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
    }
}
