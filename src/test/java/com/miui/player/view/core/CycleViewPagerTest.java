/*
 * Checks that CycleViewPager, which pages over virtual positions wrapping round its adapter,
 * reports real adapter positions to callers and to page-change listeners. Pages is a minimal
 * adapter whose count the test can change before calling insertItem.
 */
package com.miui.player.view.core;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pager runs over virtual positions; callers see real ones, as BannerCard uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class CycleViewPagerTest {

    /**
     * Adds one View per position, tagged with that position, and removes it again on destroy;
     * mCount is not final so the test can grow the data set.
     */
    static final class Pages extends PagerAdapter {
        int mCount;

        Pages(int count) {
            mCount = count;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = new View(container.getContext());
            view.setTag(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Test
    public void realPositionGoesRoundAndListenersSeeRealPositions() {
        CycleViewPager pager = new CycleViewPager(RuntimeEnvironment.getApplication());
        Pages pages = new Pages(3);
        // Starts on real position 2 of 3, as the next assertion checks.
        pager.setAdapter(pages, 2);
        final List<Integer> selected = new ArrayList<>();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });

        assertEquals(2, pager.getRealPosition());
        // getAdapter reports the real count of 3, not the range of virtual positions the pager
        // runs over.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setNextItem();
        // Next from the last real position, 2, wraps round to 0.
        assertEquals(0, pager.getRealPosition());
        pager.setNextItem();
        // The listener saw 0 and then 1, real positions, for the two moves.
        assertEquals(Arrays.asList(0, 1), selected);

        // two pages come in before the one shown (1): it moves to 3
        pages.mCount = 5;
        // insertItem returns the shown page's new real position, and getRealPosition reports the
        // same value afterwards.
        assertEquals(3, pager.insertItem(Arrays.asList(2, 0)));
        assertEquals(3, pager.getRealPosition());
    }
}
