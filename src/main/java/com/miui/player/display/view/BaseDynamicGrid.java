/*
 * Turns a LoaderRecyclerView into a grid set up from the bound DisplayItem's uiType params: an
 * optional header, a column count and spacing at the row edges. onBindItem runs the superclass
 * bind first and then configures the grid. It keeps the header it adds in mHeaderViewInfo, which
 * onBindHeaderView later matches by identity to decide whether it binds that header itself.
 * GridSpacingItemDecoration pads only the first and last column and skips header positions.
 * Footers the superclass does not handle are bound straight from their FixedViewInfo item.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.cell.ListHeader;
import com.miui.player.util.Configuration;

public class BaseDynamicGrid extends LoaderRecyclerView {
    private RecyclerView.ItemDecoration mItemDecoration;
    /**
     * Header added by the latest onBindItem with show_header set; stays null if no such item was
     * bound.
     */
    DisplayRecyclerView.FixedViewInfo mHeaderViewInfo;

    public BaseDynamicGrid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseDynamicGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseDynamicGrid(Context context) {
        super(context);
    }

    @Override
    protected boolean onBindHeaderView(View headerView, int position, DisplayItem item) {
        boolean handled = false;
        DisplayRecyclerView.FixedViewInfo headerViewInfo = getHeaderFixedViewInfo(position);
        // Reference comparison, so only the header created in onBindItem is bound here; any other
        // header returns false.
        if (headerViewInfo == mHeaderViewInfo) {
            headerView.setBackground(null);
            // Horizontal padding is cleared when uiType is null or hide_header_divider is 0. The
            // similar album and playlist headers set it to 1, so they keep their padding.
            if (headerViewInfo.mDisplayItem.uiType == null
                    || headerViewInfo.mDisplayItem.uiType.getParamInt("hide_header_divider") == 0) {
                headerView.setPadding(0, headerView.getPaddingTop(), 0, headerView.getPaddingBottom());
            }

            ((IDisplay) headerView).bindItem(item, 0, null);
            // The cast to IDisplay just above throws ClassCastException for any other view; the
            // filter setup below also needs the parent to be a LoaderContainer.
            if (headerView instanceof ListHeader) {
                if (((ListHeader) headerView).needShowFilterInHeader()) {
                    ((ListHeader) headerView).setUpFilter((LoaderContainer)getParent());
                }
            }

            handled = true;
        }

        return handled;
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle state) {
        super.onBindItem(item, position, state);

        // item.uiType is dereferenced without a null check here, unlike in onBindHeaderView, so
        // bound items must carry a uiType.
        boolean showHeader = item.uiType.getParamInt("show_header") != 0;
        if (showHeader) {
            // Similar album and playlist grids get their own header type with the divider flag
            // set; every other grid gets the plain list header.
            if (TextUtils.equals(item.uiType.type, "grid_dynamic_similar_album")
                    || TextUtils.equals(item.uiType.type, "grid_dynamic_similar_playlist")) {
                DisplayItem headerItem = DisplayItem.createDisplayItem("header_list_similar_songgroup");
                headerItem.uiType.setParamInt("hide_header_divider", 1);
                mHeaderViewInfo = addHeaderView(headerItem);
            } else {
                DisplayItem headerItem = DisplayItem.createDisplayItem("header_list");
                mHeaderViewInfo = addHeaderView(headerItem);
            }
        }

        setGridHorizontalItemNum(item.uiType.getParamInt("grid_horizontal_item_num"));
        int columnNum = item.uiType.getParamInt("column_num");
        // column_num becomes the span count, and GridLayoutManager rejects values below 1, so the
        // param must be at least 1.
        setLayoutManager(new GridLayoutManager(getContext(), columnNum));

        // Removing the previous decoration first keeps repeated binds from stacking spacing on top
        // of spacing.
        if (mItemDecoration != null) {
            removeItemDecoration(mItemDecoration);
        }

        final int horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.list_content_padding_horizontal);
        // A zero spacing dimension leaves the grid without a decoration.
        if (horizontalSpacing > 0) {
            mItemDecoration = new GridSpacingItemDecoration(columnNum, horizontalSpacing);
            addItemDecoration(mItemDecoration);
        }

    }

    /**
     * Adds a fixed space on the outer side of the first and last column, and mirrors the sides
     * when Configuration reports RTL support.
     */
    private class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int columnCount;
        private int space;

        public GridSpacingItemDecoration(int columnCount, int space) {
            this.columnCount = columnCount;
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            int adapterPosition = parent.getChildAdapterPosition(view);


            // Header rows get no offsets, which leaves outRect at whatever RecyclerView passed in.
            if (getAdapter().isHeader(adapterPosition)) {
                return;
            }

            // Header count is subtracted so columns are counted from the first content item, and
            // each item is assumed to span one column. With 1 header and 3 columns, adapter
            // position 4 gives 3 % 3 = 0, the left edge in LTR, and position 6 gives column 2, the
            // right edge.
            int position = adapterPosition -getHeaderViewCount();
            int column = position % columnCount;

            if(column == 0) {
                if(Configuration.isSupportRTL()) {
                    outRect.right = space;
                } else {
                    outRect.left = space;
                }
            }
            // With columnCount 1 both branches match, so every item is padded on both sides.
            if(column == columnCount -1) {
                if(Configuration.isSupportRTL()) {
                    outRect.left = space;
                } else {
                    outRect.right = space;
                }
            }
        }
    }

    @Override
    protected boolean onBindFooterView(View footerView, int position, DisplayItem item) {
        /**
         * set it to the pre-defined footer area
         */
        boolean handled = super.onBindFooterView(footerView, position, item);
        // Fallback for footers the superclass did not bind: they get their own FixedViewInfo item
        // and the footer position. Footers that are not IDisplay stay unhandled.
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
