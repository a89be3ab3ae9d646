package com.android.providers.downloads.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Round progress wheel: a background ring with a progress arc drawn clockwise from twelve o'clock.
 * The marker is a tick at the start of the ring; the thumb a dot at the end of the arc.
 */
public class HoloCircularProgressBar extends View {
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBounds = new RectF();
    private float mProgress;
    private int mWheelSize = 4;
    private boolean mMarkerEnabled = true;
    private boolean mThumbEnabled = true;

    public HoloCircularProgressBar(Context context) {
        super(context);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(Color.GREEN);
    }

    /**
     * Progress from 0 to 1.
     */
    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    public void setWheelSize(int wheelSize) {
        mWheelSize = wheelSize;
        invalidate();
    }

    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
    }

    public void setProgressBackgroundColor(int color) {
        mBackgroundPaint.setColor(color);
        invalidate();
    }

    public void setMarkerEnabled(boolean enabled) {
        mMarkerEnabled = enabled;
        invalidate();
    }

    public void setThumbEnabled(boolean enabled) {
        mThumbEnabled = enabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = (Math.min(getWidth(), getHeight()) - mWheelSize) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mCircleBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mBackgroundPaint.setStrokeWidth(mWheelSize);
        mProgressPaint.setStrokeWidth(mWheelSize);
        canvas.drawArc(mCircleBounds, 0, 360, false, mBackgroundPaint);
        canvas.drawArc(mCircleBounds, -90, 360 * mProgress, false, mProgressPaint);
        if (mMarkerEnabled) {
            canvas.drawLine(cx, cy - radius - mWheelSize, cx, cy - radius + mWheelSize, mProgressPaint);
        }
        if (mThumbEnabled) {
            double angle = Math.toRadians(360 * mProgress - 90);
            mProgressPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)),
                    mWheelSize, mProgressPaint);
            mProgressPaint.setStyle(Paint.Style.STROKE);
        }
    }
}
