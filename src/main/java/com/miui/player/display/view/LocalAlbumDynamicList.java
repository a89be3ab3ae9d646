/*
 * Alphabet-indexed album list that keeps albums in the saved sort order. beforeUpdateData sorts
 * incoming children; onSortChanged re-sorts the shown children, refreshes the rows, saves the
 * choice and rebuilds the alphabet; the alphabet index appears only when albums are sorted by name
 * in ascending order.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.util.AttributeSet;

import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.Sorter;

/**
 * Local tab > Albums in list mode
 */
public class LocalAlbumDynamicList extends IndexableDynamicList implements FilterSortCard.OnSortChangedListener {

    public LocalAlbumDynamicList(Context context) {
        this(context, null);
    }

    public LocalAlbumDynamicList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalAlbumDynamicList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onSortChanged(int sort, boolean descending) {
        DisplayItem displayItem = getDisplayItem();
        if (displayItem == null || displayItem.children == null) {
            return;
        }
        Sorter.sortAlbum(displayItem.children, sort, descending);
        getAdapter().notifyRawDataSetChanged();
        Sorter.saveSortInfo(Sorter.PREF_SORT_ALBUM, sort, descending);
        updateAlphabet();
    }

    @Override
    protected void beforeUpdateData(DisplayItem displayItem) {
        if (displayItem.children != null) {
            int sortFilter =
                    Sorter.readSortFilter(Sorter.PREF_SORT_ALBUM);
            Sorter.sortAlbum(displayItem.children, sortFilter,
                    Sorter.isSortDesc(sortFilter));
        }
    }

    @Override
    protected boolean isAlphabetVisible() {
        // The base class can hide the index outright; only when it allows the index is the saved
        // sort checked.
        boolean alphabetVisible = super.isAlphabetVisible();
        if (!alphabetVisible) {
            return false;
        }
        int sortFilter =
                Sorter.readSortFilter(Sorter.PREF_SORT_ALBUM);
        // only show alphabet if album is sorting by asc order
        return sortFilter == Sorter.SORT_BY_NAME && !Sorter.isSortDesc(sortFilter);
    }
}
