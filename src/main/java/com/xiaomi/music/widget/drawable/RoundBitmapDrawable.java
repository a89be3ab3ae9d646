/*
 * Draws a bitmap in a shape by filling that shape with a BitmapShader rather than clipping the
 * canvas. The constructor binds the shader to the paint once. onBoundsChange rebuilds the shader
 * matrix so the bitmap stretches over the new bounds, and draw passes the stored bounds and paint
 * to the CanvasOP, which picks the shape. setAlpha and setColorFilter act on that same paint.
 */
package com.xiaomi.music.widget.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap stretched to the bounds, in the shape that its CanvasOP draws (a circle, a
 * rounded rectangle), with anti-aliased edges.
 */
public class RoundBitmapDrawable extends Drawable {

    /**
     * Draws the shape into bounds with paint, whose shader holds the bitmap.
     */
    public interface CanvasOP {
        void draw(Canvas canvas, RectF bounds, Paint paint);
    }

    public static CanvasOP createCircleClip() {
        return new CanvasOP() {
            @Override
            public void draw(Canvas canvas, RectF bounds, Paint paint) {
                // Uses the shorter side: bounds of 100x60 give radius 30, a circle centred in the
                // bounds, and the ends of the longer side stay undrawn.
                float radius = Math.min(bounds.width(), bounds.height()) / 2;
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
            }
        };
    }

    public static CanvasOP createRoundRectClip(final float radius) {
        return new CanvasOP() {
            @Override
            public void draw(Canvas canvas, RectF bounds, Paint paint) {
                // One radius serves both x and y, so each corner is a quarter circle.
                canvas.drawRoundRect(bounds, radius, radius, paint);
            }
        };
    }

    private final Bitmap mBitmap;
    private final CanvasOP mOp;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final BitmapShader mShader;
    private final Matrix mMatrix = new Matrix();
    private final RectF mBounds = new RectF();

    public RoundBitmapDrawable(Bitmap bitmap, CanvasOP op) {
        mBitmap = bitmap;
        mOp = op;
        // CLAMP repeats the edge pixels past the bitmap's edges.
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(mShader);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mBounds.set(bounds);
        // Scale first, then translate. A 200x100 bitmap in bounds (10,20)-(110,70) is scaled by
        // 0.5 and 0.5 and then moved to (10,20), so it covers the bounds exactly; aspect ratio is
        // not kept.
        mMatrix.setScale(mBounds.width() / mBitmap.getWidth(), mBounds.height() / mBitmap.getHeight());
        mMatrix.postTranslate(mBounds.left, mBounds.top);
        mShader.setLocalMatrix(mMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        // mBounds is empty until onBoundsChange runs, so nothing shows before bounds are set.
        mOp.draw(canvas, mBounds, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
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
        // TRANSLUCENT because the area outside the shape stays transparent and the edges are
        // anti-aliased.
        return PixelFormat.TRANSLUCENT;
    }
}
