/*
 * Hosts a checkable song list inside a card, shows how many songs are checked in a selection title
 * bar, and runs a multi-choice action menu: add to next, add to playlist, download, share, delete
 * and remove. onBindItem builds the menu and creates a fresh SongMultiChoiceList from the
 * fragment's "checked" MultiChoiceData argument. The list reports check changes back through
 * onCheckChanged, which recounts downloaded songs, updates the title and select-all checkbox, and
 * enables menu entries. onMenuSelected turns the checked items into Song objects and passes them
 * to ActionHelper. After a delete or remove completes, its callback prunes both the data and the
 * list, and goes back once nothing is left. mSelectAll survives through the display state bundle,
 * and the pause, resume, stop and recycle calls are passed on to the current list.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.component.MultiChoiceMenuHelper;
import com.miui.player.component.MusicBaseFragment;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.content.cache.FileStatusCache;
import com.miui.player.content.cache.SongStatusHelper;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.display.loader.builder.SongLoader;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.MultiChoiceData;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.ActionHelper;
import com.miui.player.util.UIHelper;
import com.miui.player.view.SelectionTitleViewNew;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.List;

public class SongMultiChoiceRooCard extends BaseFrameLayoutCard implements MultiChoiceMenuHelper.OptionMenuCallback, CheckableDynamicList.OnItemCheckChangedListener, OnItemCheckChangedListener {
    /**
     * Bundle key that onSaveDisplayState writes mSelectAll under and onBindItem reads it back
     * from.
     */
    private static final String KEY_SELECT_ALL = "key_select_all";
    private static final String TAG = "SongMultiChoiceRooCard";

    @BindView(R.id.content)
    protected FrameLayout mContent;
    /**
     * Count of checked songs that SongStatusHelper reports as downloaded, recomputed by
     * updateDownloadInfo on every check change. It stays 0 under the scanned filter. It decides
     * whether delete is enabled under the online filter and supplies the count in the online
     * delete message.
     */
    private int mDownLoadedCount;
    private int mDownloadedOrInProgress;
    /**
     * Filter code taken from the bound item's next_url on each bind, then compared against
     * SongQuery.FILTER_ONLINE and FILTER_SCANNED.
     */
    private int mFilter;

    @BindView(R.id.menu_wrapper)
    protected ViewGroup mMenuWrapper;
    /**
     * Taken from the fragment argument "checked". The delete and remove callbacks take songs out
     * of its mSongList before rebinding the list to it.
     */
    private MultiChoiceData mMultiChoiceData;
    /**
     * Created lazily on the first bind and reused, while the options menu itself is rebuilt on
     * every bind.
     */
    private MultiChoiceMenuHelper mMultiChoiceMenuHelper;
    private QueueDetail mQueueDetail;

    /**
     * True when every item in the list is checked, mirrored by the selection view's checkbox. It
     * is only changed in onCheckChanged or restored from the state bundle.
     */
    private boolean mSelectAll;

    @BindView(R.id.selection_view)
    protected SelectionTitleViewNew mSelectionView;
    /**
     * List currently attached to mContent. It stays null until a bind finds MultiChoiceData, which
     * is why every use checks for null.
     */
    private SongMultiChoiceList mSongChecableList;

    public SongMultiChoiceRooCard(Context fx, AttributeSet set) {
        this(fx, set, 0);
    }

    public SongMultiChoiceRooCard(Context fx) {
        this(fx, null);
    }

    public SongMultiChoiceRooCard(Context fx, AttributeSet set, int defStyle) {
        super(fx, set, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Starts with a count of 0 until the first onCheckChanged replaces it.
        mSelectionView.setTitle(getResources().getQuantityString(R.plurals.multichoice_title, 0, 0));
        mSelectionView.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case android.R.id.checkbox: {
                        // Asks the list to flip to the opposite of the current all-checked state:
                        // if all are checked, all get unchecked, otherwise all get checked.
                        mSongChecableList.setAllChecked(!mSelectAll);
                        break;
                    }
                    case R.id.home:
                        ((MusicBaseFragment) getDisplayContext().getFragment()).pressBack();
                        break;
                    default:
                        break;
                }
            }
        });

        // Pads and heightens the title bar for the status bar and shifts the content below it.
        StatusBarHelper.setViewPaddingWithStatusBar(mSelectionView);
        StatusBarHelper.setViewHeightWithStatusBar(mSelectionView);
        StatusBarHelper.setViewMarginWithStatusBar(mContent);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle bundle) {
        super.onBindItem(item, position, bundle);
        // Without a saved bundle the previous mSelectAll value is kept.
        if (bundle != null) {
            mSelectAll = bundle.getBoolean(KEY_SELECT_ALL, false);
        }
        // Parses next_url, maps it to the multi-choice data URI, reads that URI's query code and
        // turns it into the filter.
        mFilter = SongQuery.getFilter(SongQuery.getCode(SongLoader
                .getMultiChoiceDataUri(Uri.parse(item.next_url))));
        mQueueDetail = DisplayItemUtils.getSongGroupQueueDetail(item);
        if (mMultiChoiceMenuHelper == null) {
            mMultiChoiceMenuHelper = new MultiChoiceMenuHelper(getContext(), mMenuWrapper);
        }
        // The menu entries depend on the bound item, so the menu is rebuilt even when the helper
        // is reused.
        mMultiChoiceMenuHelper.createMultiChoiceOptionsMenu(MultiChoiceMenuHelper.getOptionMenuMap(item), this);

        Bundle args = getDisplayContext().getFragment().getArguments();
        // Without arguments there is no MultiChoiceData, so any existing list is left as it is.
        if (args == null) {
            MusicLog.d(TAG, "onBindItem bundle is null,no MultiChoiceData");
            return;
        }
        mMultiChoiceData = (MultiChoiceData) args.getSerializable("checked");
        if (mMultiChoiceData != null) {
            // Removes the old list, pausing it first if the display is resumed, and recycles it
            // before the new one replaces it.
            if (mSongChecableList != null) {
                mContent.removeView(mSongChecableList);
                if (mDisplayHelper.isResumed()) {
                    mSongChecableList.pause();
                }
                mSongChecableList.recycle();
            }
            mSongChecableList = SongMultiChoiceList.createInstance(this, mMultiChoiceData, mDisplayHelper.getDisplayContext(), this);
            mContent.addView(mSongChecableList);
            // A restored select-all state is applied to the new list. Otherwise notifyChecked
            // publishes the existing check state, so the title and menu can catch up.
            if (mSelectAll) {
                mSongChecableList.setAllChecked(mSelectAll);
            } else {
                mSongChecableList.getCheckState().notifyChecked();
            }
            // Only resumed here if the display is already running; otherwise the later onResume
            // call resumes it.
            if (mDisplayHelper.isResumed()) {
                mSongChecableList.resume();
            }
        }

    }

    /**
     * Recomputes the title, the select-all flag and the enabled menu entries from the list's check
     * state. For example, with 3 of 5 checked the title uses count 3, allChecked is false and the
     * count-based actions are enabled. An empty list gives 0 == 0, so allChecked becomes true.
     */
    public void onCheckChanged() {
        int nChecked = 0;
        // Runs first because the delete entry's enabled state reads mDownLoadedCount.
        updateDownloadInfo();
        boolean allChecked = mSelectAll;
        if (mSongChecableList != null) {
            nChecked = mSongChecableList.getCheckState().getCheckedCount();
            if (nChecked == mSongChecableList.getCheckState().getAllCount()) {
                allChecked = true;
            } else {
                allChecked = false;
            }
        }
        mSelectionView.setTitle(getResources().getQuantityString(R.plurals.multichoice_title, nChecked, nChecked));
        // The checkbox is only touched when the computed state differs from the stored one.
        if (mSelectAll != allChecked) {
            mSelectAll = allChecked;
            mSelectionView.setChecked(mSelectAll);
        }
        // findViewById returns null for actions that the item's menu map left out, so each lookup
        // is guarded.
        View item = mMultiChoiceMenuHelper.findViewById(R.id.action_delete);
        if (item != null) {
            // Under the online filter, delete needs at least one downloaded song among those
            // checked: 4 checked with 0 downloaded leaves it disabled. Other filters only need
            // something checked.
            if (mFilter == SongQuery.FILTER_ONLINE) {
                item.setEnabled(mDownLoadedCount > 0);
            } else {
                item.setEnabled(nChecked > 0);
            }
        }

        item = mMultiChoiceMenuHelper.findViewById(R.id.action_add_to_next);
        if (item != null) {
            item.setEnabled(nChecked > 0);
        }

        item = mMultiChoiceMenuHelper.findViewById(R.id.action_download);
        if (item != null) {
            item.setEnabled(nChecked > 0);
        }
        item = mMultiChoiceMenuHelper.findViewById(R.id.action_add);
        if (item != null) {
            item.setEnabled(nChecked > 0);
        }
        item = mMultiChoiceMenuHelper.findViewById(R.id.action_share);
        if (item != null) {
            item.setEnabled(nChecked > 0);
        }
        item = mMultiChoiceMenuHelper.findViewById(R.id.action_remove);
        if (item != null) {
            item.setEnabled(nChecked > 0);
        }
    }

    /**
     * Guards against an empty selection, snapshots the checked items as Song objects, prepares
     * completion callbacks for delete and remove, and dispatches on the menu id to the matching
     * ActionHelper call.
     */
    public void onMenuSelected(int nMenuId) {
        Context context = getContext();
        // Shows a toast and stops when there is no list or nothing is checked.
        if (mSongChecableList == null || mSongChecableList.getCheckState().getCheckedCount() == 0) {
            UIHelper.toastSafe(context.getString(R.string.please_select_song));
            return;
        }
        FragmentActivity activity = getDisplayContext().getActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Snapshot of the current selection, shared by the chosen action and both completion
        // callbacks.
        final List<Song> songs = new ArrayList<>();
        for (DisplayItem displayItem : mSongChecableList.getCheckedItemList()) {
            songs.add(displayItem.data.toSong());
        }
        // After a delete, only songs that SongStatusHelper still reports as downloaded come out of
        // mSongList. The global ids of every selected song are cleared from both the checked set
        // and the all set. The list is rebound, and the fragment goes back once the all count
        // reaches 0.
        AudioTableManager.OnHandleCompletion deleteDoneCallback = new AudioTableManager.OnHandleCompletion() {
            public void onCompleted() {
                List<Song> downloaded = getDownloadedSongs(songs);
                mMultiChoiceData.mSongList.removeAll(downloaded);
                String[] unCheckGlobalIds = getGlobalIds(songs);
                mSongChecableList.getCheckState().removeChecked(unCheckGlobalIds);
                mSongChecableList.getCheckState().removeItemInAll(unCheckGlobalIds);
                mSongChecableList.reBindItem(mMultiChoiceData);
                if (mSongChecableList.getCheckState().getAllCount() == 0) {
                    ((MusicBaseFragment) getDisplayContext().getFragment()).pressBack();
                }
            }
        };
        // After a remove, every selected song comes out of mSongList and its id is cleared from
        // both sets. The card then rebinds the list and goes back if nothing remains.
        AudioTableManager.OnHandleCompletion removeDoneCallback = new AudioTableManager.OnHandleCompletion() {
            public void onCompleted() {
                mMultiChoiceData.mSongList.removeAll(songs);
                String[] unCheckGlobalIds = getGlobalIds(songs);
                mSongChecableList.getCheckState().removeChecked(unCheckGlobalIds);
                mSongChecableList.getCheckState().removeItemInAll(unCheckGlobalIds);
                mSongChecableList.reBindItem(mMultiChoiceData);
                if (mSongChecableList.getCheckState().getAllCount() == 0) {
                    ((MusicBaseFragment) getDisplayContext().getFragment()).pressBack();
                }
            }
        };
        switch (nMenuId) {
            case R.id.action_add_to_next: {
                ActionHelper.applyActionAddToNext(songs);
                break;
            }
            case R.id.action_add: {
                ActionHelper.showAddToPlaylistDiaglog(activity, fragmentManager, mQueueDetail, songs);
                break;
            }
            case R.id.action_download: {
                ActionHelper.applyActionDownload(activity, songs, mQueueDetail);
                break;
            }
            case R.id.action_share: {
                ActionHelper.applyActionSendOrShare(activity, songs, mQueueDetail);
                break;
            }
            case R.id.action_delete: {
                // Uses the plain confirmation when the selection is no larger than the downloaded
                // count, or the filter is not online. For example, online with 5 selected and 2
                // downloaded gives 5 > 2, so the dialog adds a message quoting 2.
                if (songs.size() <= mDownLoadedCount || mFilter != SongQuery.FILTER_ONLINE) {
                    ActionHelper.showDeleteConfirmedDialog(context, songs, mQueueDetail, fragmentManager, deleteDoneCallback);
                } else {
                    ActionHelper.showDeleteConfirmedDialog(
                            context,
                            songs,
                            mQueueDetail,
                            fragmentManager,
                            deleteDoneCallback,
                            context.getString(R.string.online_list_delete_message)
                                    + getResources().getQuantityString(R.plurals.dialog_delete_descript, mDownLoadedCount, mDownLoadedCount));
                }
                break;
            }
            case R.id.action_remove: {
                ActionHelper.showRemoveConfirmedDialog(context, songs, mQueueDetail, fragmentManager, removeDoneCallback);
                break;
            }
        }
    }

    /**
     * Returns global ids in the same order as songs; an empty list gives an empty array.
     */
    private String[] getGlobalIds(List<Song> songs) {
        String[] globalIds = new String[songs.size()];
        for (int i = 0; i < globalIds.length; i++) {
            globalIds[i] = songs.get(i).getGlobalId();
        }
        return globalIds;
    }

    /**
     * Keeps the songs that SongStatusHelper reports as downloaded at call time, in their original
     * order.
     */
    private List<Song> getDownloadedSongs(List<Song> songs) {
        List<Song> downloaded = new ArrayList<>();
        for (Song song : songs) {
            if (SongStatusHelper.isDownloadedSong(song)) {
                downloaded.add(song);
            }
        }
        return downloaded;
    }

    /**
     * Both counters are reset first, so every early return leaves them at 0. The scanned filter
     * skips counting altogether.
     */
    private void updateDownloadInfo() {
        mDownLoadedCount = 0;
        mDownloadedOrInProgress = 0;
        if (mSongChecableList == null) {
            return;
        }
        if (mFilter == SongQuery.FILTER_SCANNED) {
            return;
        }
        FileStatusCache.instance();
        List<DisplayItem> checkedItemList = mSongChecableList.getCheckedItemList();
        if (checkedItemList == null) {
            return;
        }
        int downloadedCount = 0;
        // For example, 4 checked items with 1 downloaded sets mDownLoadedCount to 1.
        for (DisplayItem item : checkedItemList) {
            if (SongStatusHelper.isDownloadedSong(item.data.toSong())) {
                downloadedCount++;
            }
        }
        mDownLoadedCount = downloadedCount;
        mDownloadedOrInProgress = 0;
    }

    /**
     * Pauses the hosted list along with the card, if one exists.
     */
    public void onPause() {
        super.onPause();
        if (mSongChecableList != null) {
            mSongChecableList.pause();
        }
    }

    /**
     * Passes the stop on to the hosted list, if one exists.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mSongChecableList != null) {
            mSongChecableList.stop();
        }
    }

    /**
     * Resumes the hosted list, if one exists.
     */
    public void onResume() {
        super.onResume();
        if (mSongChecableList != null) {
            mSongChecableList.resume();
        }
    }

    /**
     * Recycles the hosted list along with the card.
     */
    public void onRecycle() {
        super.onRecycle();
        if (mSongChecableList != null) {
            mSongChecableList.recycle();
        }
    }

    @Override
    public void onSaveDisplayState(Bundle bundle) {
        // The flag is written here so onBindItem can restore it from the same key.
        bundle.putBoolean(KEY_SELECT_ALL, mSelectAll);
        super.onSaveDisplayState(bundle);
    }
}
