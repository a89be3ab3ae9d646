/*
 * A big-image FM list cell that runs the base bind and then allows the title to wrap to two lines.
 * The limit is set after super.onBindItem, so it is the last maxLines value applied on each bind.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.miui.player.display.model.DisplayItem;

public class FMBucketItemCellBig extends BigImgFMListItemCell {
    private static final String TAG = "FMBucketItemCellBig";
    public FMBucketItemCellBig(Context context) {
        this(context, null);
    }

    public FMBucketItemCellBig(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FMBucketItemCellBig(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);
        mTitle.setMaxLines(2);
    }
}
