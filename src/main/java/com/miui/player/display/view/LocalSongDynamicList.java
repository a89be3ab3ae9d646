/*
 * Indexable list of all local songs, sorted by the saved song sort preference and hooked into the
 * display context's event bus. On bind it registers itself as a handler, sends a
 * local-song-list-changed event carrying the bound item and installs a long-press multi-choice
 * handler; on recycle it unregisters. A play event plays every song in the bound item. A sort
 * change from the filter card re-sorts, refreshes, saves the choice and re-indexes, and the
 * alphabet index appears only for an ascending name sort.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.R;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.Sorter;

public class LocalSongDynamicList extends IndexableDynamicList implements EventBus.DispatchedEventHandler,
        FilterSortCard.OnSortChangedListener {

    private static final String TAG = "LocalSongDynamicList";
    private OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
		public boolean onLongClick(View v) {
            if (v instanceof IDisplay) {
                DisplayItemUtils.startMultichoice(v, LocalSongDynamicList.this,
                		Sorter.PREF_SORT_SONG, getDisplayItem(), DisplayItemUtils.DEFAULT_PREDICATE);
            }
            return true;
        }
    };

    public LocalSongDynamicList(Context context) {
        this(context, null);
    }

    public LocalSongDynamicList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalSongDynamicList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindItem(DisplayItem data, int offset, Bundle state) {
        super.onBindItem(data, offset, state);
        // Paired with removeDispatchedEventHandler in onRecycle, so a recycled list stops getting
        // play events.
        getDisplayContext().getEventBus().addDispatchedEventHandler(this);
        // The freshly bound item goes out as the event argument.
        getDisplayContext().getEventBus().dispatchDispatchedEvent("dispatched_event_local_song_list_changed", data);
        setItemOnLongClickListener(longClickListener);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        getDisplayContext().getEventBus().removeDispatchedEventHandler(this);
    }

    @Override
    protected void beforeUpdateData(DisplayItem child) {
        if (child.children != null) {
            // Reading the saved filter on each update keeps new data in the order last chosen.
            int filter = Sorter.readSortFilter(Sorter.PREF_SORT_SONG);
            Sorter.sortSong(child.children, filter, Sorter.isSortDesc(filter));
        }
    }
    
    @Override
    protected boolean isAlphabetVisible() {
        if (!super.isAlphabetVisible()) {
            return false;
        }
        final int filter = Sorter.readSortFilter(Sorter.PREF_SORT_SONG);
        // the alphabet index only fits an ascending sort by title
        return filter == Sorter.SORT_BY_NAME && !Sorter.isSortDesc(filter);
    }

    @Override
	public void onSortChanged(int sortBy, boolean desc) {
        DisplayItem item = getDisplayItem();
        if (item != null && item.children != null) {
            // Nothing is sorted or saved when no item or no children are bound.
            Sorter.sortSong(item.children, sortBy, desc);
            getAdapter().notifyRawDataSetChanged();
            Sorter.saveSortInfo(Sorter.PREF_SORT_SONG, sortBy, desc);
            updateAlphabet();
        }
    }
    
	@Override
	public boolean handle(String eventID, Object arg) {
		// Only the play event is consumed; every other event returns false as not handled.
		if ("dispatched_event_play".equals(eventID)) {
			DisplayItemUtils.playAll(getDisplayContext().getActivity(), getDisplayItem());
			return true;
		}
		return false;
	}

    @Override
	protected int onGetFooterDivider(int sectionIndex, int childIndex) {
        return R.drawable.display_list_item_thick_divider_padding_normal_light;
    }

}
