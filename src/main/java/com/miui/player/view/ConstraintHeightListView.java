/*
 * Caps the measured height of a ListView at a maximum read from a styled attribute. Without the
 * attribute the cap is 1000 pixels.
 */
package com.miui.player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.miui.player.R;

public class ConstraintHeightListView extends ListView {

    private float mMaxHeight = 1000f;

    public ConstraintHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray range = context.obtainStyledAttributes(attrs,
                R.styleable.ConstraintHeightListView, 0, defStyle);
        final int N = range.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = range.getIndex(i);
            switch (attr) {
                // max height attribute
                case 0:
                    // -1 is the fallback value, and onMeasure treats it as no cap.
                    mMaxHeight = range.getDimension(attr, -1f);
                    break;
                default:
                    break;
            }
        }

        range.recycle();
    }

    public ConstraintHeightListView(Context context) {
        this(context, null);
    }

    public ConstraintHeightListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int available = MeasureSpec.getSize(heightMeasureSpec);

        final int heightSpec;
        // The cap replaces the parent's spec only when it fits within the available size. It uses
        // AT_MOST, so the list can still be shorter. Example: 800 available with a 600 cap gives
        // AT_MOST 600; with 500 available, the parent's spec is kept.
        if (mMaxHeight > -1f && mMaxHeight <= available) {
            heightSpec = MeasureSpec.makeMeasureSpec(Float.valueOf(mMaxHeight).intValue(),
                    MeasureSpec.AT_MOST);
        } else {
            heightSpec = heightMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
