package com.miui.player.view.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of the display cards; swiping between pages can be turned off, leaving page changes to
 * code (tabs).
 */
public class DisplayViewPager extends ViewPager {
    private boolean mPagingEnabled = true;

    public DisplayViewPager(Context context) {
        this(context, null);
    }

    public DisplayViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onTouchEvent(ev);
    }
}
