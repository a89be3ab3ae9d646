/*
 * Supplies colors and a stroke width for the now-playing default album picture. It draws three
 * layers with the paint and geometry of AbstractAlbumDefaultDrawable: a filled background
 * rectangle, filled outer and inner circles, and strokes around both circles. Each draw method
 * sets the paint style and color itself because all three share mPaint.
 */
package com.miui.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.miui.player.R;

public class NowplayingAlbumDefaultDrawable extends AbstractAlbumDefaultDrawable {
    public static final String TAG = "NowplayingAlbumDefaultDrawable";
    public static final int HEADERID = R.drawable.nowplaying_default_header;

    protected int mColorBackground;
    protected int mColorCircle;
    protected int mColorCircleStroke;
    protected int mCircleStrokeWidth;

    public NowplayingAlbumDefaultDrawable(Context contex) {
        super(contex, HEADERID);
        mColorBackground = mContext.getResources().getColor(R.color.nowplaying_default_background);
        mColorCircle = mContext.getResources().getColor(R.color.nowplaying_default_circle);
        mColorCircleStroke = mContext.getResources().getColor(R.color.nowplaying_default_circle_stroke);
        // The stroke width is only applied in drawCircleStroke; a FILL paint does not use it.
        mCircleStrokeWidth = mContext.getResources().getDimensionPixelSize(R.dimen.abstract_album_default_circle_stroke_width);
    }

    @Override
    public void drawBackground(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColorBackground);
        canvas.drawRect(mRectCanvas, mPaint);
    }

    @Override
    public void drawCircle(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColorCircle);
        // Both circles share one color and the center mCircleCenter, differing only in radius.
        canvas.drawCircle(mCircleCenter.x, mCircleCenter.y, mOuterRadius, mPaint);
        canvas.drawCircle(mCircleCenter.x, mCircleCenter.y, mInnerRadius, mPaint);
    }

    @Override
    public void drawCircleStroke(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mCircleStrokeWidth);
        mPaint.setColor(mColorCircleStroke);
        canvas.drawCircle(mCircleCenter.x, mCircleCenter.y, mOuterRadius, mPaint);
        canvas.drawCircle(mCircleCenter.x, mCircleCenter.y, mInnerRadius, mPaint);
    }
}
