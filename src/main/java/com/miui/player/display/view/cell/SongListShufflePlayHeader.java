/*
 * Binds a song-list header card that shuffle-plays the bound item's songs and shows a row of
 * action buttons built on each bind from the item's UI type params. A single click listener made
 * in onBindItem serves the shuffle view and every action button, choosing its branch by view id.
 * The sort button opens a dialog built from the "sort_info" JSON param. A pick stores the chosen
 * filter in mSortFilter and reports it to the listener from setOnSortChangedListener, so that
 * listener must be set before a sort is picked. setSortInfo lets the owner push the current filter
 * back in, so the dialog preselects it.
 */
package com.miui.player.display.view.cell;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.component.dialog.ListDialog;
import com.miui.player.content.PlaylistType;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.Sorter;
import com.miui.player.display.model.UIType;
import com.miui.player.display.view.BaseRelativeLayoutCard;
import com.miui.player.display.view.FilterSortCard;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.ActionHelper;
import com.miui.player.util.NowplayingHelper;
import com.miui.player.util.ServiceProxyHelper;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicTrackEvent;

import java.util.Collections;
import java.util.List;

public class SongListShufflePlayHeader extends BaseRelativeLayoutCard {

    /**
     * Required binding: binding fails if the layout has no view with this id.
     */
    @BindView(R.id.shuffle_play_all)
    protected View mPlayAll;

    @BindView(R.id.action_layout)
    protected LinearLayout mActionLayout;

    /**
     * Raw JSON array of sort entries, replaced on every bind; when empty no sort button is made,
     * and showSortTypeDialog re-parses it each time the dialog opens.
     */
    private String mSortInfo;

    /**
     * The sort entry whose filter value matches it is the preselected row of the sort dialog. After a pick it holds the chosen entry's
     * filter value, and setSortInfo can overwrite it.
     */
    private int mSortFilter;

    /**
     * Gets the chosen filter after a dialog pick, always with false as the second argument.
     */
    private FilterSortCard.OnSortChangedListener mListener;

    public SongListShufflePlayHeader(Context context) {
        this(context, null);
    }

