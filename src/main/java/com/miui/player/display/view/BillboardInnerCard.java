/*
 * Inner billboard card with one banner cell and three song-list cells. Binding sends the first
 * child to the banner. Only when there are exactly four children are the remaining three sent to
 * the list cells, with reordered positions. Recycle, pause, stop and resume first run the
 * superclass step and then pass the same call to all four cells.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.cell.BillboardSongListItemCell;
import com.miui.player.display.view.cell.ImageItemCell;

import java.util.List;

public class BillboardInnerCard extends BaseLinearLayoutCard {
    private static final String TAG = "BillboardInnerCard";

    /**
     * One banner child plus three list children.
     */
    private static final int BILLBOARD_HEADER_CHILD_COUNT = 4;

    @BindView(R.id.first)
    protected BillboardSongListItemCell mFirst;
    @BindView(R.id.second)
    protected BillboardSongListItemCell mSecond;
    @BindView(R.id.third)
    protected BillboardSongListItemCell mThird;
    @BindView(R.id.banner)
    protected ImageItemCell mBanner;

    public BillboardInnerCard(Context context) {
        this(context, null);
    }

    public BillboardInnerCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BillboardInnerCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle params) {
        super.onBindItem(item, position, params);

        List<DisplayItem> children = item.children;
        // With no children nothing is bound, and the cells keep whatever they showed before.
        if (children != null && !children.isEmpty()) {
            // Banner
            DisplayItem displayItem = children.get(0);
            mBanner.bindItem(displayItem, 0, params);

            // 3 list
            if (children.size() == BILLBOARD_HEADER_CHILD_COUNT) {
                // Each cell keeps its own child in order but receives a swapped position: mFirst
                // gets 1, mSecond gets 0 and mThird gets 2.
                int[] reorders = new int[]{1, 0, 2};
                // The sublist skips the banner child, so index 0 here is children index 1.
                List<DisplayItem> children1 = children.subList(1, children.size());

                DisplayItem displayItem1 = children1.get(0);
                mFirst.bindItem(displayItem1, reorders[0], params);
                DisplayItem displayItem2 = children1.get(1);
                mSecond.bindItem(displayItem2, reorders[1], params);
                DisplayItem displayItem3 = children1.get(2);
                mThird.bindItem(displayItem3, reorders[2], params);
            }
        }
    }

    @Override
    public void onRecycle() {
        super.onRecycle();

        // Every cell is recycled, including list cells that were not rebound on the last pass.
        mFirst.recycle();
        mSecond.recycle();
        mThird.recycle();
        mBanner.recycle();
    }

    @Override
    public void onPause() {
        super.onPause();

        mFirst.pause();
        mSecond.pause();
        mThird.pause();
        mBanner.pause();
    }

    @Override
    public void onStop() {
        super.onStop();

        mFirst.stop();
        mSecond.stop();
        mThird.stop();
        mBanner.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        mFirst.resume();
        mSecond.resume();
        mThird.resume();
        mBanner.resume();
    }
}
