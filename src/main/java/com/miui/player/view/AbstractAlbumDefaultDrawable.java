package com.miui.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Default album cover drawn in code: a background, a record of two circles in the middle, their
 * outlines, and an optional header picture in the centre. Subclasses choose colours and styles.
 */
public abstract class AbstractAlbumDefaultDrawable extends Drawable {
    private static final float RATIO_OUTER_RADIUS = 0.35f;
    private static final float RATIO_INNER_RADIUS = 0.12f;

    protected final Context mContext;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF mRectCanvas = new RectF();
    protected final PointF mCircleCenter = new PointF();
    protected float mOuterRadius;
    protected float mInnerRadius;
    protected int mHeight;

    private final Drawable mHeader;

    /**
     * @param headerResId the picture drawn in the centre, or -1 for none
     */
    public AbstractAlbumDefaultDrawable(Context context, int headerResId) {
        mContext = context;
        mHeader = headerResId != -1 ? context.getResources().getDrawable(headerResId) : null;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        update();
    }

    /**
     * Works out the geometry from the bounds: the circles are centred, the outer one with a
     * radius of 35% of the shorter side, the inner one 12%; the header fills the inner circle.
     */
    public void update() {
        Rect bounds = getBounds();
        mRectCanvas.set(bounds);
        mHeight = bounds.height();
        mCircleCenter.set(bounds.exactCenterX(), bounds.exactCenterY());
        int side = Math.min(bounds.width(), bounds.height());
        mOuterRadius = side * RATIO_OUTER_RADIUS;
        mInnerRadius = side * RATIO_INNER_RADIUS;
        if (mHeader != null) {
            mHeader.setBounds((int) (mCircleCenter.x - mInnerRadius), (int) (mCircleCenter.y - mInnerRadius),
                    (int) (mCircleCenter.x + mInnerRadius), (int) (mCircleCenter.y + mInnerRadius));
        }
    }

    public abstract void drawBackground(Canvas canvas);

    public abstract void drawCircle(Canvas canvas);

    public abstract void drawCircleStroke(Canvas canvas);

    @Override
    public void draw(Canvas canvas) {
        drawBackground(canvas);
        drawCircle(canvas);
        drawCircleStroke(canvas);
        if (mHeader != null) {
            mHeader.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
