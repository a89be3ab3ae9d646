package com.miui.player.view.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The support library's pager, plus its scroll state, the object of the page shown, and a way for
 * content inside a page (a web page) to keep a touch gesture for itself.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
    private int mScrollState = SCROLL_STATE_IDLE;
    /**
     * Set by requestTouchControl for the gesture under way; every new gesture clears it.
     */
    private boolean mTouchControlled;

    private final OnPageChangeListener mScrollStateListener = new SimpleOnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Added first, so the state is current when the other listeners hear of a change.
        super.addOnPageChangeListener(mScrollStateListener);
    }

    /**
     * Removes the listeners added by callers; the pager keeps tracking its scroll state.
     */
    @Override
    public void clearOnPageChangeListeners() {
        super.clearOnPageChangeListeners();
        super.addOnPageChangeListener(mScrollStateListener);
    }

    /**
     * One of SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING and SCROLL_STATE_SETTLING.
     */
    public int getScrollState() {
        return mScrollState;
    }

    /**
     * The object the adapter made for the page at position while that page is the one shown, or
     * null.
     */
    public Object getCurrentItem(int position) {
        android.support.v4.view.PagerAdapter adapter = getAdapter();
        return adapter instanceof PagerAdapter ? ((PagerAdapter) adapter).getPrimaryItem(position) : null;
    }

    /**
     * Asks the pager to leave the current touch gesture to the content of the page, so that a
     * horizontal move scrolls the content instead of turning the page. Refused (false) while the
     * user is already dragging the pager.
     */
    public boolean requestTouchControl() {
        if (mScrollState == SCROLL_STATE_DRAGGING) {
            return false;
        }
        mTouchControlled = true;
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchControlled = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mTouchControlled) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
