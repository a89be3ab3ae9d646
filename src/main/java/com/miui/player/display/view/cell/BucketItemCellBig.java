/*
 * Bucket cell variant whose title can wrap to two lines. Because BucketItemCell checks for this
 * class, it never shows the album or playlist type icon.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.miui.player.display.model.DisplayItem;

public class BucketItemCellBig extends BucketItemCell {
    static final String TAG = "BucketItemCellBig";

    public BucketItemCellBig(Context context) {
        this(context, null);
    }

    public BucketItemCellBig(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public BucketItemCellBig(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindItem(final DisplayItem tmpItem, int position,
                           Bundle extra) {
        super.onBindItem(tmpItem, position, extra);

        // Set after super.onBindItem, so it is the last line limit applied during this bind.
        mTitle.setMaxLines(2);
    }

}
