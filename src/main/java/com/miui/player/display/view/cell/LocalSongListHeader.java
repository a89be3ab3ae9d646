/*
 * Header for the local music list offering shuffle-all, a view-type choice of songs, artists,
 * albums or folders, sorting and multi-select. The view type lives in mCurrentShowIndex, read from
 * preferences on bind and changed from the type dialog, and it decides which buttons show and
 * which sort key applies. Choices are not applied here: the type and sort dialogs broadcast the
 * picked position on the display context's event bus. The header also listens on that bus for the
 * current song list that multi-select needs, registering in onBindItem and unregistering in
 * onRecycle.
 */
package com.miui.player.display.view.cell;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.miui.player.R;
import com.miui.player.component.dialog.ListDialog;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.Sorter;
import com.miui.player.display.view.BaseConstraintLayout;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.NowplayingHelper;
import com.miui.player.util.ServiceProxyHelper;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicTrackEvent;

import java.util.Collections;
import java.util.List;

public class LocalSongListHeader extends BaseConstraintLayout implements EventBus.DispatchedEventHandler {
    private static final String TAG = "LocalSongHeader";

    /**
     * Preference key whose int value is the show index, 0 to 3, read on each bind.
     */
    public static final String PREF_SHOW_TYPE = "local_show_type";

    /**
     * Indices into mShowTypeString and SORT_PREF_KEYS; a position picked in the type dialog is
     * used directly as one of these.
     */
    private static final int SHOW_INDEX_MUSIC = 0;
    private static final int SHOW_INDEX_ARTIST = 1;
    private static final int SHOW_INDEX_ALBUM = 2;
    private static final int SHOW_INDEX_FOLDER = 3;

    /**
     * Indexed by show index: songs and albums have a sort key, while artists and folders have
     * null, which makes showSortTypeDialog return without a dialog.
     */
    private static final String[] SORT_PREF_KEYS = { Sorter.PREF_SORT_SONG, null,
            Sorter.PREF_SORT_ALBUM, null};

    private String[] mShowTypeString;

    private int mCurrentShowIndex;
    private String mEventTrackSortCategory;
    /**
     * Loaded lazily on the first sort click and then kept.
     */
    private List<Sorter.SortInfo> mSortInfoList = null;

    @BindView(R.id.sort)
    protected ImageView mSortView;

    @BindView(R.id.multi_choice)
    protected ImageView mMultiChoice;

    @BindView(R.id.play_description)
    protected TextView playDescription;

    /**
     * Latest song list received through handle; while it is null, multi-select does nothing.
     */
    private DisplayItem mLocalSongList;

    public LocalSongListHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public LocalSongListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalSongListHeader(Context context) {
        super(context);
    }

