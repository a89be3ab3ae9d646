/*
 * Draws one filled wave layer sized to the WaveView it holds. setMaxAmplitude takes amplitude
 * samples, keeps a randomized peak, and at most every 400 ms pushes a point of alternating sign to
 * the front of mAmpPoints. Each draw moves every point right by time*mSpeed and sets its y from an
 * amplitude interpolated between the last two peaks, scaled by a sine envelope that peaks at
 * mid-width. Points past the right edge are dropped. The left anchor, the points and the right
 * anchor are joined with cubic curves, closed along the bottom, and drawn shifted by mPivotY.
 * start resets the filled flag and stop clears the points.
 */
package com.miui.player.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.SystemClock;

import java.util.LinkedList;
import java.util.Random;

final class Wave {

    /**
     * Used only to size the closing segment, one fifth of the width, before any point has left the
     * screen.
     */
    private static final int COUNT_SAMPLE_POINT = 5;
    private static final int INTERVAL_ADD_POINT = 400;// add new point interval
    private static final int ONPOIONT_ANIMATION_DURATION = 2000;

    /**
     * Normalizing scale: an interpolated amplitude equal to this shifts a point by a full view
     * height at mid-width.
     */
    public final static int MAX_AMPLITUDE = 50000;

    /**
     * Left and right anchors on the center line; draw resets their coordinates every frame.
     */
    private final SamplePoint mStart;
    private final SamplePoint mEnd;
    private final LinkedList<SamplePoint> mAmpPoints = new LinkedList<SamplePoint>();

    /**
     * Reused in every draw so no Point is allocated per frame.
     */
    private final Point mTmpPoint1 = new Point();
    private final Point mTmpPoint2 = new Point();

    private final WaveView mView;
    private final Random mRandom = new Random(System.currentTimeMillis());

    private final int mColor;
    private final int mSpanX;
    private final float mPivotY;
    private final float mSpeed;

    private int mMaxAmplitude;
    private boolean mSamplePointFull;
    private int mCurrentAmplitude;
    private int mLastAmplitude;
    private long mLastPointAddTime;
    /**
     * Sign of the next pushed point; it flips after each push, so neighbouring points sit on
     * opposite sides of the center line.
     */
    private boolean mLastBoolean;

    public Wave(WaveView view, int color, float pivotY, int spanX, float speed, boolean isTop) {
        mView = view;
        mPivotY = pivotY;
        mSpanX = spanX;
        mSpeed = speed;
        mLastBoolean = isTop;
        mColor = color;
        mStart = new SamplePoint(100, 0, 0);
        mEnd = new SamplePoint(0, 0, 0);
    }

    public boolean setMaxAmplitude(int amp) {
        // Scales the input by a random 0.5 to 1.0: amp 10000 becomes 5000 to 10000. Only the
        // largest value since the last push is kept.
        final int fakeAmp = (int) ((0.5f + 0.5f * mRandom.nextFloat()) * amp);
        if (fakeAmp > mMaxAmplitude) {
            mMaxAmplitude = fakeAmp;
        }
        // After more than 400 ms, the stored peak becomes the new target, the old target becomes
        // the start of the interpolation, and the peak resets; true tells the caller that a point
        // was added.
        if (SystemClock.elapsedRealtime() - mLastPointAddTime > INTERVAL_ADD_POINT) {
            mLastPointAddTime = SystemClock.elapsedRealtime();
            addToPoints(mMaxAmplitude * (mLastBoolean ? 1 : -1));
            mLastAmplitude = mCurrentAmplitude;
            mCurrentAmplitude = mMaxAmplitude;
            mMaxAmplitude = 0;
            mLastBoolean = !mLastBoolean;
            return true;
        } else {
            return false;
        }
    }

    public void addToPoints(int amplitude) {
        // New points start at x 0 at the head, so the list runs from the newest, leftmost point to
        // the oldest, rightmost one. The y value is replaced on the next computeSamplePoints.
        mAmpPoints.addFirst(new SamplePoint(amplitude, 0, mView.getHeight() / 2));
    }

