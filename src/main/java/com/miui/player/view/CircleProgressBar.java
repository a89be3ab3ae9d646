/*
 * Draws a circular progress ring: an optional full background circle, with a round-capped arc on
 * top whose sweep is the progress fraction times 360 degrees. Colours, stroke width and starting
 * progress come from XML attributes or from defaults. The two paints are built from those fields
 * and kept in step by the setters. Progress and both colours are saved in a Bundle that also nests
 * the superclass state; on restore they are read back and the paints are rebuilt.
 */
package com.miui.player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.R;
import com.xiaomi.music.util.Utils;

public class CircleProgressBar extends View {
    /**
     * Default ring width. It is converted from dp when there is no AttributeSet, and passed
     * unconverted as the pixel fallback to getDimensionPixelSize otherwise.
     */
    private final int DEFAULT_WIDTH = 2;
    /**
     * Suggested minimum width and height, in dp.
     */
    private final int DEFAULT_SIZE = 30;
    private final String SAVE_INSTANCE = "save_instance";
    private final String KEY_CUR_PROGRESS = "cur_progress";
    private final String KEY_BG_COLOR = "bg_color";
    private final String KEY_PROGRESS_COLOR = "progress_color";
    private int mRingWidth;
    private int mProgressColor;
    private int mBgProgressColor;
    /**
     * Sweep fraction: 1 gives a full 360-degree arc and 0.25 a 90-degree arc. The value is stored
     * without clamping.
     */
    private float mCurrentProgress;
    /**
     * 背景画笔
     */
    private Paint mBackgroundPaint;
    /**
     * 进度画笔
     */
    private Paint mProgressPaint;

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttr(context, attrs);
        initPaint();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * With no AttributeSet the background colour is 0, which makes drawProgressBg draw nothing.
     */
    private void initAttr(Context context, AttributeSet attrs) {
        if (attrs == null) {
            mProgressColor = Color.BLUE;
            mBgProgressColor = 0;
            mCurrentProgress = 0;
            mRingWidth = Utils.dip2px(context, DEFAULT_WIDTH);
        } else {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.CircleProgressBar);
            mProgressColor = typedArray.getColor(2, Color.BLUE);
            mBgProgressColor = typedArray.getColor(0, 0);
            mCurrentProgress = typedArray.getFloat(1, 0);
            mRingWidth = typedArray.getDimensionPixelSize(3, DEFAULT_WIDTH);
            typedArray.recycle();
        }
    }

    /**
     * Can be called again: existing Paint objects are reused and reconfigured from the current
     * fields, which is how restored colours reach the drawing.
     */
    private void initPaint() {
        if (mBackgroundPaint == null) {
            mBackgroundPaint = new Paint();
        }
        mBackgroundPaint.setColor(mBgProgressColor);
        mBackgroundPaint.setStrokeWidth(mRingWidth);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setDither(true);
        mBackgroundPaint.setAntiAlias(true);
        if (mProgressPaint == null) {
            mProgressPaint = new Paint();
        }
        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setStrokeWidth(mRingWidth);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setDither(true);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Ring width is not part of the saved state; it keeps its value from construction.
            mCurrentProgress = bundle.getFloat(KEY_CUR_PROGRESS);
            mProgressColor = bundle.getInt(KEY_PROGRESS_COLOR);
            mBgProgressColor = bundle.getInt(KEY_BG_COLOR);
            initPaint();
            // The superclass gets back the Parcelable it produced, which was nested under
            // SAVE_INSTANCE.
            super.onRestoreInstanceState(bundle.getParcelable(SAVE_INSTANCE));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable(SAVE_INSTANCE, parcelable);
        bundle.putFloat(KEY_CUR_PROGRESS, mCurrentProgress);
        bundle.putInt(KEY_BG_COLOR, mBgProgressColor);
        bundle.putInt(KEY_PROGRESS_COLOR, mProgressColor);
        return bundle;
    }

    /**
     * Stores the value as given and requests a repaint.
     */
    public void setProgress(float progress) {
        mCurrentProgress = progress;
        invalidate();
    }

    public void setProgressColor(int color) {
        mProgressColor = color;
        mProgressPaint.setColor(color);
        invalidate();
    }

    public void setBgProgressColor(int color) {
        mBgProgressColor = color;
        mBackgroundPaint.setColor(color);
        invalidate();
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return Utils.dip2px(getContext(), DEFAULT_SIZE);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return Utils.dip2px(getContext(), DEFAULT_SIZE);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        drawProgressBg(canvas);
        drawProgress(canvas);
    }

    private void drawProgressBg(Canvas canvas) {
        // Colour 0, which is fully transparent, means no background circle is drawn.
        if (mBgProgressColor == 0) {
            return;
        }
        int paddingStart = getPaddingStart();
        float cx = getWidth() / 2;
        float cy = getHeight() / 2;
        // The radius is half the smaller padded side minus half the stroke, so the outer edge of
        // the stroke stays inside the padding; the start padding is applied on both sides.
        // Example: 100x80 with padding 10 and width 4 gives min(80, 60)/2 - 2 = 28.
        float radius = Math.min(getWidth() - paddingStart * 2, getHeight() - paddingStart * 2) / 2
                - mRingWidth / 2;
        canvas.drawCircle(cx, cy, radius, mBackgroundPaint);
    }

    private void drawProgress(Canvas canvas) {
        int paddingStart = getPaddingStart();
        // A positive diff means a wide view, so the square arc bounds are shifted right by diff/2.
        // Otherwise they are shifted down. Example: 120x100, no padding, width 4 gives (12, 2,
        // 108, 98), a 96-pixel square.
        int diff = getWidth() - getHeight();
        int startX;
        int startY;
        int endX;
        int endY;
        if (diff >= 0) {
            startX = diff / 2 + paddingStart + mRingWidth / 2;
            startY = paddingStart + mRingWidth / 2;
            endX = getWidth() - paddingStart - diff / 2 - mRingWidth / 2;
            endY = getHeight() - paddingStart - mRingWidth / 2;
        } else {
            startX = paddingStart + mRingWidth / 2;
            startY = paddingStart - diff / 2 + mRingWidth / 2;
            endX = getWidth() - paddingStart - mRingWidth / 2;
            endY = getHeight() + diff / 2 - paddingStart - mRingWidth / 2;
        }
        // A start angle of -90 degrees places the arc's start at the top, and a positive sweep
        // runs clockwise. With useCenter false, only the stroke is drawn.
        canvas.drawArc(startX, startY, endX, endY, -90, mCurrentProgress * 360, false,
                mProgressPaint);
    }
}
