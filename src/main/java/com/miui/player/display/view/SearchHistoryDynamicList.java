/*
 * A dynamic list that adds a search-history header item on every bind and binds that header's view
 * itself. It also gives that header its own divider drawable.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;

public class SearchHistoryDynamicList extends BaseDynamicList {

    /**
     * The header info returned by addHeaderView; it is matched by identity, not by content.
     */
    private DisplayRecyclerView.FixedViewInfo mHeader;

    public SearchHistoryDynamicList(Context context) {
        this(context, null);
    }

    public SearchHistoryDynamicList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchHistoryDynamicList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean onBindHeaderView(View view, int position, DisplayItem item) {
        DisplayRecyclerView.FixedViewInfo fixedViewInfo = getHeaderFixedViewInfo(position);
        // Only the header added by this class is bound here, as a SearchHistoryHeader at position
        // 0 with no saved state; returning true marks it as handled, and other headers return
        // false.
        if (fixedViewInfo == mHeader) {
            ((SearchHistoryHeader) view).bindItem(fixedViewInfo.mDisplayItem, 0, null);
            return true;
        }
        return false;
    }

    @Override
    protected int onGetHeaderDivider(int position, int divider) {
        // The search-history header gets the list item background as its divider, and every other
        // header keeps the divider passed in.
        if (getHeaderFixedViewInfo(position) == mHeader) {
            return R.drawable.display_list_item_bg;
        }
        return divider;
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle savedStates) {
        // The header is added before the base bind runs, so it is already registered when the list
        // binds its content.
        mHeader = addHeaderView(DisplayItem.createDisplayItem("header_list_searchhistory"));

        super.onBindItem(item, position, savedStates);
    }
}