    public void draw(long time, Canvas canvas, Paint paint, Path path) {
        final int width = mView.getWidth();
        final int height = mView.getHeight();
        final float centerY = height / 2.0f;

        mEnd.x = width;
        mEnd.y = (int) centerY;
        mStart.x = 0;
        mStart.y = (int) centerY;

        paint.setColor(mColor);

        // Points shift right by time*mSpeed pixels, truncated to an int, before the path is built.
        computeSamplePoints((int) (time * mSpeed));

        path.moveTo(mStart.x, mStart.y);
        // Draw wave
        if (mAmpPoints.size() > 0) {
            SamplePoint lastPoint = mStart;
            for (SamplePoint p : mAmpPoints) {
                mTmpPoint1.set(lastPoint.x, lastPoint.y);
                mTmpPoint2.set(p.x, p.y);
                drawBezier(mTmpPoint1, mTmpPoint2, path, mSpanX);
                lastPoint = p;
            }
            // After points have started leaving the right edge, the last curve runs to the right
            // anchor. Before that, it ends on the center line one fifth of the width past the
            // newest curve end: 200 px for width 1000.
            if (mSamplePointFull) {
                drawBezier(mTmpPoint2, mEnd, path, mSpanX);
            } else {
                final int gap = width / COUNT_SAMPLE_POINT;
                mTmpPoint1.set(mTmpPoint2.x + gap, (int) centerY);
                drawBezier(mTmpPoint2, mTmpPoint1, path, mSpanX);
            }
        }
        // back to bottom right and bottom left
        path.lineTo(mEnd.x, mEnd.y);
        path.lineTo(width, height);
        path.lineTo(0, height);
        path.close();

        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // Shifts the layer by height*(mPivotY-0.5): a pivot of 0.5 leaves it centered, and 0.75
        // moves it down a quarter of the height.
        canvas.translate(0, height * (mPivotY - 0.5f));
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    public void start() {
        mSamplePointFull = false;
    }

    public void stop() {
        mAmpPoints.clear();
    }

    private void computeSamplePoints(int deltaX) {
        final int width = mView.getWidth();
        final int height = mView.getHeight();
        final float halfX = width / 2.0f;
        final float centerY = height / 2.0f;

        // Interpolates linearly over the 400 ms since the last push: from 0 toward 20000, 200 ms
        // in gives 10000. The fraction is not clamped, so without a new push it keeps moving past
        // mCurrentAmplitude.
        float animatingAmpltitude = mLastAmplitude
                + (mCurrentAmplitude - mLastAmplitude)
                * (SystemClock.elapsedRealtime() - mLastPointAddTime)
                / (float) INTERVAL_ADD_POINT;
        for (SamplePoint p : mAmpPoints) {
            final int sign = p.amplitude < 0 ? -1 : 1;
            p.x += deltaX;
            // All points share one magnitude and take only their sign from the stored amplitude.
            // The sine factor is 1 at mid-width and 0 at both edges, so with width 1000 a point at
            // x 500 moves fully and one at x 0 not at all.
            p.y = (int) (centerY + sign * animatingAmpltitude / MAX_AMPLITUDE * height
                    * Math.sin(Math.PI / 2 * (1 - Math.abs(halfX - p.x) / halfX)));
        }

        // The tail holds the rightmost points; once any point is dropped, the wave counts as
        // filled until start clears the flag.
        while (mAmpPoints.size() > 0 && mAmpPoints.getLast().x >= width) {
            mAmpPoints.removeLast();
            mSamplePointFull = true;
        }
    }

    // Draw the bezier line
    private void drawBezier(Point p1, Point p2, Path path, int spanX) {
        if (p1 == null || p2 == null || path == null) {
            return;
        }
        // Joins the path to the segment start before the curve; the path is usually already there.
        path.lineTo(p1.x, p1.y);
        // p1's right
        int actualSpanX = spanX;
        // Caps each control handle at half the horizontal distance so the handles do not cross:
        // spanX 40 with points 50 px apart uses 25.
        if (Math.abs(p2.x - p1.x) < 2 * spanX) {
            actualSpanX = Math.abs(p2.x - p1.x) / 2;
        }
        // p2's left
        path.cubicTo(p1.x + actualSpanX, p1.y, p2.x - actualSpanX, p2.y, p2.x, p2.y);
    }
}
