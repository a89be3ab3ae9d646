package com.miui.player.view.core;

import android.view.ViewGroup;

/**
 * Adapter of the app's {@link ViewPager}. It remembers which page the pager shows, for
 * {@link ViewPager#getCurrentItem(int)}.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
    private int mPrimaryPosition = -1;
    private Object mPrimaryItem;

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mPrimaryPosition = position;
        mPrimaryItem = object;
    }

    /**
     * The object instantiateItem made for the page shown, when it is at position; else null.
     */
    Object getPrimaryItem(int position) {
        return position == mPrimaryPosition ? mPrimaryItem : null;
    }
}
