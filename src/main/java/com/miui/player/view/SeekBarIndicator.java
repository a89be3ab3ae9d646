/*
 * Shows a row of dot images, one per page, with one dot drawn selected. setIndicatorCount grows or
 * shrinks the row at its end. setIndicatorIndex swaps the selected and normal drawables so only
 * the dot at the given index looks selected.
 */
package com.miui.player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miui.player.R;

/** Note: this layout always lays out its points left-to-right */
public class SeekBarIndicator extends LinearLayout {
    public SeekBarIndicator(Context context) {
        this(context, null);
    }

    public SeekBarIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SeekBarIndicator, defStyleAttr, 0);
        // Dot spacing comes from the first SeekBarIndicator attribute, falling back to the
        // seekbar_indicator_default_point_margin dimension.
        mPointMargin = array.getDimensionPixelSize(0, context.getResources().getDimensionPixelSize(R.dimen.seekbar_indicator_default_point_margin));
        array.recycle();
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
    }

    public void setIndicatorCount(int size) {
        int count = getChildCount();
        if (size == count) {
            return;
        }

        // At most one of these loops runs: the first adds dots from count up to size, the second
        // removes from the end down to size. Example: with 3 dots, size 5 adds two dots, and size
        // 1 removes indexes 2 and then 1.
        for (int i = count; i < size; ++i) {
            addSeekPoint();
        }

        for (int i = count - 1; i >= size; --i) {
            removeViewAt(i);
        }
    }

    public void setIndicatorIndex(int index) {
        for (int i = 0; i < getChildCount(); ++i) {
            ImageView child = (ImageView)getChildAt(i);
            // An index outside 0 to count minus 1 leaves every dot unselected.
            boolean selected = i == index;
            // Dots already in the right state are skipped, so only the old and the new selection
            // get new images.
            if (child.isSelected() == selected) {
                continue;
            }

            child.setSelected(selected);

            int drawableRes = selected ? R.drawable.seek_point_p : R.drawable.seek_point_n;

            child.setImageResource(drawableRes);
        }
    }

    private View createSeekPoint() {
        ImageView view = new ImageView(getContext());
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setSelected(false);
        view.setImageResource(R.drawable.seek_point_n);

        return view;
    }

    private void addSeekPoint() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Only dots after the first get the start margin, so the spacing sits between dots; with
        // the direction fixed to LTR it acts as the left margin.
        params.setMarginStart(getChildCount() > 0 ? mPointMargin : 0);
        addView(createSeekPoint(), getChildCount(), params);
    }

    private final int mPointMargin;
}
