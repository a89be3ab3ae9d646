/*
 * An indexable song list that adds a play-all header and, optionally, a download-entry header on
 * bind. It installs a long-click listener that starts multi-choice selection on this list. The
 * play-all header layout is chosen from uiType flags. When it is a SongListShufflePlayHeader, it
 * also serves as the sort control, calling back into onSortChanged. mSupportSort, set only in the
 * shuffle-play case with a sort name, decides whether beforeUpdateData orders incoming children by
 * the saved sort. After a sort change the list is re-sorted in place, the adapter is refreshed,
 * the choice is saved and the alphabet index is updated.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.Sorter;
import com.miui.player.display.model.UIType;
import com.miui.player.display.view.cell.SongListShufflePlayHeader;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.ActionHelper;
import com.xiaomi.music.online.model.Song;

public class SongDynamicList extends IndexableDynamicList implements FilterSortCard.OnSortChangedListener {

    /**
     * Becomes true only when onBindItem takes the shuffle-play branch with a non-empty sort_name.
     * The other branches leave its previous value, which starts as false.
     */
    private boolean mSupportSort;

    public SongDynamicList(Context context) {
        this(context, null);
    }

    public SongDynamicList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SongDynamicList(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Header registrations compared by reference in onBindHeaderView and onGetHeaderDivider.
     * onBindItem always sets mHeaderPlayAll, but sets mDownloadEntry only when has_downloadentry
     * is 1.
     */
    DisplayRecyclerView.FixedViewInfo mHeaderPlayAll, mHeaderSortBar, mDownloadEntry;

    /**
     * Always returns true, consuming the long click. Only views implementing IDisplay start
     * multi-choice.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (view instanceof IDisplay) {
                UIType uiType = getDisplayItem().uiType;
                // Example: filter_local 1 selects LOCAL_PREDICATE. Any other value, or a null
                // uiType, selects DEFAULT_PREDICATE.
                boolean showAddButton = (uiType != null && uiType.getParamInt("filter_local") == 1);
                DisplayItemUtils.startMultichoice(view, SongDynamicList.this, null, getDisplayItem(), showAddButton ? DisplayItemUtils.LOCAL_PREDICATE : DisplayItemUtils.DEFAULT_PREDICATE);

            }
            return true;
        }

    };
    /**
     * Shows the track long-click dialog in the display context's activity. The song and its queue
     * detail both come from the given item.
     */
    private void handleLongClick(DisplayItem item) {
        QueueDetail queueDetail = DisplayItemUtils.getSongQueueDetail(item);
        Song song = item.data.toSong();
        ActionHelper.showTrackItemLongClickDialog(getDisplayContext().getActivity(), song, queueDetail);
    }

    @Override
    protected boolean onBindHeaderView(View header, int index, DisplayItem item) {
        // Stays true for the three registered headers; only an unmatched header returns false.
        boolean result = true;
        DisplayRecyclerView.FixedViewInfo info = getHeaderFixedViewInfo(index);
        if (info == mHeaderSortBar) {
            FilterSortCard meta = (FilterSortCard) header;
            String sortUIName = item.uiType.getParamString("sort_name");
            meta.setSortInfo(Sorter.readSortFilter(sortUIName), Sorter.readSortDesc(sortUIName));
            meta.setOnSortChangedListener(this);
            meta.bindItem(item, 0, null);
        } else if (info == mHeaderPlayAll) {
            // Only a shuffle header gets the saved sort and this listener. Every play-all header
            // is then bound as a BaseRelativeLayoutCard.
            if (header instanceof SongListShufflePlayHeader) {
                SongListShufflePlayHeader shuffleHeader = (SongListShufflePlayHeader) header;
                String sortUIName = item.uiType.getParamString("sort_name");
                shuffleHeader.setSortInfo(Sorter.readSortFilter(sortUIName), Sorter.readSortDesc(sortUIName));
                shuffleHeader.setOnSortChangedListener(this);
            }
            ((BaseRelativeLayoutCard) header).bindItem(item, 0, null);
        } else if (info == mDownloadEntry) {
            ((DownloadEntryCard) header).bindItem(item, 0, null);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onBindItem(DisplayItem item, int channel, Bundle extras) {
        String headerKey;
        // is_doubleline takes precedence. Example: both flags 1 gives
        // "header_list_song_doubleline" and leaves mSupportSort unchanged.
        if (item.uiType.getParamInt("is_doubleline") == 1) {
            headerKey = "header_list_song_doubleline";
        } else if (item.uiType.getParamInt("is_shuffle_play") == 1) {
            headerKey = "header_list_song_shuffle";
            mSupportSort = !TextUtils.isEmpty(item.uiType.getParamString("sort_name"));
        } else {
            headerKey = "header_list_song";
        }
        // The play-all header is added on every bind; the download entry, if any, is added after
        // it.
        mHeaderPlayAll = addHeaderView(DisplayItem.createDisplayItem(headerKey));

        if (item.uiType.getParamInt("has_downloadentry") == 1) {
            mDownloadEntry = addHeaderView(DisplayItem.createDisplayItem("header_list_downloadentry"));
        }

        super.onBindItem(item, channel, extras);
        // The long-click listener is installed after the base binding completes.
        setItemOnLongClickListener(longClickListener);
    }

    @Override
    protected void beforeUpdateData(DisplayItem item) {
        // Gated on mSupportSort rather than on sort_name alone, so the double-line and plain
        // headers never sort incoming children.
        if (!mSupportSort || item.children == null) {
            return;
        }
        // Apply the saved sort order to the incoming children.
        String sortUIName = item.uiType.getParamString("sort_name");
        Sorter.sortSong(item.children, Sorter.readSortFilter(sortUIName), Sorter.readSortDesc(sortUIName));
    }

    @Override
    public void onSortChanged(int filter, boolean desc) {
        // A missing item or missing children ends the call before anything is sorted or saved.
        DisplayItem item = getDisplayItem();
        if (item == null || item.children == null) {
            return;
        }
        Sorter.sortSong(item.children, filter, desc);
        getAdapter().notifyRawDataSetChanged();
        Sorter.saveSortInfo(item.uiType.getParamString("sort_name"), filter, desc);
        // Runs after saveSortInfo, and isAlphabetVisible reads the sort back through Sorter.
        updateAlphabet();
    }

    @Override
    protected int onGetHeaderDivider(int index, int originDivider) {
        DisplayRecyclerView.FixedViewInfo info = getHeaderFixedViewInfo(index);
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
        // Example: SORT_BY_NAME with desc false keeps the index visible; desc true or another
        // filter hides it. A null sort name keeps the base result.
        if (uiName != null) {
            result = (Sorter.readSortFilter(uiName) == Sorter.SORT_BY_NAME) && !Sorter.readSortDesc(uiName);
        }
        return result;
    }
}
