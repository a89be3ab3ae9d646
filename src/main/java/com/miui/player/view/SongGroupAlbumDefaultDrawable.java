/*
 * Paints a default album picture in three layers: a vertical gradient filling the canvas rect, a
 * filled ring between an inner and an outer circle, and strokes on both circle edges. update
 * recomputes the gradient and both circle paths from geometry held by the base class, and the draw
 * methods use whatever update last built. All three draw methods share one Paint and set its style
 * and color themselves.
 */
package com.miui.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Shader;

import com.miui.player.R;

public class SongGroupAlbumDefaultDrawable extends AbstractAlbumDefaultDrawable {
    public static final String TAG = "SongGroupAlbumDefaultDrawable";

    public static final float RATIO_GRADIENT = 0.9f;

    private LinearGradient mBackground;

    private Path mOuterCirclePath = new Path();

    private Path mInnerCirclePath = new Path();

    /**
     * Instance field initializers run after the super constructor returns, so mContext must be set
     * by then for these color and size lookups.
     */
    public int mColorGradientTop = mContext.getResources().getColor(
            R.color.song_group_album_default_gradient_top);

    public int mColorGradientPoint = mContext.getResources().getColor(
            R.color.song_group_album_default_gradient_point);

    public int mColorGradientBottom = mContext.getResources().getColor(
            R.color.song_group_album_default_gradient_bottom);

    public int mColorCircle = mContext.getResources().getColor(
            R.color.song_group_album_default_circle);

    public int mColorCircleStroke = mContext.getResources().getColor(
            R.color.song_group_album_default_circle_stroke);

    public int mCircleStrokeWidth = mContext.getResources().getDimensionPixelSize(
            R.dimen.abstract_album_default_circle_stroke_width);

    public SongGroupAlbumDefaultDrawable(Context context) {
        super(context, -1);
    }

    @Override
    public void update() {
        // The base update runs first so the height, center and radii read below are current.
        super.update();
        // Stops sit at 0, RATIO_GRADIENT and 1. With mHeight 200, the top color sits at y 0, the
        // point color at y 180 and the bottom color at y 200, and CLAMP holds the edge colors
        // outside that span.
        mBackground = new LinearGradient(0, 0, 0, mHeight, new int[] {mColorGradientTop,
                mColorGradientPoint, mColorGradientBottom}, new float[] {0, RATIO_GRADIENT, 1},
                Shader.TileMode.CLAMP);

        // Resetting first keeps repeated update calls from piling extra circles into the path.
        mOuterCirclePath.reset();
        mOuterCirclePath.addCircle(mCircleCenter.x, mCircleCenter.y, mOuterRadius,
                Path.Direction.CW);
        mInnerCirclePath.reset();
        mInnerCirclePath.addCircle(mCircleCenter.x, mCircleCenter.y, mInnerRadius,
                Path.Direction.CW);
    }

    @Override
    public void drawBackground(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(mBackground);
        canvas.drawRect(mRectCanvas, mPaint);
        // Clearing the shader stops the gradient from tinting later fills that use the same Paint.
        mPaint.setShader(null);
    }

    @Override
    public void drawCircle(Canvas canvas) {
        canvas.save();

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColorCircle);

        canvas.clipPath(mOuterCirclePath);
        // The outer clip minus the inner circle leaves only the ring between the radii. The
        // restore drops the clip afterward.
        canvas.clipPath(mInnerCirclePath, Region.Op.DIFFERENCE);
        canvas.drawCircle(mCircleCenter.x, mCircleCenter.y, mOuterRadius, mPaint);

        canvas.restore();
    }

    @Override
    public void drawCircleStroke(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);

        mPaint.setStrokeWidth(mCircleStrokeWidth);
        mPaint.setColor(mColorCircleStroke);
        // A stroke is centered on its circle, so half the width overlaps the ring and half lies
        // outside it.
        canvas.drawCircle(mCircleCenter.x, mCircleCenter.y, mOuterRadius, mPaint);
        canvas.drawCircle(mCircleCenter.x, mCircleCenter.y, mInnerRadius, mPaint);
    }
}
