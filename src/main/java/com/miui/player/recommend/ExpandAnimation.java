/*
 * Slides a view in or out by moving its bottom margin between zero and minus its measured height,
 * requesting a layout on every frame. The constructor picks the direction from the current margin:
 * a margin of zero collapses the view, and any other margin expands it to zero.
 * setAnimationType(true) works out the ends again and resets the margin before the animation runs.
 */
package com.miui.player.recommend;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandAnimation extends Animation {
    private int mMarginStart, mMarginEnd;
    private boolean mWasEndedAlready = false;
    private View mView;
    private ViewGroup.MarginLayoutParams mViewLayoutParams;

    public ExpandAnimation(View view) {
        mView = view;
        mViewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        mMarginStart = mViewLayoutParams.bottomMargin;
        // Measuring without constraints gives the full content height even while the view is
        // collapsed.
        mView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // With margin 0 and height 120 the animation runs from 0 to -120 and hides the view; with
        // margin -120 it runs from -120 to 0 and shows it.
        mMarginEnd = mMarginStart == 0 ? -mView.getMeasuredHeight() : 0;
    }

    public void setAnimationType(boolean expand) {
        final int bottomMargin = mViewLayoutParams.bottomMargin;
        if (expand) {
            mMarginEnd = bottomMargin;
            // The animation ends at the current margin and starts one height away, and the margin
            // is set to that start at once.
            mMarginStart = mMarginEnd == 0 ? -mView.getMeasuredHeight() : 0;
            mViewLayoutParams.bottomMargin = mMarginStart;
            mWasEndedAlready = false;
            mView.requestLayout();
            mView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            mViewLayoutParams.bottomMargin =
                    mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
            mView.requestLayout();
        } else if (!mWasEndedAlready) {
            mViewLayoutParams.bottomMargin = mMarginEnd;
            mView.requestLayout();
            mWasEndedAlready = true;
        }
    }
}
