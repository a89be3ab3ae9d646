/*
 * Scroll header for the local list. On each bind it inserts a header_list_localitems child at the
 * front of its frame, passing on the bound item's next_url, and keeps that child in mContentList
 * so that lifecycle calls and scroll events reach it. After each measure it works out its scroll
 * limits. The bottom limit is zero. The top limit is minus its measured height plus a pinned
 * height found by searching its view tree for a LocalSubEntryCard. The getters expose these limits
 * through the IScrollHeader interface.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.view.core.ScrollHeaderLayout;

import java.util.ArrayList;
import java.util.List;

public class LocalListHeader extends BaseFrameLayoutCard implements ScrollHeaderLayout.IScrollHeader,
        ScrollHeaderLayout.OnScrollListener {
    /**
     * mScrollInit is not assigned in this class, so getScrollInit returns zero unless a subclass
     * sets it.
     */
    protected int mScrollInit;
    protected int mScrollTop;
    protected int mScrollBottom;

    private List<IDisplay> mContentList = new ArrayList<IDisplay>();
    
    public LocalListHeader(Context context) {
        this(context, null);
    }

    public LocalListHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalListHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void onBindItem(DisplayItem data, int offset, Bundle state) {
        // Cleared first so that lifecycle calls reach only the child added by this bind.
        mContentList.clear();
        super.onBindItem(data, offset, state);
        
        DisplayItem localItems = DisplayItem.createDisplayItem("header_list_localitems");
        localItems.next_url = data.next_url;
        View v = DisplayFactory.create(LayoutInflater.from(getContext()), this,
                localItems.uiType.getTypeId(), getDisplayContext());
        IDisplay display = (IDisplay) v;
        display.bindItem(localItems, offset, state);
        // Index 0 puts the child first in drawing order, behind any views already in the frame.
        addView(v, 0);
        mContentList.add(display);
    }
    
    @Override
    public void onRecycle() {
        super.onRecycle();
        for (IDisplay child : mContentList) {
            child.recycle();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (IDisplay child : mContentList) {
            child.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (IDisplay child : mContentList) {
            child.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (IDisplay child : mContentList) {
            child.resume();
        }
    }

    @Override
    public void onScroll(int l, int t, int oldl, int oldt) {
        // Only children that are scroll listeners get the values, passed on unchanged.
        for (IDisplay child : mContentList) {
            if (child instanceof ScrollHeaderLayout.OnScrollListener) {
                ((ScrollHeaderLayout.OnScrollListener) child).onScroll(l, t, oldl, oldt);
            }
        }
    }

    @Override
    public int getScrollInit() {
        return mScrollInit;
    }

    @Override
    public int getScrollTop() {
        return mScrollTop;
    }

    @Override
    public int getScrollBottom() {
        return mScrollBottom;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        getResources().getDimensionPixelSize(R.dimen.display_list_item_height);
        mScrollBottom = 0;

        int topLine = calculateSuspensionHeaderHeight(this);
        // Example: a measured height of 600 with topLine 450 gives mScrollTop -150; with topLine 0
        // it becomes -600.
        mScrollTop = -getMeasuredHeight() + topLine;
    }

    // Height of the part that stays pinned, found by looking for the sub entry card
    private int calculateSuspensionHeaderHeight(ViewGroup viewGroup) {
        // Depth-first search in child order that stops at the first hit. A LocalSubEntryCard
        // directly in viewGroup returns its own height. A hit inside a nested group returns this
        // header's measured height minus the inner result, because getMeasuredHeight always reads
        // this header and not the nested group.
        for (int i = 0, len = viewGroup.getChildCount(); i < len; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof LocalSubEntryCard) {
                return child.getMeasuredHeight();
            } else if (child instanceof ViewGroup) {
                if (((ViewGroup) child).getChildCount() > 0) {
                    int layoutHeight = calculateSuspensionHeaderHeight((ViewGroup) child);
                    if (layoutHeight > 0) {
                        // Example: header 600 tall, card 150 tall inside one child group; the
                        // inner call returns 150 and this returns 450.
                        return getMeasuredHeight() - layoutHeight;
                    }
                }
            }
        }
        // Zero when no sub-entry card is found; onMeasure then uses the full negative measured
        // height as the top limit.
        return 0;
    }

}
