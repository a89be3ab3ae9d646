/*
 * Draws a row of rounded bars whose heights rise and fall at random speeds, like a level meter.
 * While dancing, each onDraw asks doInvalidateInInterval to post one handler message, no sooner
 * than mDanceInterval ms after the last one. The handler advances every bar in moveToNextState,
 * invalidates and records the time. That draw, message, invalidate loop continues until
 * setDanceState(false) stops onDraw from scheduling. Bar sizes and height limits come from
 * onLayout, so the animation depends on a completed layout.
 */
package com.miui.player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.R;

import java.util.Random;

public class VideoDanceBar extends View {
    /**
     * volume is the bar's current height in pixels, volSpeed the signed change per step, and
     * volGap the floor at which the bar turns upward.
     */
    static class Bar {
        int volume;
        int volSpeed;
        int volGap;
    }

    private static final int MESSAGE_INVALIDATE = 1;
    private final Bar[] mBars;
    private final int mBarCount;
    private final int mDanceInterval;
    private final int mSpeedMax;
    private final int mSpeedMin;

    private Paint mPaint;
    private int mInteWidth;
    private int mRectWidth;
    private int mGapMax;
    private int mDanceMinHeight;
    private float mCornerRadii;
    private boolean mIsDancing = false;
    private RectF mRect;
    private Handler mHandler;
    private int mWidth;
    private int mHeight;
    private Random mRandom = new Random();
    private static final float WIDTH_FACTOR = 0.5f;

    private int mDanceMaxHeight;
    private long mLastTimeInvalid;

    public VideoDanceBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by position in the styleable: 0 color, 1 bar count, 2 interval in
        // ms, 3 maximum speed, 4 minimum speed.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DanceBarIndicator);

        mBarCount = ta.getInteger(1, 4);
        mDanceInterval = ta.getInteger(2, 40);
        mSpeedMax = ta.getInteger(3, 15);
        mSpeedMin = ta.getInteger(4, 5);
        int paintColor = ta.getColor(0,
                context.getResources().getColor(R.color.dance_bar_color));
        ta.recycle();
        mPaint = new Paint();
        mPaint.setColor(paintColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);

        mBars = new Bar[mBarCount];
        for (int i = 0; i < mBars.length; i++) {
            mBars[i] = new Bar();
        }
        mRect = new RectF();
        mCornerRadii = getResources().getDimensionPixelSize(R.dimen.video_dance_bar_corner_radii);
        // Bound to the looper of the thread that constructs the view, so steps and invalidation
        // run on that thread.
        mHandler = new Handler(Looper.myLooper()) {

            @Override
            public void handleMessage(Message msg) {
                moveToNextState();
                invalidate();
                mLastTimeInvalid = SystemClock.uptimeMillis();
            }
        };
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mHeight = getHeight();
        mWidth = getWidth();
        // Fits N bars and N-1 gaps of half a bar into the width. Width 100 with 4 bars gives
        // 100/5.5, which truncates to 18 px bars and 9 px gaps, for 99 px in total.
        mRectWidth = (int) (mWidth / (mBarCount + (mBarCount - 1) * WIDTH_FACTOR));
        mInteWidth = (int) (mRectWidth * WIDTH_FACTOR);
        mGapMax = mHeight / 2;
        mDanceMaxHeight = mHeight;
        // Using the bar width as the lowest floor keeps a rounded bar at least as tall as it is
        // wide.
        mDanceMinHeight = mRectWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < mBars.length; i++) {
            // Bars grow up from the bottom edge; every volume starts at 0, so the bars are flat
            // until the first step.
            mRect.set(i * mRectWidth + i * mInteWidth, mHeight - mBars[i].volume, (i + 1)
                    * mRectWidth
                    + i * mInteWidth, mHeight);
            canvas.drawRoundRect(mRect, mCornerRadii, mCornerRadii, mPaint);
        }

        if (mIsDancing) {
            doInvalidateInInterval();
        }
    }

    public void setDanceState(boolean isPlaying) {
        // Stopping only clears the flag, so a message already posted still moves the bars one more
        // step; bars then freeze rather than reset.
        if (mIsDancing && !isPlaying) {
            mIsDancing = false;
        } else if (!mIsDancing && isPlaying) {
            mIsDancing = true;
            doInvalidateInInterval();
        }
    }

    private void moveToNextState() {
        for (Bar b : mBars) {
            b.volume += b.volSpeed;
            // The first step always lands here, since volume, speed and gap start at 0. The new
            // upward speed is mSpeedMin+1 to mSpeedMax, 6 to 15 by default, and nextInt needs
            // mSpeedMax greater than mSpeedMin. With height 40 and bar width 18, mGapMax is 20, so
            // the next floor is 19 or 20.
            if (b.volume <= b.volGap) {
                b.volume = b.volGap;
                b.volSpeed = mRandom.nextInt(mSpeedMax - mSpeedMin) + 1 + mSpeedMin;
                b.volGap = (mRandom.nextInt(Math.max(mGapMax - mDanceMinHeight, 1)) + mDanceMinHeight) + 1;
            } else if (b.volume >= mDanceMaxHeight) {
                b.volume = mDanceMaxHeight;
                b.volSpeed = -(mRandom.nextInt(mSpeedMax - mSpeedMin) + 1 + mSpeedMin);
            }
        }
    }

    private void doInvalidateInInterval() {
        // Keeps at most one message pending, so repeated draws do not stack extra steps.
        if (mHandler.hasMessages(MESSAGE_INVALIDATE)) {
            return;
        }
        long nowTime = SystemClock.uptimeMillis();
        long timeDiff = nowTime - mLastTimeInvalid;
        // Posts at once when the interval has passed; otherwise it waits out the rest. With an
        // interval of 40 and the last step 15 ms ago, the delay is 25 ms.
        if (timeDiff >= mDanceInterval || timeDiff < 0) {
            mHandler.sendEmptyMessage(MESSAGE_INVALIDATE);
        } else {
            mHandler.sendEmptyMessageDelayed(MESSAGE_INVALIDATE, mDanceInterval - (timeDiff));
        }
    }
}
