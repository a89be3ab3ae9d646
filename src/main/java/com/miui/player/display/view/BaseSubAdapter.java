package com.miui.player.display.view;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;

/**
 * Flattens a static list or grid item into adapter rows: an optional header row bound with the
 * item itself, the rows of the subclass, then an optional blank footer row that carries the
 * divider closing the section. For example, with a header and a footer, 3 actual rows give
 * positions 0 (header), 1..3 (actual rows 0..2) and 4 (footer).
 */
public abstract class BaseSubAdapter implements DisplayRecyclerView.SubAdapter {
    private static final int NO_HEADER = -1;

    protected final DisplayItem mItem;
    /**
     * The header row gets a background without a divider line.
     */
    protected boolean mHideHeaderDivider;
    private int mHeaderTypeId = NO_HEADER;
    private final DisplayItem mFooter;

    public BaseSubAdapter(DisplayItem item, boolean haveFooter) {
        mItem = item;
        mFooter = haveFooter ? DisplayItem.createDisplayItem("blank") : null;
    }

    public void setHeaderTypeId(int typeId) {
        mHeaderTypeId = typeId;
    }

    public int getHeaderCount() {
        return mHeaderTypeId != NO_HEADER ? 1 : 0;
    }

    public int getFooterCount() {
        return mFooter != null ? 1 : 0;
    }

    private boolean isHeader(int position) {
        return position < getHeaderCount();
    }

    private boolean isFooter(int position) {
        return mFooter != null && position == getItemCount() - 1;
    }

    @Override
    public int getBindPosition(int subAdapterPosition) {
        if (isHeader(subAdapterPosition) || isFooter(subAdapterPosition)) {
            return 0;
        }
        return subAdapterPosition - getHeaderCount();
    }

    @Override
    public int getItemViewTypeId(int subAdapterPosition) {
        if (isHeader(subAdapterPosition)) {
            return mHeaderTypeId;
        }
        if (isFooter(subAdapterPosition)) {
            return mFooter.uiType.getTypeId();
        }
        return getActualItemViewTypeId(subAdapterPosition - getHeaderCount());
    }

    @Override
    public DisplayItem getItemData(int subAdapterPosition) {
        if (isHeader(subAdapterPosition)) {
            return mItem;
        }
        if (isFooter(subAdapterPosition)) {
            return mFooter;
        }
        return getActualItemData(subAdapterPosition - getHeaderCount());
    }

    @Override
    public int getDividerResourceId(int subAdapterPosition, int defaultSetting) {
        if (isHeader(subAdapterPosition)) {
            return mHideHeaderDivider ? R.drawable.display_list_item_bg_nodivider : R.drawable.display_list_item_bg;
        }
        if (isFooter(subAdapterPosition)) {
            return defaultSetting;
        }
        int position = subAdapterPosition - getHeaderCount();
        return getActualItemDivider(position, getActualItemViewTypeId(position));
    }

    protected abstract int getActualItemViewTypeId(int position);

    protected abstract DisplayItem getActualItemData(int position);

    protected abstract int getActualItemDivider(int position, int viewType);
}
