package com.miui.player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.miui.player.R;

/**
 * Network image whose height follows its width: height = width * ratio. The layout may give a
 * default ratio (attribute ratio); a ratio of 0 or less measures the view as laid out.
 */
public class AspectSwitchImage extends NetworkSwitchImage {
    private final double mDefaultRatio;
    private double mRatio;

    public AspectSwitchImage(Context context) {
        this(context, null);
    }

    public AspectSwitchImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectSwitchImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectSwitchImage);
        mDefaultRatio = a.getFloat(R.styleable.AspectSwitchImage_ratio, 0);
        a.recycle();
        mRatio = mDefaultRatio;
    }

    public void setRatio(double ratio) {
        if (mRatio != ratio) {
            mRatio = ratio;
            requestLayout();
        }
    }

    /**
     * Back to the layout's ratio.
     */
    public void restoreRatio() {
        setRatio(mDefaultRatio);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mRatio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) Math.round(width * mRatio));
        }
    }
}
