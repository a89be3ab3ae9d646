/*
 * Animates a row of vertical bars that bounce between a minimum height and the view's full height.
 * Layout derives bar width, spacing and height limits from the view size. Each handler message
 * moves every bar one step and repaints. onDraw queues the next message while dancing, so frames
 * come about every mDanceInterval ms until setDanceState(false). Each bar is drawn as three
 * stacked bands, fading towards its top.
 */
package com.miui.player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.R;

import java.util.Random;

public class DanceBar extends View {

    private final static int MESSAGE_INVALIDATE = 0x1;

    private final int mSpeedMin;
    private final int mSpeedMax;
    private final int mDanceInterval;
    private Paint mPaint;
    private Rect mRect;

    private boolean mIsDancing = false;

    private int mDanceMinHeight;
    private int mDanceMaxHeight;

    private int mHeight;
    private int mInteWidth;
    private int mGapMax;
    private int mRectWidth;
    private int mWidth;
    private long mLastTimeInvalid;
    private Random mRandom = new Random();

    private final int mBarCount;
    private final Bar[] mBars;
    private boolean mNeedInitStatus = false;
    /**
     * Starting heights as fractions of the full height, cycled across the bars. With four bars
     * they start at 0.5, 1, 0.67 and 0.5 of the height.
     */
    private float[] mInitRate = new float[]{0.5f, 1f, 0.67f};
    private Handler mHandler;

    public DanceBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DanceBarIndicator);
        mBarCount = array.getInteger(1, 4);
        mDanceInterval = array.getInteger(2, 40);
        mSpeedMax = array.getInteger(3, 15);
        mSpeedMin = array.getInteger(4, 5);
        int color = array.getColor(0,
                context.getResources().getColor(R.color.dance_bar_color));
        array.recycle();

        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);

        mBars = new Bar[mBarCount];
        for (int i = 0; i < mBars.length; i++) {
            mBars[i] = new Bar();
        }

        mRect = new Rect();

        // Bound to the looper of the constructing thread. Each message steps the bars, repaints
        // and records the time, which spaces the next frame.
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                moveToNextState();
                invalidate();
                mLastTimeInvalid = SystemClock.uptimeMillis();
            }

        };
    }

    public void needInitStatus() {
        mNeedInitStatus = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mHeight = getHeight();
        mWidth = getWidth();

        // Each bar is one unit wide with two-unit gaps, so n bars span n + 2(n-1) units. With 4
        // bars and width 100, a unit is 10 px and the bars start at x 0, 30, 60 and 90.
        mRectWidth = mWidth / (mBarCount + (mBarCount - 1) * 2);
        mInteWidth = mRectWidth * 2;
        // Upper limit for the random floor a falling bar turns back at, used in moveToNextState.
        mGapMax = mHeight / 2;

        mDanceMaxHeight = mHeight;
        mDanceMinHeight = mRectWidth;
        // A request from needInitStatus waits until sizes are known, because initState needs
        // mDanceMaxHeight.
        if (mNeedInitStatus) {
            initState();
            mNeedInitStatus = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < mBars.length; i++) {
            mPaint.setAlpha(200);
            // volume is the bar's top, measured up from the bottom. The solid band starts
            // mDanceMinHeight below the top, a half-strength band of mDanceMinHeight/2 sits above
            // it, and a faint band fills the rest up to the top.
            mRect.set(mRectWidth * i + mInteWidth * i,
                    mHeight - mBars[i].volume + mDanceMinHeight,
                    mRectWidth * (i + 1) + mInteWidth * i, mHeight);
            canvas.drawRect(mRect, mPaint);

            mPaint.setAlpha(100);
            mRect.set(mRectWidth * i + mInteWidth * i,
                    mHeight - mBars[i].volume + mDanceMinHeight / 2,
                    mRectWidth * (i + 1) + mInteWidth * i,
                    mHeight - mBars[i].volume + mDanceMinHeight);
            canvas.drawRect(mRect, mPaint);

            mPaint.setAlpha(25);
            mRect.set(mRectWidth * i + mInteWidth * i, mHeight - mBars[i].volume,
                    mRectWidth * (i + 1) + mInteWidth * i,
                    mHeight - mBars[i].volume + mDanceMinHeight / 2);
            canvas.drawRect(mRect, mPaint);
        }

        // Drawing while dancing queues the next frame; together with the handler this forms the
        // animation loop.
        if (mIsDancing) {
            doInvalidateInInterval();
        }
    }

    public void setDanceState(boolean state) {
        // Stopping only clears the flag. A message already queued still runs one more step.
        if (mIsDancing && !state) {
            mIsDancing = false;
        } else if (!mIsDancing && state) {
            mIsDancing = true;
            doInvalidateInInterval();
        }
    }

    private void moveToNextState() {
        for (Bar bar : mBars) {
            // Bars rise until full height, then fall until their floor, with speeds from
            // mSpeedMin+1 to mSpeedMax per step. With the defaults 5 and 15, nextInt(10)+1+5 gives
            // 6 to 15.
            bar.volume += bar.volSpeed;
            if (bar.volume <= bar.volGap) {
                bar.volume = bar.volGap;
                bar.volSpeed = (mRandom.nextInt(mSpeedMax - mSpeedMin) + 1 + mSpeedMin);
                // The new floor is random, from mDanceMinHeight+1 to mDanceMinHeight + max(mGapMax
                // - mDanceMinHeight, 1). The max keeps nextInt's bound positive when a bar unit
                // exceeds half the height.
                bar.volGap = mDanceMinHeight
                        + (mRandom.nextInt(Math.max(mGapMax - mDanceMinHeight, 1)) + 1);
            } else if (bar.volume >= mDanceMaxHeight) {
                bar.volume = mDanceMaxHeight;
                bar.volSpeed = -(mRandom.nextInt(mSpeedMax - mSpeedMin) + 1 + mSpeedMin);
            }
        }
    }

    /**
     * Drops every bar to the minimum with zero speed, without repainting. The next step then gives
     * each bar a rising speed.
     */
    public void resetState() {
        for (Bar bar : mBars) {
            bar.volGap = mDanceMinHeight;
            bar.volSpeed = 0;
            bar.volume = mDanceMinHeight;
        }
    }

    private void doInvalidateInInterval() {
        // Keeps at most one frame message queued.
        if (mHandler.hasMessages(MESSAGE_INVALIDATE)) {
            return;
        }
        // A full interval already passed, or a negative elapsed time, posts at once; otherwise the
        // rest of the interval is waited. Example: 15 ms since the last frame with a 40 ms
        // interval waits 25 ms.
        long delay = SystemClock.uptimeMillis() - mLastTimeInvalid;
        if (delay >= mDanceInterval || delay < 0) {
            mHandler.sendEmptyMessage(MESSAGE_INVALIDATE);
        } else {
            mHandler.sendEmptyMessageDelayed(MESSAGE_INVALIDATE, mDanceInterval - delay);
        }
    }

    public void initState() {
        final int length = mInitRate.length;

        for (int i = 0; i < mBars.length; i++) {
            Bar bar = mBars[i];
            bar.volGap = (int) (mDanceMaxHeight * mInitRate[i % length]);
            bar.volSpeed = 0;
            bar.volume = bar.volGap;
        }
        // One step runs at once so every bar picks a speed and a new floor before the first draw.
        moveToNextState();
        invalidate();
    }

    static class Bar {
        int volGap;
        int volSpeed;
        int volume;

    }
}
