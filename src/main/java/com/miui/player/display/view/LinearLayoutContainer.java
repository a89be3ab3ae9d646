/*
 * Keeps a list of child card views in step with the children of a bound DisplayItem. It reuses
 * existing views by index, removes extras and creates new ones through DisplayFactory. The same
 * list carries lifecycle calls (resume, pause, stop, recycle) down to each child. In horizontal
 * orientation, the list also drives an extra measure pass that gives each child an equal share of
 * the width, based on the "column_num" parameter. Partial updates go to whichever child's item is
 * an ancestor of each payload's item.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.miui.player.display.model.DisplayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持单行和多行，内容布局采用动态inflate的形式添加进来
 */
public class LinearLayoutContainer extends BaseLinearLayoutCard {
    private static final String TAG = "LinearLayoutContainer";
    /**
     * Column count read from the item's "column_num" parameter on each non-empty bind; zero skips
     * the equal-width pass in onMeasure.
     */
    private int mColumnCount;
    /**
     * Child views in the same order as displayItem.children; each is cast to IDisplay, so only
     * views implementing it can live here.
     */
    private ArrayList<View> mContent = new ArrayList<>();

    public LinearLayoutContainer(Context context) {
        super(context);
    }

    public LinearLayoutContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem displayItem, int position, Bundle args) {
        super.onBindItem(displayItem, position, args);
        // A null item, null children and empty children all count as zero, and zero removes every
        // child view.
        int childSize = displayItem != null && displayItem.children != null ? displayItem.children.size() : 0;
        if (childSize == 0) {
            for (View child : mContent) {
                removeView(child);
            }
            mContent.clear();
            return;
        }
        int oldSize = mContent.size();
        mColumnCount = displayItem.uiType.getParamInt("column_num");
        // Example: 3 old views and 5 children rebind views 0 to 2 and then create 3 and 4; 5 old
        // views and 3 children rebind 0 to 2 and then remove 4 and 3.
        int minSize = Math.min(oldSize, childSize);
        //复用子部件
        for (int i = 0; i < minSize; i++) {
            View view = mContent.get(i);
            DisplayItem child = displayItem.children.get(i);
            IDisplay display = (IDisplay) view;
            display.bindItem(child, i, args);
            // A rebound child is resumed here when the card is already resumed, so it matches the
            // container's state.
            if (mDisplayHelper.isResumed()) {
                display.resume();
            }
        }

        //如果复用完后没有有子部件,移除无用的子部件
        if (childSize < oldSize) {
            // Removal runs from the end so each index still points at the right view while
            // mContent shrinks.
            for (int i = oldSize - 1; i >= childSize; i--) {
                removeView(mContent.remove(i));
            }
            return;
        }

        //小于则新建子部件
        for (int i = oldSize; i < childSize; i++) {
            DisplayItem child = displayItem.children.get(i);
            View view = DisplayFactory.create(LayoutInflater.from(getContext()), this, child.uiType.getTypeId(), getDisplayContext());
            mColumnCount = displayItem.uiType.getParamInt("column_num");
            // Zero width with weight 1 makes LinearLayout split the row evenly; this cast expects
            // the factory to give the view LinearLayout.LayoutParams.
            if (getOrientation() == HORIZONTAL) {
                ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = 1f;
                ((LinearLayout.LayoutParams) view.getLayoutParams()).width = 0;
            }
            addView(view);
            IDisplay display = (IDisplay) view;
            // Newly created children, like reused children, receive their index i.
            display.bindItem(child, i, args);
            if (mDisplayHelper.isResumed()) {
                display.resume();
            }
            mContent.add(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getOrientation() != HORIZONTAL) {
            return;
        }
        if (mColumnCount != 0) {
            // Example: a measured width of 1080 with 20 padding on each side and 3 columns gives
            // (1080-40)/3 = 346 px per child; integer division drops any remainder.
            int childWidth = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / mColumnCount;
            int widthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
            for (View view : mContent) {
                // Children are measured again after super, so the EXACTLY column width replaces
                // the width from the first pass while the height spec stays as given.
                view.measure(widthSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    public void onRecycle() {
        // Recycles each child through clear(); the views stay attached and listed, so a later bind
        // can reuse them by index.
        clear();
    }

    @Override
    public void onResume() {
        for (View view : mContent) {
            IDisplay display = (IDisplay) view;
            display.resume();
        }
    }

    @Override
    public void onPause() {
        for (View view : mContent) {
            IDisplay display = (IDisplay) view;
            display.pause();
        }
    }

    @Override
    public void onStop() {
        for (View view : mContent) {
            IDisplay display = (IDisplay) view;
            display.stop();
        }
    }

    private void clear() {
        for (View view : mContent) {
            IDisplay display = (IDisplay) view;
            display.recycle();
        }
    }

    @Override
    public boolean onPartialUpdate(DisplayItem displayItem, int position, List<DisplayPayload> payloads) {
        // Working copy: getPayload removes each payload it hands out, so whatever is left at the
        // end was claimed by no child.
        List<DisplayPayload> copy = new ArrayList<>(payloads.size());
        copy.addAll(payloads);
        //将payload对应到具体的item
        int size = mContent.size();
        for (int i = 0; i < size; i++) {
            IDisplay display = (IDisplay) mContent.get(i);
            List<DisplayPayload> payloadList = getPayload(display.getDisplayItem(), copy);
            if (payloadList.isEmpty()) {
                continue;
            }

            // Each child gets position 0 and only its own payloads; one refusal ends the whole
            // update with false.
            boolean applyPayload = display.partialUpdate(display.getDisplayItem(), 0, payloadList);
            if (!applyPayload) {
                return false;
            }
            if (copy.isEmpty()) {
                break;
            }
        }
        // True only when every payload found a child; an empty payload list also returns true.
        return copy.isEmpty();
    }

    private List<DisplayPayload> getPayload(DisplayItem displayItem, List<DisplayPayload> payloads) {
        List<DisplayPayload> ret = new ArrayList<>();
        for (int i = 0; i < payloads.size(); i++) {
            // The climb starts at the payload item's parent, so a child matches only when its item
            // is a strict ancestor of the payload's item.
            DisplayItem parent = payloads.get(i).mDisplayItem.parent;
            while (displayItem != parent && parent != null) {
                parent = parent.parent;
            }
            if (displayItem == parent) {
                ret.add(payloads.get(i));
                // Removing in place and stepping i back keeps the next payload from being skipped;
                // this also drains the caller's copy.
                payloads.remove(i);
                i--;
            }
        }
        return ret;
    }
}
