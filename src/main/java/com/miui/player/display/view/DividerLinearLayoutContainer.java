/*
 * Card that turns each child of its item into a display view, stacks them, and passes resume,
 * pause, stop and recycle on to them. mContent is the list of children it created, and each bind
 * replaces them.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;

import java.util.ArrayList;

/**
 * 提供一个支持上下分割线的容器。
 */

public class DividerLinearLayoutContainer extends BaseLinearLayoutCard {
    /**
     * Child views created by the latest bind, in order; clear recycles and removes them.
     */
    private ArrayList<View> mContent = new ArrayList<View>();

    public DividerLinearLayoutContainer(Context context) {
        super(context);
    }

    public DividerLinearLayoutContainer(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public DividerLinearLayoutContainer(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    public void onBindItem(DisplayItem displayItem, int position, Bundle savedState) {
        super.onBindItem(displayItem,position, savedState);
        // Recycles and removes the previous bind's children before the new ones are built.
        clear();
        // A null children list leaves the container empty.
        if (displayItem.children != null) {
            final int count = displayItem.children.size();
            for (int i = 0; i < count; i++) {
                DisplayItem cd = displayItem.children.get(i);
                // Every child gets the same position and saved state as the container.
                View child = DisplayFactory.create(LayoutInflater.from(getContext()),
                        this, cd.uiType.getTypeId(), getDisplayContext());
                IDisplay display = (IDisplay)child;
                display.bindItem(cd, position, savedState);
                // Every child except the last gets a divider background; for three children,
                // indices 0 and 1 get one.
                if (i < count - 1) {
                    child.setBackgroundResource(R.drawable.display_list_item_thick_divider);
                }
                // A child added while the container is already resumed would miss onResume, so it
                // is resumed here.
                if (mDisplayHelper.isResumed()) {
                    display.resume();
                }
                addView(child);
                mContent.add(child);
            }
        }
    }

    @Override
    public void onRecycle() {
        clear();
    }


    @Override
    public void onResume() {
        for (View view : mContent) {
            if (view instanceof IDisplay) {
                ((IDisplay) view).resume();
            }
        }
    }

    @Override
    public void onPause() {
        for (View view : mContent) {
            if (view instanceof IDisplay) {
                ((IDisplay) view).pause();
            }
        }
    }

    @Override
    public void onStop() {
        for (View view : mContent) {
            if (view instanceof IDisplay) {
                ((IDisplay) view).stop();
            }
        }
    }


    /**
     * Each child display is recycled before it is removed from the layout.
     */
    private void clear() {
        for (View child : mContent) {
            if (child instanceof IDisplay) {
                ((IDisplay) child).recycle();
            }
            removeView(child);
        }
        mContent.clear();
    }

    private static final String TAG = "DividerLinearLayoutContainer";
}
