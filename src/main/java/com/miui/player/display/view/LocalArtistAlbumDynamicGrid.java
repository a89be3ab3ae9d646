/*
 * Grid of one artist's albums topped by a LocalArtistHeader that offers shuffle play and sorting.
 * onBindItem adds the header entry, onBindHeaderView binds the LocalArtistHeader view and
 * registers this grid as its listener, and onRecycle unregisters it. Play queries local songs
 * whose artist equals the bound item's title on a background task, then shuffles and plays them;
 * sort saves the choice under the artist-album key and re-sorts the shown albums. Incoming data is
 * sorted by the saved preference before the base update.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.content.Filter;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.Sorter;
import com.miui.player.display.model.UIType;
import com.miui.player.display.view.cell.LocalArtistHeader;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.ServiceProxyHelper;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Strings;

import java.util.Collections;
import java.util.List;

/**
 * Local tab > an artist's all albums
 */
public class LocalArtistAlbumDynamicGrid extends BaseDynamicGrid implements LocalArtistHeader.ActionListener {
    private static final String TAG = "LocalArtistAlbumDynamicGrid";
    /**
     * Entry for the artist header; onBindHeaderView finds its view by comparing entries by
     * identity.
     */
    private DisplayRecyclerView.FixedViewInfo mArtistHeaderInfo;
    /**
     * Last bound header view, kept so onRecycle can clear its listener.
     */
    private LocalArtistHeader mArtistHeader;

    public LocalArtistAlbumDynamicGrid(Context context) {
        this(context, null);
    }

    public LocalArtistAlbumDynamicGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalArtistAlbumDynamicGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindItem(DisplayItem data, int position, Bundle extra) {
        DisplayItem item = new DisplayItem();
        item.uiType = new UIType("header_list_album_localartist");
        // used for LocalArtistHeader
        item.uiType.extra = new ArrayMap<String, String>();
        item.uiType.extra.put("sort_name", Sorter.PREF_SORT_ARTIST_ALBUM);
        mArtistHeaderInfo = addHeaderView(item);
        super.onBindItem(data, position, extra);
    }

    @Override
    protected boolean onBindHeaderView(View header, int position, DisplayItem data) {
        DisplayRecyclerView.FixedViewInfo info = getHeaderFixedViewInfo(position);
        if (mArtistHeaderInfo == info && header instanceof LocalArtistHeader) {
            mArtistHeader = (LocalArtistHeader) header;
            mArtistHeader.setPlayAllListener(this);
            mArtistHeader.bindItem(info.mDisplayItem, position, null);
            return true;
        }
        return super.onBindHeaderView(header, position, data);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        if (mArtistHeader != null) {
            mArtistHeader.setPlayAllListener(null);
        }
    }

    @Override
    public void onPlay() {
        final String title = getDisplayItem().title;
        if (TextUtils.isEmpty(title)) {
            MusicLog.i(TAG, "onPlay artist name is null");
            return;
        }
        final QueueDetail detail = QueueDetail.getLocal();
        new AsyncTaskExecutor.LightAsyncTask<Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void param) {
                final Filter filter = new Filter();
                // The selection is "artist=?" with the title as the bound argument, so the name is
                // never written into the selection text.
                filter.setSelection(Strings.formatStd("%s=?", "artist"));
                filter.setSelectionArgs(new String[] {
                    title,
                });
                return SongQuery.query(detail, filter).mData;
            }

            @Override
            protected void onPostExecute(List<Song> songs) {
                super.onPostExecute(songs);
                // A null query result skips playback; an empty list is passed on.
                if (songs == null) {
                    MusicLog.i(TAG, "songs is null");
                    return;
                }

                Collections.shuffle(songs);
                ServiceProxyHelper.playAllSongs(songs, detail, true);
            }
        }.execute();
    }

    @Override
    public void onSort(int sort, boolean descending) {
        Sorter.saveSortInfo(Sorter.PREF_SORT_ARTIST_ALBUM, sort,
                Sorter.isSortDesc(sort));
        Sorter.sortAlbum(getDisplayItem().children, sort, descending);
        getAdapter().notifyRawDataSetChanged();
    }

    @Override
    public void updateData(DisplayItem displayItem, int dirtyStart, int dirtyLength) {
        Sorter.sortAlbum(
                displayItem.children,
                Sorter.readSortFilter(Sorter.PREF_SORT_ARTIST_ALBUM),
                Sorter.readSortDesc(Sorter.PREF_SORT_ARTIST_ALBUM));
        super.updateData(displayItem, dirtyStart, dirtyLength);
    }

}
