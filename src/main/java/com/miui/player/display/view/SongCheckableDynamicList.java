/*
 * A checkable song list that, when its item names a sort key other than Sorter.PREF_SORT_SONG,
 * adds a sort-bar header and keeps the child songs ordered by the saved sort. onBindItem registers
 * that header before the base class binds. beforeUpdateData sorts incoming children by the stored
 * filter and direction. onSortChanged re-sorts the current children in place, refreshes the
 * adapter, saves the choice and updates the alphabet index. The sort bar is told apart from other
 * headers by comparing FixedViewInfo references with mHeaderSortBar, both when binding a header
 * and when choosing its divider.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.Sorter;

public class SongCheckableDynamicList extends CheckableDynamicList implements FilterSortCard.OnSortChangedListener {
    public SongCheckableDynamicList(Context context) {
        this(context, null);
    }

    public SongCheckableDynamicList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SongCheckableDynamicList(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Set by onBindItem only when the sort bar is added. Header binding and divider lookup find
     * the sort bar by reference equality with this value.
     */
    DisplayRecyclerView.FixedViewInfo mHeaderSortBar;

    /**
     * Returns true only for the sort bar. It first seeds the bar with the saved filter and
     * direction and registers this list as its listener. Every other header returns false.
     */
    @Override
    protected boolean onBindHeaderView(View header, int index, DisplayItem item) {
        boolean result = false;
        if (getHeaderFixedViewInfo(index) == mHeaderSortBar) {
            FilterSortCard meta = (FilterSortCard) header;
            String sortUIName = item.uiType.getParamString("sort_name");
            meta.setSortInfo(Sorter.readSortFilter(sortUIName), Sorter.readSortDesc(sortUIName));
            meta.setOnSortChangedListener(this);
            meta.bindItem(item, 0, null);
            result = true;
        }
        return result;
    }

    @Override
    public void onBindItem(DisplayItem item, int channel, Bundle extras) {
        String uiName = item.uiType.getParamString("sort_name");
        // Example: sort_name empty, or equal to Sorter.PREF_SORT_SONG, adds no bar. Any other name
        // adds it before super.onBindItem runs, so the header is registered before the base
        // binding.
        if (!TextUtils.isEmpty(uiName) && !Sorter.PREF_SORT_SONG.equals(uiName)) {
            mHeaderSortBar = addHeaderView(DisplayItem.createDisplayItem("header_list_filteritem"));
        }
        super.onBindItem(item, channel, extras);
    }

    @Override
    protected void beforeUpdateData(DisplayItem item) {
        // This does not check PREF_SORT_SONG, so children are sorted even when no sort bar was
        // added. Only a missing sort name or null children skip the sort.
        if (TextUtils.isEmpty(item.uiType.getParamString("sort_name")) || item.children == null) {
            return;
        }
        // Apply the saved sort order to the incoming children.
        String sortUIName = item.uiType.getParamString("sort_name");
        Sorter.sortSong(item.children, Sorter.readSortFilter(sortUIName), Sorter.readSortDesc(sortUIName));
    }

    @Override
    public void onSortChanged(int filter, boolean desc) {
        // No item or no children means there is nothing to reorder, so nothing is saved either.
        DisplayItem item = getDisplayItem();
        if (item == null || item.children == null) {
            return;
        }
        Sorter.sortSong(item.children, filter, desc);
        getAdapter().notifyRawDataSetChanged();
        Sorter.saveSortInfo(item.uiType.getParamString("sort_name"), filter, desc);
        // This runs after saveSortInfo, and isAlphabetVisible reads the sort back through
        // Sorter.readSortFilter and readSortDesc.
        updateAlphabet();
    }

    @Override
    protected int onGetHeaderDivider(int index, int originDivider) {
        DisplayRecyclerView.FixedViewInfo info = getHeaderFixedViewInfo(index);
        // The sort bar gets a background with no padding or spacing; other headers keep the base
        // divider.
        if (mHeaderSortBar == info) {
            return R.drawable.display_list_item_bg_nopadding_nospacing;
        }
        return super.onGetHeaderDivider(index, originDivider);
    }

    @Override
    protected boolean isAlphabetVisible() {
        boolean result = super.isAlphabetVisible();
        if (!result) {
            return false;
        }

        DisplayItem display = getDisplayItem();
        String uiName = display.uiType.getParamString("sort_name");
        // With no sort name, the base result stands. Otherwise, filter SORT_BY_NAME with desc
        // false shows the index, while desc true or any other filter hides it.
        if (uiName != null) {
            result = (Sorter.readSortFilter(uiName) == Sorter.SORT_BY_NAME) && !Sorter.readSortDesc(uiName);
        }
        return result;
    }
}
