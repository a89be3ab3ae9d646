/*
 * Keeps a set of checked row ids for a dynamic list and shows it on the row views. A row click
 * flips the row's id in the set, updates that view, and then tells the listener. Each child view
 * gets its check mark from the set whenever it is bound. After every data update the set is cut
 * down to the ids still in the list. setItemChecked only changes the set, so whoever calls it must
 * redraw the rows and call notifyCheckChanged.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.miui.player.display.model.DisplayItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Dynamic list whose rows are Checkable: a click on a row toggles it. The checked rows are kept by
 * item id, so they survive a reload of the list; ids that leave the list leave the checked set.
 */
public class CheckableDynamicList extends IndexableDynamicList {

    public interface OnItemCheckChangedListener extends com.miui.player.display.view.OnItemCheckChangedListener {
    }

    /**
     * Ids, not positions or views, so a check stays with its row when views are reused or rows
     * move.
     */
    private final Set<String> mCheckedIds = new HashSet<>();
    private OnItemCheckChangedListener mListener;

    private final OnClickListener mItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            DisplayItem item = ((IDisplay) view).getDisplayItem();
            // The new state comes from the set rather than from the view, so the set decides even
            // if the view shows something stale.
            boolean checked = !mCheckedIds.contains(item.id);
            setItemChecked(item, checked);
            ((Checkable) view).setChecked(checked);
            notifyCheckChanged();
        }
    };

    public CheckableDynamicList(Context context) {
        this(context, null);
    }

    public CheckableDynamicList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableDynamicList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemCheckChangedListener(OnItemCheckChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle state) {
        super.onBindItem(item, position, state);
        // Each bind sets the shared click listener again, so rows built for the new item also
        // toggle.
        setItemOnClickListener(mItemClickListener);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        // A recycled list may next show other rows, so old checks must not carry over.
        mCheckedIds.clear();
    }

    @Override
    protected void onBindChildItem(View view, int index, DisplayItem items) {
        super.onBindChildItem(view, index, items);
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(mCheckedIds.contains(((IDisplay) view).getDisplayItem().id));
        }
    }

    @Override
    protected void afterUpdateData(DisplayItem item) {
        super.afterUpdateData(item);
        // Drops the checks of rows that are gone.
        Set<String> ids = new HashSet<>();
        if (item.children != null) {
            for (DisplayItem child : item.children) {
                ids.add(child.id);
            }
        }
        // The listener hears only of a real drop: with checks {a, b} and new rows a, c the set
        // becomes {a} and it is told; with rows a, b, c nothing changes and it is not.
        if (mCheckedIds.retainAll(ids)) {
            notifyCheckChanged();
        }
    }

    protected void setItemChecked(DisplayItem item, boolean checked) {
        if (checked) {
            mCheckedIds.add(item.id);
        } else {
            mCheckedIds.remove(item.id);
        }
    }

    protected void notifyCheckChanged() {
        if (mListener != null) {
            mListener.onCheckChanged();
        }
    }

    public int getCheckedItemCount() {
        return mCheckedIds.size();
    }

    public int getAllItemCount() {
        DisplayItem item = getDisplayItem();
        // 0 before any item is bound or when the item has no children.
        return item != null && item.children != null ? item.children.size() : 0;
    }

    /**
     * Checks or unchecks every row and redraws the rows on screen.
     */
    public void setAllChecked(boolean checked) {
        mCheckedIds.clear();
        DisplayItem item = getDisplayItem();
        if (checked && item != null && item.children != null) {
            for (DisplayItem child : item.children) {
                mCheckedIds.add(child.id);
            }
        }
        // Redraws all rows, since each bind reads its mark from the set.
        getAdapter().notifyDataSetChanged();
        notifyCheckChanged();
    }

    /**
     * The checked rows in list order.
     */
    public List<DisplayItem> getSortedCheckedItems() {
        List<DisplayItem> result = new ArrayList<>();
        DisplayItem item = getDisplayItem();
        if (item != null && item.children != null) {
            for (DisplayItem child : item.children) {
                // Walks the children rather than the set, which gives list order and skips ids no
                // longer present.
                if (mCheckedIds.contains(child.id)) {
                    result.add(child);
                }
            }
        }
        return result;
    }
}
