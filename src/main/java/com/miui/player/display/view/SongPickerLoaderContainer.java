/*
 * Container for picking songs into a playlist or into the now-playing queue. Loaded child views go
 * into mContent, and the child at index 1 is treated as the checkable song list whose check
 * changes come back to onCheckChanged. On confirm it collects the checked songs in sorted order
 * and checks that the list URL is a SONGPICKER URI carrying a numeric playlist id. It then adds
 * the songs in the background and toasts the count added, requests favorite downloads for the
 * favorite playlist, and goes back.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.component.HybridUriParser;
import com.miui.player.component.MusicBaseFragment;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.content.MusicStore;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.display.loader.builder.LoaderDef;
import com.miui.player.display.loader.builder.SongLoader;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.download.FavoriteDownloadManager;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.UIHelper;
import com.miui.player.view.SelectionTitleViewNew;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Numbers;

import java.util.ArrayList;
import java.util.List;

public class SongPickerLoaderContainer extends LoaderContainer implements CheckableDynamicList.OnItemCheckChangedListener {
    static final String TAG = "SongPickerLoaderContainer";
    @BindView(R.id.button)
    Button mConfirm;
    @BindView(R.id.content)
    FrameLayout mContent;
    private SongCheckableDynamicList mList;
    /**
     * Holds the action the checkbox performs next, not the current state: true means the next tap
     * checks everything. It starts true, and the checkbox shows its inverse.
     */
    private boolean mSelectAll = true;
    @BindView(R.id.selection_view)
    SelectionTitleViewNew mSelectionView;

    public SongPickerLoaderContainer(Context fx, AttributeSet set, int defStyle) {
        super(fx, set, defStyle);
    }

    public SongPickerLoaderContainer(Context fx) {
        this(fx, null);
    }

    public SongPickerLoaderContainer(Context fx, AttributeSet set) {
        this(fx, set, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSelectionView.setTitle(getResources().getQuantityString(R.plurals.multichoice_title, 0, 0));
        mSelectionView.setOnButtonClickListener(((view) -> {
            handleButtonClick(view.getId());
        }));

        StatusBarHelper.setViewHeightWithStatusBar(mSelectionView);
        StatusBarHelper.setViewPaddingWithStatusBar(mSelectionView);
        StatusBarHelper.setViewMarginWithStatusBar(mContent);

        mConfirm.setOnClickListener((view) -> handleConfirmClick());
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle param) {
        super.onBindItem(item, position, param);
        // Refreshes the title and checkbox straight after binding.
        onCheckChanged();
    }

    @Override
    protected void setupChild(int index, View v) {
        mContent.addView(v);
        // Only the child at index 1 is taken as the list; the cast throws if that child is not a
        // SongCheckableDynamicList.
        if (index == 1) {
            mList = (SongCheckableDynamicList) v;
            mList.setOnItemCheckChangedListener(this);
        }
    }

    @Override
    public void onCheckChanged() {
        boolean selectAll = mSelectAll;
        int checkCount = 0;
        if (mList != null) {
            checkCount = mList.getCheckedItemCount();
            // With 4 of 4 checked, selectAll turns false and the checkbox shows checked; with 2 of
            // 4 it stays true.
            if (checkCount == mList.getAllItemCount()) {
                selectAll = false;
            } else {
                selectAll = true;
            }
        }
        mSelectionView.setTitle(getResources().getQuantityString(R.plurals.multichoice_title, checkCount, checkCount));

        if (mSelectAll != selectAll) {
            mSelectAll = selectAll;
            mSelectionView.setChecked(!mSelectAll);
        }
    }

    void handleButtonClick(int id) {
        switch (id) {
            case android.R.id.checkbox: {
                if (mList != null) {
                    // Passes the pending action: true checks every item, false unchecks them all.
                    mList.setAllChecked(mSelectAll);
                }
                break;
            }
            case R.id.home:
                ((MusicBaseFragment) getDisplayContext().getFragment()).pressBack();
                break;
        }
    }

    void handleConfirmClick() {
        if (mList == null) {
            return;
        }

        // The sorted order carries over into songs, and from there into the add call.
        final List<DisplayItem> checked = mList.getSortedCheckedItems();
        final List<Song> songs = new ArrayList<>(checked.size());
        for (DisplayItem item : checked) {
            songs.add(item.data.toSong());
        }

        if (songs.isEmpty()) {
            MusicLog.w(TAG, "no selection");
            return;
        }

        final String url = DisplayItemUtils.getListUrl(getDisplayItem());
        if (TextUtils.isEmpty(url)) {
            MusicLog.w(TAG, "bad url");
            return;
        }

        final Uri uri = HybridUriParser.getDisplayUriFromUrl(url);
        // Only URLs that resolve to the SONGPICKER loader are accepted.
        if (LoaderDef.find(uri) != SongLoader.SONGPICKER) {
            MusicLog.w(TAG, "bad format, url=" + url);
            return;
        }

        // The playlist id is read from the third path segment; a non-numeric value becomes -1 and
        // aborts. A URI with fewer than three segments makes get(2) throw.
        final long playlistId = Numbers.toLong(uri.getPathSegments().get(2), -1L);
        if (playlistId == -1) {
            MusicLog.w(TAG, "bad playlistId, url=" + url);
            return;
        }

        // Runs on a background task. An id of 0 or more adds the songs to that playlist; -100
        // appends them to the now-playing queue and counts them only if playAll succeeds; any
        // other id leaves the count at 0. The toast shows the returned count. Going back happens
        // right after the task starts, without waiting for it.
        new AsyncTaskExecutor.LightAsyncTask<Void, Integer>() {
            @Override
            protected Integer doInBackground(Void param) {
                int count = 0;
                if (playlistId >= 0) {
                    count = PlaylistManager.addToPlaylist(getContext(), playlistId, songs, true, QueueDetail.getAll());
                } else if (playlistId == -100) {
                    QueueDetail detail = QueueDetail.getNowplaying();
                    detail.action = QueueDetail.AddAction.LAST;
                    List<String> fillaSongs = AudioTableManager.fillAndSort(songs);
                    if (ServiceProxyHelper.playAll(ServiceProxyHelper.getService(), fillaSongs, detail, false)) {
                        count = fillaSongs.size();
                    }
                }
                return count;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                UIHelper.toastSafe(getResources().getQuantityString(R.plurals.Ntracks_add_to_playlist, result, result));
            }
        }.execute();

        FragmentActivity activity = getDisplayContext().getActivity();
        // Picking into the favorite playlist also requests downloads by global id.
        if (activity != null && playlistId == MusicStore.Playlists.ID_FAVORITE) {
            List<String> globalIds = new ArrayList<>();
            for(Song song : songs) {
                globalIds.add(song.getGlobalId());
            }
            FavoriteDownloadManager.request(activity,globalIds);
        }

        ((MusicBaseFragment) getDisplayContext().getFragment()).pressBack();
    }
}
