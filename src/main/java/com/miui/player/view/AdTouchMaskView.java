/*
 * Records the screen-absolute coordinates of the most recent touch on this view, so callers can
 * later ask where it was tapped. The default View touch handling still decides whether each event
 * is consumed.
 */
package com.miui.player.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AdTouchMaskView extends View {
    private Point mClickPosition;

    public AdTouchMaskView(Context context) {
        super(context);
    }

    public AdTouchMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdTouchMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * One Point is reused across events. Raw coordinates are relative to the screen, not to this
     * view, and are truncated to int.
     */
    private void initClickPosition(MotionEvent event) {
        if (mClickPosition == null) {
            mClickPosition = new Point();
        }
        mClickPosition.set((int) event.getRawX(), (int) event.getRawY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handle = super.onTouchEvent(event);
        initClickPosition(event);
        return handle;
    }

    /**
     * Returns (0,0) until a touch arrives. The same Point instance is returned each time, so later
     * touches overwrite what callers hold.
     */
    public Point getClickPosition() {
        if (mClickPosition == null) {
            mClickPosition = new Point(0, 0);
        }
        return mClickPosition;
    }
}
