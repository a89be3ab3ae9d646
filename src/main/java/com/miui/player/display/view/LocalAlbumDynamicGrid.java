/*
 * Shows albums in a grid that follows the saved album sort preference: incoming data is sorted
 * before the base update, and a sort change saves the choice, re-sorts the shown children and
 * refreshes every row.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.util.AttributeSet;

import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.Sorter;

/**
 * Local tab > Albums in grid mode
 */
public class LocalAlbumDynamicGrid extends BaseDynamicGrid implements FilterSortCard.OnSortChangedListener {
    public LocalAlbumDynamicGrid(Context context) {
        this(context, null);
    }

    public LocalAlbumDynamicGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalAlbumDynamicGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void updateData(DisplayItem displayItem, int dirtyStart, int dirtyLength) {
        Sorter.sortAlbum(
                displayItem.children,
                Sorter.readSortFilter(Sorter.PREF_SORT_ALBUM),
                Sorter.readSortDesc(Sorter.PREF_SORT_ALBUM));
        super.updateData(displayItem, dirtyStart, dirtyLength);
    }

    @Override
    public void onSortChanged(int sort, boolean descending) {
        // The saved direction comes from isSortDesc(sort), while the in-memory sort uses the
        // descending argument; the whole raw data set is then refreshed.
        Sorter.saveSortInfo(Sorter.PREF_SORT_ALBUM, sort, Sorter.isSortDesc(sort));
        Sorter.sortAlbum(getDisplayItem().children, sort, descending);
        getAdapter().notifyRawDataSetChanged();
    }
}
