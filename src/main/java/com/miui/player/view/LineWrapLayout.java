/*
 * Arranges children in rows that wrap, like words in a paragraph. onMeasure walks the children in
 * order and places each one after the previous, with mGap between them. It starts a new row when
 * the next child would pass the content width. Each child's computed box is stored in its
 * LineWrapLayout.LayoutParams, and onLayout only offsets those boxes by the padding, so it depends
 * on onMeasure having run first. When Configuration.isSupportRTL() is true, each row is mirrored
 * to start from the right edge.
 */
package com.miui.player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.miui.player.R;
import com.miui.player.util.Configuration;

public class LineWrapLayout extends ViewGroup {
    /**
     * Spacing in pixels, used both between children on a row and between rows.
     */
    private int mGap;

    /**
     * Only a changed value triggers requestLayout, so setting the same gap again costs no layout
     * pass.
     */
    public void setGap(int gap) {
        if (mGap != gap) {
            mGap = gap;
            requestLayout();
        }
    }

    public LineWrapLayout(Context context) {
        this(context, null);
    }

    public LineWrapLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineWrapLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LineWrapLayout);
        // Reads the gap from the first attribute of the LineWrapLayout styleable, defaulting to 0
        // pixels.
        setGap(a.getDimensionPixelOffset(0, 0));
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        // Zero specs are UNSPECIFIED, so each child reports its natural size; widths wider than
        // the content area are clamped just below.
        measureChildren(0, 0);

        int remainingWidth = 0;
        int remainingHeight = 0;
        int lineHeight = 0;

        int totalHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int desiredWidth = Math.min(child.getMeasuredWidth(), parentWidth);
            int desiredHeight = child.getMeasuredHeight();

            // Wrap to the next line when the child does not fit
            if (remainingWidth + desiredWidth > parentWidth) {
                // Because widths are clamped to parentWidth, a child at the start of a row always
                // fits, so no row is left empty. Example: width 300, gap 10, children 120, 120 and
                // 100 wide. The first two take 0 to 120 and 130 to 250; then 260 + 100 > 300 moves
                // the third to x 0 on a row starting at the tallest earlier height plus the gap.
                remainingHeight += lineHeight + mGap;
                remainingWidth = 0;
                lineHeight = 0;
            }

            int left, right, begin, end;
            begin = right = remainingWidth + desiredWidth;
            end = left = remainingWidth;
            if (Configuration.isSupportRTL()) {
                // Mirrors the span across the content width: with width 300, a child at 0 to 120
                // becomes 180 to 300.
                begin = left = parentWidth - begin;
                end = right = parentWidth - end;
            }

            int bottom = remainingHeight + desiredHeight;
            // Tracks the lowest bottom edge of any child, which becomes the content height.
            totalHeight = Math.max(totalHeight, bottom);
            // Stores the position in the child's own LayoutParams, keeping its size and margins.
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.left = left;
            lp.top = remainingHeight;
            lp.right = right;
            lp.bottom = bottom;
            // The gap is added after every child, so the next child must fit in the width left
            // after that gap.
            remainingWidth += desiredWidth + mGap;
            lineHeight = Math.max(lineHeight, desiredHeight);
        }
        int desiredHeight = totalHeight + getPaddingTop() + getPaddingBottom();
        // Width is always the spec size; the height comes from the rows alone and the height spec
        // is not consulted.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), desiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Boxes are relative to the content area, so both padding offsets are added here.
            child.layout(getPaddingLeft() + lp.left, getPaddingTop() + lp.top, getPaddingLeft() + lp.right, getPaddingTop() + lp.bottom);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        LayoutParams params = generateDefaultLayoutParams();
        params.width = p.width;
        params.height = p.height;
        return params;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    /**
     * Params of any other type fail this check, so addView converts them through
     * generateLayoutParams(ViewGroup.LayoutParams), which keeps only width and height.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    private static class LayoutParams extends MarginLayoutParams {
        /**
         * Child box relative to the content area, written by onMeasure and read by onLayout.
         */
        int left;
        int top;
        int right;
        int bottom;

        public LayoutParams() {
            super(WRAP_CONTENT, WRAP_CONTENT);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public static LineWrapLayout.LayoutParams create(int left, int top, int right, int bottom) {
            LineWrapLayout.LayoutParams params = new LayoutParams();
            params.left = left;
            params.top = top;
            params.right = right;
            params.bottom = bottom;
            return params;
        }
    }
}
