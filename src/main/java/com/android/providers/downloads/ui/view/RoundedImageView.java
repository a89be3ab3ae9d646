package com.android.providers.downloads.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can clip its content to rounded corners, with a radius of an eighth of the
 * shorter side.
 */
public class RoundedImageView extends ImageView {
    private final Path mClipPath = new Path();
    private final RectF mBounds = new RectF();
    private boolean mHasRoundAngle;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHasRoundAngle(boolean hasRoundAngle) {
        if (mHasRoundAngle != hasRoundAngle) {
            mHasRoundAngle = hasRoundAngle;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mHasRoundAngle) {
            super.onDraw(canvas);
            return;
        }
        mBounds.set(0, 0, getWidth(), getHeight());
        float radius = Math.min(getWidth(), getHeight()) / 8f;
        mClipPath.reset();
        mClipPath.addRoundRect(mBounds, radius, radius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