    public SongListShufflePlayHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SongListShufflePlayHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(final DisplayItem item, final int position, final Bundle savedInstanceState) {
        super.onBindItem(item, position, savedInstanceState);

        // Shared by the play-all view and every button from createActionButton, so each button id
        // passed there must match one of these cases to do anything.
        final OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.shuffle_play_all:
                        // Song lookup and shuffle run in doInBackground; the result comes back to
                        // onPostExecute, where the queue is started and the playback screen is
                        // opened.
                        AsyncTaskExecutor.LightAsyncTask<Void, List<Song>> task
                                = new AsyncTaskExecutor.LightAsyncTask<Void, List<Song>>() {
                            @Override
                            protected List<Song> doInBackground(Void aVoid) {
                                List<Song> songs = DisplayItemUtils.getSongs(item);
                                if (songs != null) {
                                    // Shuffles the returned list in place; a null list skips both
                                    // the shuffle and playback.
                                    Collections.shuffle(songs);
                                }
                                return songs;
                            }

                            @Override
                            protected void onPostExecute(List<Song> songs) {
                                super.onPostExecute(songs);
                                if (songs != null) {
                                    ServiceProxyHelper.playAllSongs(songs,
                                            QueueDetail.getLocal(),
                                            true);
                                    Activity activity = getDisplayContext().getActivity();
                                    // The task can finish after the user has left, so the playback
                                    // screen opens only while the activity is still alive.
                                    if (activity != null && !activity.isFinishing()) {
                                        NowplayingHelper.startPlaybackFragment(activity);
                                    }
                                }
                            }
                        };
                        task.execute();
                        // Counts only for recommend and artist-album page types; any other page
                        // type logs nothing.
                        if (parseListType() == PlaylistType.TYPE_RECOMMEND) {
                            MusicTrackEvent.buildCount("shuffleplay_playlist",
                                    MusicTrackEvent.TO_FIREBASE)
                                    .apply();
                        } else if (parseListType() == PlaylistType.TYPE_ARTIST_ALBUM) {
                            MusicTrackEvent.buildCount("shuffleplay_album",
                                    MusicTrackEvent.TO_FIREBASE)
                                    .apply();
                        }
                        break;
                    case R.id.header_action_multi_choice:
                        // Becomes true only when "filter_local" is exactly 1, which picks
                        // LOCAL_PREDICATE for the multi-choice screen; a missing uiType or any
                        // other value keeps DEFAULT_PREDICATE.
                        boolean isOnlineGroup = false;
                        UIType uiType = getDisplayItem().uiType;
                        if (uiType != null) {
                            int localOnly = uiType.getParamInt("filter_local");
                            if (localOnly == 1) {
                                isOnlineGroup = true;
                            }
                        }
                        DisplayItemUtils.startMultichoice(getDisplayContext().getActivity(), null, getDisplayItem(), isOnlineGroup ? DisplayItemUtils.LOCAL_PREDICATE : DisplayItemUtils.DEFAULT_PREDICATE);
                        if (parseListType() == PlaylistType.TYPE_RECOMMEND) {
                            MusicTrackEvent.buildCount("multi_playlist",
                                    MusicTrackEvent.TO_FIREBASE)
                                    .apply();
                        } else if (parseListType() == PlaylistType.TYPE_ARTIST_ALBUM) {
                            MusicTrackEvent.buildCount("multi_album",
                                    MusicTrackEvent.TO_FIREBASE)
                                    .apply();
                        }
                        break;
                    case R.id.header_action_sort:
                        showSortTypeDialog();
                        break;
                    case R.id.header_action_history_clear:
                        ActionHelper.showClearHistoryConfirmedDialog(getContext(), getDisplayContext().getActivity().getSupportFragmentManager());
                    default:
                        break;
                }
            }
        };

        mPlayAll.setOnClickListener(onClickListener);

        // 动态添加header_actionbar
        mActionLayout.removeAllViews();
        // Buttons are rebuilt after the layout is cleared, so a reused card never piles up
        // duplicates. Creation order sets screen order: multi-choice, sort, clear history.
        // Multi-choice appears unless "not_support_multichoice" is exactly 1.
        if (item.uiType.getParamInt("not_support_multichoice") != 1) {
            createActionButton(R.id.header_action_multi_choice, R.drawable.header_choice, onClickListener, R.string.talkback_batch_process);
        }

        mSortInfo = item.uiType.getParamString("sort_info");
        if (!TextUtils.isEmpty(mSortInfo)) {
            createActionButton(R.id.header_action_sort, R.drawable.header_sort, onClickListener, R.string.dialog_song_sort_type);
        }

        if (!TextUtils.isEmpty(item.uiType.getParamString("history_clear"))) {
            createActionButton(R.id.header_action_history_clear, R.drawable.ic_clear, onClickListener, R.string.talkback_clear);
        }
    }

    /**
     * Maps the page type string of the current display item to a PlaylistType constant; each
     * analytics branch above recomputes it.
     */
    private int parseListType() {
        return PlaylistType.Helper.fromString(DisplayItemUtils.pageType(getDisplayItem()));
    }

    /**
     * Builds one icon button with id, icon, symmetric horizontal padding and a spoken description.
     * Only buttons after the first get a start margin, e.g. with three buttons the second and
     * third are spaced and the first sits flush.
     */
    private void createActionButton(final int id, int resId, final OnClickListener listener, int contentDescriptionId) {
        final ImageView actionButton = new ImageView(getContext());
        actionButton.setId(id);
        actionButton.setImageResource(resId);
        final int paddingHorizontal = getResources().getDimensionPixelOffset(R.dimen.track_list_item_padding_right_adjust);
        actionButton.setPaddingRelative(paddingHorizontal, 0, paddingHorizontal, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        if (mActionLayout.getChildCount() > 0) {
            params.setMarginStart(getResources().getDimensionPixelOffset(R.dimen.display_header_action_margin_start));
        }
        actionButton.setOnClickListener(listener);
        actionButton.setContentDescription(getResources().getString(contentDescriptionId));
        mActionLayout.addView(actionButton, params);
    }

    private void showSortTypeDialog() {
        // A null parse result means no dialog is shown.
        final List<Sorter.SortInfo> list = JSON.parseArray(mSortInfo, Sorter.SortInfo.class);
        if (list == null) {
            return;
        }
        Context context = getDisplayContext().getActivity();
        ListDialog.DialogArgs args = new ListDialog.DialogArgs();
        args.title = context.getString(R.string.dialog_song_sort_type);
        args.items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            args.items[i] = list.get(i).text;
            // If no entry matches mSortFilter, selection keeps its default; if several match, the
            // last one wins.
            if (list.get(i).filter == mSortFilter) {
                args.selection = i;
            }
        }
        args.cancelable = true;
        ListDialog dialog = new ListDialog();
        dialog.setDialogArgs(args);
        dialog.setOnItemClickLisener(new ListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(DialogInterface dialog, int which, boolean isChecked) {
                // which indexes the same list that filled args.items, so the row tapped maps
                // straight to its entry.
                dialog.dismiss();
                Sorter.SortInfo info = list.get(which);
                mSortFilter = info.filter;
                mListener.onSortChanged(mSortFilter, false);
            }
        });
        dialog.show(getDisplayContext().getActivity().getSupportFragmentManager());
    }

    /**
     * Stores only the filter, which sets the preselected row the next time the dialog opens.
     */
    public void setSortInfo(int filter, boolean descending) {
        mSortFilter = filter;
    }

    public void setOnSortChangedListener(FilterSortCard.OnSortChangedListener listener) {
        mListener = listener;
    }
}