    @Override
    public void onBindItem(DisplayItem data, int index, Bundle clientExtra) {
        super.onBindItem(data, index, clientExtra);

        Context context = getContext();

        // Labels are rebuilt from resources on each bind and placed at their SHOW_INDEX slots, so
        // dialog positions line up with the indices.
        mShowTypeString = new String[4];
        mShowTypeString[SHOW_INDEX_MUSIC] = context
                .getString(R.string.dialog_song_view_type_song);
        mShowTypeString[SHOW_INDEX_ARTIST] = context
                .getString(R.string.dialog_song_view_type_artist);
        mShowTypeString[SHOW_INDEX_ALBUM] = context
                .getString(R.string.dialog_song_view_type_album);
        mShowTypeString[SHOW_INDEX_FOLDER] = context
                .getString(R.string.dialog_song_view_type_folder);
        mCurrentShowIndex = PreferenceCache.get(context).getInt(
                PREF_SHOW_TYPE, SHOW_INDEX_MUSIC);

        // false keeps restoring the saved type from being logged as a user category click.
        onViewTypeChange(false);

        playDescription.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                playAllLocalSongs();
            }
        });

        // Paired with the removal in onRecycle, so bus events reach the header only while it is
        // bound.
        getDisplayContext().getEventBus().addDispatchedEventHandler(this);
    }

    private void playAllLocalSongs() {
        new AsyncTaskExecutor.LightAsyncTask<Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void param) {
                // Runs off the main thread; the query's mData is cast to a song list, and
                // Collections.shuffle reorders that list in place.
                List<Song> localSongs = (List) SongQuery.query(QueueDetail.getLocal()).mData;

                if (localSongs != null) {
                    Collections.shuffle(localSongs);
                }

                return localSongs;
            }

            @Override
            protected void onPostExecute(List<Song> result) {
                super.onPostExecute(result);
                MusicTrackEvent.buildCount("click_shuffle", MusicTrackEvent.TO_FIREBASE).apply();

                if (result != null) {
                    // A null result skips playback, but the shuffle preference and the playback
                    // screen below still follow.
                    ServiceProxyHelper.playAllSongs(result, QueueDetail.getLocal(), true);
                }

                // The activity may have finished while the query ran, so it is checked before
                // writing the preference and opening the playback fragment.
                Activity activity = getDisplayContext().getActivity();
                if (activity != null && !activity.isFinishing()) {
                    PreferenceCache.setBoolean(activity, "set_play_shuffle", true);
                    NowplayingHelper.startPlaybackFragment(activity);
                }
            }
        }.execute();
    }

    private void startMultichoice() {
        if (mLocalSongList == null) {
            return;
        }

        // The header's own next_url is copied onto the received list item before it goes to the
        // multi-select screen with the song sort key.
        mLocalSongList.next_url = getDisplayItem().next_url;

        DisplayItemUtils.startMultichoice(getDisplayContext().getActivity(),
                Sorter.PREF_SORT_SONG, mLocalSongList,
                DisplayItemUtils.DEFAULT_PREDICATE);
    }

    /**
     * One ButterKnife click handler for the three listed ids.
     */
    @OnClick({R.id.view_type, R.id.sort, R.id.multi_choice })
    void onHeaderClick(View v){
        switch (v.getId()) {
            case R.id.sort:
                showSortTypeDialog();
                // The click is logged whether or not showSortTypeDialog ends up showing a dialog.
                MusicTrackEvent.buildCount("click_order", MusicTrackEvent.TO_FIREBASE).apply();
                break;
            case R.id.multi_choice:
                startMultichoice();
                break;
            case R.id.view_type:
                showTypeDialog();
                break;
        }
    }

    private void onViewTypeChange(boolean fromUser) {
        // Example: index 1, artists, hides the sort icon with GONE and makes multi-select
        // INVISIBLE, so only the song view keeps both buttons; an index outside 0 to 3 changes no
        // view and leaves the category as it was.
        switch (mCurrentShowIndex) {
            case SHOW_INDEX_MUSIC:
                mSortView.setVisibility(View.VISIBLE);
                mMultiChoice.setVisibility(View.VISIBLE);
                mEventTrackSortCategory = "song";
                break;

            case SHOW_INDEX_ARTIST:
                mSortView.setVisibility(View.GONE);
                mMultiChoice.setVisibility(View.INVISIBLE);
                mEventTrackSortCategory = "artist";
                break;

            case SHOW_INDEX_ALBUM:
                mSortView.setVisibility(View.VISIBLE);
                mMultiChoice.setVisibility(View.INVISIBLE);
                mEventTrackSortCategory = "album";
                break;

            case SHOW_INDEX_FOLDER:
                mSortView.setVisibility(View.GONE);
                mMultiChoice.setVisibility(View.INVISIBLE);
                mEventTrackSortCategory = "folder";
                break;
        }

        // Only user picks are logged, with the category string chosen above.
        if (fromUser) {
            MusicTrackEvent.buildCount("click_category", MusicTrackEvent.TO_FIREBASE)
                    .put("category_type", mEventTrackSortCategory)
                    .apply();
        }
    }

    @Override
    public void onRecycle() {
        // Unregisters before the superclass recycles, matching the registration in onBindItem.
        getDisplayContext().getEventBus().removeDispatchedEventHandler(this);
        super.onRecycle();
    }

    private void showTypeDialog() {
        Context context = getDisplayContext().getActivity();
        ListDialog.DialogArgs dialogArgs = new ListDialog.DialogArgs();
        dialogArgs.title = context
                .getString(R.string.dialog_song_view_type);
        // The array is used as is, so item order follows SHOW_INDEX order and selection marks the
        // current type.
        dialogArgs.items = mShowTypeString;
        dialogArgs.cancelable = true;
        dialogArgs.selection = mCurrentShowIndex;
        ListDialog dialog = new ListDialog();
        dialog.setDialogArgs(dialogArgs);
        dialog.setOnItemClickLisener(new ListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(DialogInterface dialog, int which,
                    boolean isChecked) {
                // The picked position becomes the new show index directly; this header broadcasts
                // it but does not write it to PREF_SHOW_TYPE.
                mCurrentShowIndex = which;

                onViewTypeChange(true);

                dialog.dismiss();

                // Other handlers on the bus receive the view-type change with the new index as
                // argument.
                getDisplayContext().getEventBus().dispatchDispatchedEvent("dispatched_event_change_view_type",
                        which);
            }
        });
        dialog.show(getDisplayContext().getActivity().getSupportFragmentManager());
    }

    private void showSortTypeDialog() {
        // The list is built with getContext(), while the dialog title below uses the activity.
        if (mSortInfoList == null) {
            mSortInfoList = Sorter.getLocalSortInfoList(getContext());
        }

        Context context = getDisplayContext().getActivity();
        ListDialog.DialogArgs dialogArgs = new ListDialog.DialogArgs();
        dialogArgs.title = context.getString(R.string.dialog_song_sort_type);
        dialogArgs.items = new String[mSortInfoList.size()];
        for (int i = 0; i < mSortInfoList.size(); ++i) {
            dialogArgs.items[i] = mSortInfoList.get(i).text;
        }
        dialogArgs.cancelable = true;

        // The key is checked only after the item texts are built; for the artist or folder view
        // the method returns without a dialog.
        String prefKey = SORT_PREF_KEYS[mCurrentShowIndex];
        if (TextUtils.isEmpty(prefKey)) {
            return;
        }
        // Preselects the option that Sorter.getSavedSortIndex finds for this key.
        int selection = Sorter.getSavedSortIndex(mSortInfoList, prefKey);
        dialogArgs.selection = selection;

        ListDialog dialog = new ListDialog();
        dialog.setDialogArgs(dialogArgs);
        dialog.setOnItemClickLisener(new ListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(DialogInterface dialog, int which,
                    boolean isChecked) {
                dialog.dismiss();

                // The event carries the dialog position; the filter looked up below is used only
                // for logging.
                getDisplayContext().getEventBus().dispatchDispatchedEvent("dispatched_event_change_local_sort",
                        which);

                Sorter.SortInfo info = mSortInfoList.get(which);
                String event = null;
                // Example: an option with filter 1 logs click_order_name, while filter 2 or any
                // value other than 0, 1 and 3 logs nothing.
                switch (info.filter) {
                    case 0:
                        event = "click_order_addtime";  //按添加时间排序点击数
                        break;
                    case 1:
                        event = "click_order_name";     //按歌曲名排序点击数
                        break;
                    case 3:
                        event = "click_order_number";   //按专辑编号排序点击数
                        break;
                    default:
                        break;
                }
                if (!TextUtils.isEmpty(event)) {
                    MusicTrackEvent.buildCount(event, MusicTrackEvent.TO_FIREBASE).apply();
                }
            }
        });
        dialog.show(getDisplayContext().getActivity().getSupportFragmentManager());
    }

    @Override
    public boolean handle(String event, Object arg) {
        // Only this event with a DisplayItem argument is consumed and returns true; every other
        // event returns false.
        if ("dispatched_event_local_song_list_changed".equals(event) && arg instanceof DisplayItem) {
            if (arg == null) {
                return true;
            }

            DisplayItem item = (DisplayItem) arg;
            // Items whose from field is null or lacks "music" are consumed but not stored, so
            // mLocalSongList keeps its previous value.
            if (item.from != null && item.from.contains("music")) {
                mLocalSongList = item;
            }

            return true;
        }

        return false;
    }
}
