/*
 * Vertical card for the local music page that builds its own two children, a sub-entry item and a
 * local-song header item, in place of any children the bound item had. Each child view is created
 * through DisplayFactory, bound, resumed if the card is already resumed, added to the layout and
 * tracked in mContent, so that resume, pause, stop and recycle reach it. After inflation the card
 * pads itself below the status bar, and it moves vertically with scroll events from the scroll
 * header.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.miui.player.component.StatusBarHelper;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.view.core.ScrollHeaderLayout;

import java.util.ArrayList;
import java.util.List;

public class LocalLinearLayoutCard extends BaseLinearLayoutCard implements IImageLoaderRoot,
        ScrollHeaderLayout.OnScrollListener {

    private static final String TAG = "LocalLinearLayoutCard";

    private List<View> mContent = new ArrayList<View>();

    public LocalLinearLayoutCard(Context context) {
        this(context, null);
    }

    public LocalLinearLayoutCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalLinearLayoutCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        StatusBarHelper.setViewPaddingWithStatusBar(this);
    }

    @Override
    public void onBindItem(DisplayItem data, int offset, Bundle state) {
        // This runs before the parent bind, so the parent already sees the two fixed children and
        // the item's own children are dropped.
        initDisplayItem(data);
        super.onBindItem(data, offset, state);

        if (data.children == null) {
            return;
        }

        final int N = data.children.size();
        for (int i = 0; i < N; i++) {
            DisplayItem child = data.children.get(i);
            // The child's type id picks the view class; the cast below expects every created view
            // to implement IDisplay.
            View v = DisplayFactory.create(LayoutInflater.from(getContext()), this,
                    child.uiType.getTypeId(), getDisplayContext());
            IDisplay display = (IDisplay) v;
            display.bindItem(child, offset, state);
            // Without this, a card bound while already resumed would leave its new children
            // unresumed.
            if (mDisplayHelper.isResumed()) {
                display.resume();
            }
            addView(v);
            mContent.add(v);
        }
    }

    @Override
    public void onScroll(int l, int t, int oldl, int oldt) {
        // The whole card is translated by the first value the scroll callback reports.
        setTranslationY(l);
    }

    private void initDisplayItem(DisplayItem data) {
        // The children are replaced rather than appended, so every bind produces exactly these two
        // children.
        data.children = new ArrayList<DisplayItem>();
        data.children.add(DisplayItem.createDisplayItem("localsubentry"));
        data.children.add(DisplayItem.createDisplayItem("header_list_local_song"));
    }

    @Override
    public void onResume() {
        super.onResume();
        for (View v : mContent) {
            if (v instanceof IDisplay) {
                ((IDisplay) v).resume();
            }
        }
    }

    @Override
    public void onRecycle() {
        // Recycling means recycling and detaching every tracked child view.
        clear();
    }

    @Override
    public void onPause() {
        for (View v : mContent) {
            if (v instanceof IDisplay) {
                ((IDisplay) v).pause();
            }
        }
    }

    @Override
    public void onStop() {
        for (View v : mContent) {
            if (v instanceof IDisplay) {
                ((IDisplay) v).stop();
            }
        }
    }

    private void clear() {
        // Each tracked child is recycled before removal, and the list is emptied afterwards.
        for (View v : mContent) {
            if (v instanceof IDisplay) {
                ((IDisplay) v).recycle();
            }
            removeView(v);
        }
        mContent.clear();
    }

}
