/*
 * Shows one artist's local songs as an indexable list with an artist header on top. On each bind
 * it adds a header item carrying the artist-song sort preference key, lets the parent bind the
 * songs, and installs a long-press multi-choice handler. The header view is recognised in
 * onBindHeaderView by its fixed-view info, and its play-all action shuffles the songs and plays
 * them as a local queue. Songs are sorted by the saved artist-song filter before each data update,
 * and are re-sorted, saved and re-indexed when a new order is picked. The alphabet index shows
 * only for an ascending name sort.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.Sorter;
import com.miui.player.display.model.UIType;
import com.miui.player.display.view.cell.LocalArtistHeader;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.ServiceProxyHelper;
import com.xiaomi.music.online.model.Song;

import java.util.Collections;
import java.util.List;

public class LocalArtistSongDynamicList extends IndexableDynamicList implements
        LocalArtistHeader.ActionListener {
	
	private LocalArtistHeader mArtistHeader;
	private DisplayRecyclerView.FixedViewInfo mArtistHeaderInfo;
	
	/**
	 * Long press on a displayed row starts multi-choice over this list's item under the
	 * artist-song sort key; it returns true, so the press is consumed even when the view is not an
	 * IDisplay.
	 */
	private OnLongClickListener mLongClickListener = new OnLongClickListener() {
        @Override
		public boolean onLongClick(View v) {
            if (v instanceof IDisplay) {
                DisplayItemUtils.startMultichoice(v, LocalArtistSongDynamicList.this,
                		Sorter.PREF_SORT_ARTIST_SONG, getDisplayItem(), DisplayItemUtils.DEFAULT_PREDICATE);
            }
            return true;
        }
    };

	public LocalArtistSongDynamicList(Context context) {
		this(context, null);
	}

	public LocalArtistSongDynamicList(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LocalArtistSongDynamicList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onBindItem(DisplayItem data, int offset, Bundle state) {
		// A new header item is built on every bind; its sort_name extra carries the artist-song
		// sort preference key.
		DisplayItem headerItem = new DisplayItem();
		headerItem.uiType = new UIType("header_list_song_localartist");
		headerItem.uiType.extra = new ArrayMap<String, String>();
		headerItem.uiType.extra.put("sort_name",
				Sorter.PREF_SORT_ARTIST_SONG);
		// The returned info is kept so that onBindHeaderView can pick out this header by identity.
		mArtistHeaderInfo = addHeaderView(headerItem);
		super.onBindItem(data, offset, state);
		setItemOnLongClickListener(mLongClickListener);
	}

	@Override
	protected boolean onBindHeaderView(View v, int position, DisplayItem item) {
		DisplayRecyclerView.FixedViewInfo info = getHeaderFixedViewInfo(position);
		// Reference comparison: only the header added in onBindItem gets the play-all listener and
		// this binding; any other header falls through to the parent.
		if (mArtistHeaderInfo == info && v instanceof LocalArtistHeader) {
			mArtistHeader = (LocalArtistHeader) v;
			mArtistHeader.setPlayAllListener(this);
			mArtistHeader.bindItem(info.mDisplayItem, position, null);
			return true;
		} else {
			return super.onBindHeaderView(v, position, item);
		}
	}
	
	@Override
	public void onRecycle() {
		super.onRecycle();
		// Detaching the listener stops a recycled header from calling back into this list.
		if (mArtistHeader != null) {
			mArtistHeader.setPlayAllListener(null);
		}
	}

	@Override
	public void onPlay() {
		List<Song> songs = DisplayItemUtils.getSongs(getDisplayItem());
		// The list returned by getSongs is shuffled in place before it is handed to the service
		// with the local queue detail.
		Collections.shuffle(songs);
		ServiceProxyHelper.playAllSongs(songs, QueueDetail.getLocal(), true);
	}

	@Override
	protected void beforeUpdateData(DisplayItem child) {
		if (child.children != null) {
			// The saved filter is read on every update, so data loaded later keeps the order last
			// chosen in onSort.
			int filter = Sorter.readSortFilter(Sorter.PREF_SORT_ARTIST_SONG);
			Sorter.sortSong(child.children, filter, Sorter.isSortDesc(filter));
		}
	}
	
	@Override
	protected boolean isAlphabetVisible() {
		if (!super.isAlphabetVisible()) {
			return false;
		}
		final int filter = Sorter.readSortFilter(Sorter.PREF_SORT_ARTIST_SONG);
		// the alphabet index only fits an ascending sort by title
		return filter == Sorter.SORT_BY_NAME && !Sorter.isSortDesc(filter);
	}

	@Override
	public void onSort(int sortBy, boolean desc) {
		DisplayItem item = getDisplayItem();
        if (item != null && item.children != null) {
            Sorter.sortSong(item.children, sortBy, desc);
            // Rows are refreshed after the sort, then the choice is saved and the alphabet
            // rebuilt; nothing happens when no item or no children are bound.
            getAdapter().notifyRawDataSetChanged();
            Sorter.saveSortInfo(Sorter.PREF_SORT_ARTIST_SONG, sortBy, desc);
            updateAlphabet();
        }
	}

}
