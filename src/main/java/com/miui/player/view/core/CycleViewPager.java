package com.miui.player.view.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pager that goes round: after the last page comes the first again. The pager itself runs over
 * many copies of the pages (virtual positions); the adapter and the page change listeners of the
 * callers only ever see real positions, virtual position modulo the page count.
 */
public class CycleViewPager extends ViewPager {
    /**
     * How many copies of the pages the pager runs over; it starts in the middle one.
     */
    private static final int COPY_COUNT = 10000;

    private PagerAdapter mAdapter;
    private CycleAdapter mCycleAdapter;
    private final List<OnPageChangeListener> mListeners = new ArrayList<OnPageChangeListener>();

    private final OnPageChangeListener mDispatcher = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int realPosition = toRealPosition(position);
            for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(mListeners)) {
                listener.onPageScrolled(realPosition, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            int realPosition = toRealPosition(position);
            for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(mListeners)) {
                listener.onPageSelected(realPosition);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(mListeners)) {
                listener.onPageScrollStateChanged(state);
            }
        }
    };

    public CycleViewPager(Context context) {
        this(context, null);
    }

    public CycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.addOnPageChangeListener(mDispatcher);
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void clearOnPageChangeListeners() {
        mListeners.clear();
    }

    /**
     * Same as setAdapter(adapter, 0); null removes the adapter.
     */
    @Override
    public void setAdapter(android.support.v4.view.PagerAdapter adapter) {
        setAdapter((PagerAdapter) adapter, 0);
    }

    /**
     * Shows the adapter's pages starting at startRealPosition (taken modulo the page count).
     */
    public void setAdapter(PagerAdapter adapter, int startRealPosition) {
        mAdapter = adapter;
        mCycleAdapter = adapter != null ? new CycleAdapter(adapter) : null;
        super.setAdapter(mCycleAdapter);
        if (mCycleAdapter != null) {
            setCurrentItem(toVirtualPosition(startRealPosition), false);
        }
    }

    /**
     * The caller's adapter, whose count is the real page count.
     */
    @Override
    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public int getRealPosition() {
        return toRealPosition(getCurrentItem());
    }

    /**
     * Takes in pages the adapter's data now holds at the given (new) positions, keeping the page
     * shown. Returns the real position that page has now.
     */
    public int insertItem(List<Integer> positions) {
        int realPosition = getRealPosition();
        List<Integer> sorted = new ArrayList<Integer>(positions);
        Collections.sort(sorted);
        for (int position : sorted) {
            if (position <= realPosition) {
                realPosition++;
            }
        }
        mCycleAdapter.notifyDataSetChanged();
        setCurrentItem(toVirtualPosition(realPosition), false);
        return realPosition;
    }

    /**
     * Scrolls on to the next page; after the last page comes the first.
     */
    public void setNextItem() {
        setCurrentItem(getCurrentItem() + 1, true);
    }

    private int toRealPosition(int virtualPosition) {
        return mCycleAdapter != null ? mCycleAdapter.toRealPosition(virtualPosition) : 0;
    }

    /**
     * A position in the middle copy, so there is room to go round either way.
     */
    private int toVirtualPosition(int realPosition) {
        int count = mCycleAdapter != null ? mCycleAdapter.mRealCount : 0;
        return count > 1 ? COPY_COUNT / 2 * count + realPosition % count : 0;
    }

    /**
     * Runs the pager over the copies and hands real positions to the caller's adapter.
     */
    private final class CycleAdapter extends android.support.v4.view.PagerAdapter {
        private final PagerAdapter mInner;
        /**
         * The caller's count as of the last notifyDataSetChanged, so that the pager's count only
         * changes when it is told.
         */
        int mRealCount;

        CycleAdapter(PagerAdapter inner) {
            mInner = inner;
            mRealCount = inner.getCount();
        }

        int toRealPosition(int virtualPosition) {
            return mRealCount > 0 ? virtualPosition % mRealCount : 0;
        }

        @Override
        public int getCount() {
            return mRealCount > 1 ? mRealCount * COPY_COUNT : mRealCount;
        }

        @Override
        public void notifyDataSetChanged() {
            mRealCount = mInner.getCount();
            super.notifyDataSetChanged();
        }

        /**
         * After a change every page is made again, since the real position of each virtual one
         * may have moved.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mInner.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return mInner.instantiateItem(container, toRealPosition(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mInner.destroyItem(container, toRealPosition(position), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mInner.setPrimaryItem(container, toRealPosition(position), object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mInner.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mInner.isViewFromObject(view, object);
        }
    }
}
