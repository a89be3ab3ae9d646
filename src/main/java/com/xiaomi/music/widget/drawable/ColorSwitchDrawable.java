package com.xiaomi.music.widget.drawable;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Layers over a coloured disc. The disc takes the place of the first layer (an EmptyDrawable) and
 * is drawn beneath the others. changeScaleColor spreads a new colour from the centre over the old
 * one; changeFadeColor lets the colour fade and come back once.
 */
public class ColorSwitchDrawable extends LayerDrawable {
    private static final long SCALE_DURATION = 400;
    private static final long FADE_DURATION = 1500;
    /**
     * Lowest alpha of the disc during a fade.
     */
    private static final float FADE_MIN_ALPHA = 0.5f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mHasColor;
    private int mColor;
    private int mOldColor;
    /**
     * 0 to 1 while the new colour spreads; 1 when done.
     */
    private float mScale = 1f;
    /**
     * Disc alpha, 0 to 1.
     */
    private float mAlpha = 1f;
    private ValueAnimator mScaleAnimator;
    private ValueAnimator mFadeAnimator;

    public ColorSwitchDrawable(Drawable[] layers) {
        super(layers);
    }

    public void changeScaleColor(int color) {
        if (mScaleAnimator != null) {
            mScaleAnimator.cancel();
        }
        mOldColor = mHasColor ? mColor : color;
        mColor = color;
        mHasColor = true;
        mScaleAnimator = ValueAnimator.ofFloat(0f, 1f);
        mScaleAnimator.setDuration(SCALE_DURATION);
        mScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mScale = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        mScaleAnimator.start();
    }

    public void changeFadeColor() {
        if (!mHasColor) {
            return;
        }
        if (mFadeAnimator != null) {
            mFadeAnimator.cancel();
        }
        mFadeAnimator = ValueAnimator.ofFloat(1f, FADE_MIN_ALPHA, 1f);
        mFadeAnimator.setDuration(FADE_DURATION);
        mFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAlpha = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        mFadeAnimator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mHasColor) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            if (mScale < 1f) {
                drawDisc(canvas, cx, cy, radius, mOldColor);
            }
            drawDisc(canvas, cx, cy, radius * mScale, mColor);
        }
        super.draw(canvas);
    }

    private void drawDisc(Canvas canvas, float cx, float cy, float radius, int color) {
        mPaint.setColor(color);
        mPaint.setAlpha((int) (((color >>> 24) & 0xff) * mAlpha));
        canvas.drawCircle(cx, cy, radius, mPaint);
    }
}
