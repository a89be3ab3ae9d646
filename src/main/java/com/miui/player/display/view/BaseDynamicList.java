/*
 * Turns a LoaderRecyclerView into a vertical list. onBindItem installs a LinearLayoutManager and,
 * unless blank_divider is 1, picks a thick or normal divider. updateData is final and wraps the
 * superclass update between two empty hooks that subclasses override. Footers the superclass
 * leaves unhandled are bound from their own FixedViewInfo item.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.display.model.DisplayItem;

public class BaseDynamicList extends LoaderRecyclerView {

    public BaseDynamicList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseDynamicList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseDynamicList(Context context) {
        this(context, null);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle state) {
        super.onBindItem(item, position, state);

        setLayoutManager(new LinearLayoutManager(getContext()));
        int blankDivider = item.uiType.getParamInt("blank_divider");
        // With blank_divider 1, setUseThickDivider is skipped, so whatever divider setting was
        // already in place stays.
        if (blankDivider == 1) {
            return;
        }

        setUseThickDivider(item.uiType.getParamInt("list_thick_divider") == 1);
    }

    /**
     * Hook run just before the superclass applies new data; empty by default.
     */
    protected void beforeUpdateData(DisplayItem item) {

    }

    /**
     * Hook run right after the superclass update returns; empty by default.
     */
    protected void afterUpdateData(DisplayItem item) {

    }

    @Override
    public final void updateData(DisplayItem item, int position, int count) {
        // updateData is final so subclasses can add to it only through these hooks, and cannot
        // change their order around the superclass call.
        beforeUpdateData(item);
        super.updateData(item, position, count);
        afterUpdateData(item);
    }

    @Override
    protected boolean onBindFooterView(View footerView, int position, DisplayItem item) {
        /**
         * set it to the pre-defined footer area
         */
        boolean handled = super.onBindFooterView(footerView, position, item);
        // Non-IDisplay footers are left unhandled and false is returned.
        if (!handled) {//Unsupported
            DisplayRecyclerView.FixedViewInfo footerViewInfo = getFooterFixedViewInfo(position);
            if (footerView instanceof IDisplay) {
                ((IDisplay) footerView).bindItem(footerViewInfo.mDisplayItem, position, null);
                handled = true;
            }
        }

        return handled;
    }
}
