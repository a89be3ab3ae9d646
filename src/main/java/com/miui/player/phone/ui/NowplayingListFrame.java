/*
 * Shows the current play queue in a drag-sortable list. The queue loads on a background task and
 * reloads when the song content URI changes or the playback service reports a queue or id3 change;
 * plain playback state changes only redraw rows. Row clicks, drags and each row's menu become
 * playback service calls, and adapter positions past the divider are translated into queue
 * indices. Listeners and content observers are added in onResume and removed in onPause, and after
 * each resume or finished load the list scrolls so the playing song sits at the top.
 */
package com.miui.player.phone.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.component.AnimationDef;
import com.miui.player.component.MusicBaseActivity;
import com.miui.player.component.dialog.ListDialog;
import com.miui.player.component.dialog.NowPlayingListDialog;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.content.cache.FileStatus;
import com.miui.player.content.cache.SongStatusHelper;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.display.view.LifecycleAwareLayout;
import com.miui.player.service.IServiceProxy;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.ActionHelper;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.UIHelper;
import com.miui.player.util.ViewInjector;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.IQuery;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NowplayingListFrame extends LifecycleAwareLayout implements View.OnClickListener,
        AdapterView.OnItemClickListener, SongListAdapter.OnMoreClickListener {
    static final String TAG = "NowplayingListFrame";

    @BindView(R.id.list)
    DragSortListView mList;

    private NowplayingListAdapter mAdapter;
    private AsyncTaskExecutor.LightAsyncTask<Void, NowplayingListAdapter.NowplayingList> mTask;
    /**
     * Set when a load is requested while mTask is running. The running task then starts one more
     * load when it ends, so any number of requests during a load collapse into a single reload.
     */
    private boolean mLoadPending = false;

    /**
     * Runs off the main thread and returns the now-playing songs with no divider. On an error
     * result or empty data it returns an empty song list rather than null. Its observer URIs are
     * the ones registered in onResume.
     */
    private final IQuery<NowplayingListAdapter.NowplayingList> mQuery = new IQuery<NowplayingListAdapter.NowplayingList>() {
        @Override
        public NowplayingListAdapter.NowplayingList query() {
            Result<List<Song>> songListResult = SongQuery.query(QueueDetail.getNowplaying());
            NowplayingListAdapter.NowplayingList nowplaying = new NowplayingListAdapter.NowplayingList();
            nowplaying.mSongs = new ArrayList<>();
            nowplaying.mDividerPosition = NowplayingListAdapter.DIVIDER_POSITION_NONE;
            if (songListResult.mErrorCode == OnlineErrorCode.OK && songListResult.mData != null && !songListResult.mData.isEmpty()) {
                nowplaying.mSongs.addAll(songListResult.mData);
            }
            return nowplaying;
        }

        @Override
        public Uri[] getObserverUris() {
            return new Uri[]{MusicStoreBase.Audios.URI_PRIVATE};
        }

    };

    private final DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Moves the row in the adapter first, then tells the service, turning rows into queue
            // indices by removing the divider and the rows above it. With the divider at 2, moving
            // row 5 to row 3 moves queue item 2 to 0; with no divider (-1) the indices pass
            // through unchanged.
            if (from != to && getService() != null) {
                mAdapter.moveItem(from, to);
                int dividerPosition = mAdapter.getDividerPosition();
                getService().moveQueueItem(from - dividerPosition - 1, to - dividerPosition - 1);
            }
        }
    };

    /**
     * Posts to the main looper, so loadIfNeeded runs on the main thread, where mTask is read and
     * written.
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadIfNeeded();
        }
    };

    private final IServiceProxy.ServicePlayChangeListener mPlayChangedListener = new IServiceProxy.ServicePlayChangeListener() {
        @Override
        public void onPlayChanged(String action, String extras) {
            IServiceProxy.ServiceState state = ServiceProxyHelper.getState(getDisplayContext().getActivity());
            MusicLog.i(TAG, String.format("onPlayChanged,[action=%s], [extra=%s], [state song=%s], [isBlocking=%b]",
                    action, extras, state.getSong().mName, state.isBlocking()));

            // Track meta changes and play-state, completion and progress events only redraw rows;
            // id3 meta changes and queue changes reload the list through loadIfNeeded.
            if ("com.miui.player.metachanged".equals(action)) {
                if ("meta_changed_track".equals(extras)) {
                    mAdapter.notifyDataSetChanged();
                } else if ("meta_changed_id3".equals(extras)) {
                    loadIfNeeded();
                }
            } else if ("com.miui.player.playstatechanged".equals(action)
                    || "com.miui.player.playbackcomplete".equals(action)
                    || "com.miui.player.refreshprogress".equals(action)) {
                mAdapter.notifyDataSetChanged();
            } else if ("com.miui.player.queuechanged".equals(action)) {
                loadIfNeeded();
            }
        }
    };

    public NowplayingListFrame(Context context) {
        this(context, null);
    }

    public NowplayingListFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NowplayingListFrame(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates into this frame and binds mList; every step below needs mList bound.
        inflater.inflate(R.layout.nowplaying_track_list_frame, this);
        ViewInjector.bind(this, this);

        mList.setOnItemClickListener(this);
        DragSortController dragSortController = buildController(mList);
        // The same controller serves as float view manager and touch listener, so it both draws
        // the dragged row and decides from touches when a drag starts.
        mList.setFloatViewManager(dragSortController);
        mList.setOnTouchListener(dragSortController);
        mList.setDragEnabled(true);
        mList.setDropListener(onDrop);

        // Footer holding the add-songs button, handled in onClick.
        View footer = inflater.inflate(R.layout.add_songs_layout, mList, false);
        footer.findViewById(R.id.add_songs).setOnClickListener(this);
        mList.addFooterView(footer);

        mAdapter = new NowplayingListAdapter(getContext());
        mAdapter.setOnMoreClickListener(this);
        mAdapter.setQueueDetail(QueueDetail.getNowplaying());
        mList.setAdapter(mAdapter);
    }

    public DragSortController buildController(DragSortListView dslv) {
        SectionController controller = new SectionController(dslv);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(2);
        return controller;
    }

    /**
     * Drag controller that confines drags to rows below the divider.
     */
    private class SectionController extends DragSortController {
        public SectionController(DragSortListView dslv) {
            super(dslv);
        }

        @Override
        public int startDragPosition(MotionEvent e) {
            int pos = super.dragHandleHitPosition(e);
            // items up to the history divider cannot be dragged
            if (pos <= mAdapter.getDividerPosition()) {
                return -1;
            }
            return pos;
        }

        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
            // Index of the divider row among the visible children. When the row is scrolled off or
            // there is no divider, getChildAt returns null and the float view is left where it is.
            View child = mList.getChildAt(mAdapter.getDividerPosition() - mList.getFirstVisiblePosition());
            if (child != null) {
                int bottom = child.getBottom();
                // While the divider row is visible, the dragged row's top is kept at or below that
                // row's bottom edge.
                if (floatPoint.y < bottom) {
                    floatPoint.y = bottom;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        IServiceProxy.ServiceState serviceState;
        if (getService() == null) {
            MusicLog.i(TAG, "service is null");
            return;
        }
        // Click positions include header rows, so those are removed before indexing the adapter.
        position = position - mList.getHeaderViewsCount();
        Song song = (Song) mAdapter.getItem(position);
        if (song == null) {
            return;
        }
        serviceState = ServiceProxyHelper.getState(getDisplayContext());
        String playingSong = serviceState.getSong().getGlobalId();

        String currentSong = song.getGlobalId();
        // Clicking the song that is already playing toggles pause instead of restarting it.
        if (TextUtils.equals(playingSong, currentSong)) {
            ServiceProxyHelper.togglePause(getActivity());
        } else {
            MediaPlaybackServiceProxy serviceProxy = getDisplayContext().getPlaybackServiceProxy();
            if (serviceProxy == null) {
                MusicLog.i(TAG, "item click: service proxy is null.");
                return;
            }
            int dividerPosition = mAdapter.getDividerPosition();
            // Rows past the divider are queue entries: with the divider at 3, row 6 selects queue
            // position 2. Rows at or before the divider are opened as a single song through a
            // now-playing queue detail with its action set to 5.
            if (position > dividerPosition) {
                serviceProxy.setQueuePosition(position - dividerPosition - 1);
            } else {
                QueueDetail qd = QueueDetail.getNowplaying();
                qd.action = 5;
                serviceProxy.open(new String[]{currentSong}, qd);
            }
        }
    }

    @Override
    protected void onSetDisplayContext() {
        super.onSetDisplayContext();
        mAdapter.setActivity(getActivity());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The play listener is added before the redraw, then observers are registered and a load
        // starts; onPause undoes the listener and observers.
        ServiceProxyHelper.addPlayChangeListener(getDisplayContext(), mPlayChangedListener);
        adjustSelection();
        mAdapter.notifyDataSetChanged();

        // Registered with descendants included, so changes under each URI also trigger a reload.
        for (Uri uri : mQuery.getObserverUris()) {
            getActivity().getContentResolver().registerContentObserver(uri, true, mContentObserver);
        }
        loadIfNeeded();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ServiceProxyHelper.removePlayChangeListener(getDisplayContext(), mPlayChangedListener);

        getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    protected void onRecycle() {
        // Stops a running load when the view is recycled.
        if (mTask != null) {
            mTask.cancel();
        }
        super.onRecycle();
    }

    public void adjustSelection() {
        // Scrolling is only scheduled when the list has rows, the frame is attached and some part
        // of it is visible on screen.
        if (mList.getAdapter() != null
                && mList.getAdapter().getCount() > 0
                && isAttachedToWindow()) {
            Rect r = new Rect();
            if (getGlobalVisibleRect(r)) {
                // Removing before posting leaves at most one pending scroll.
                mList.removeCallbacks(mSelectNowPlayingPosition);
                mList.post(mSelectNowPlayingPosition);
            }
        }
    }

    /**
     * Scrolls the playing song's row to the top, using position 0 when the song is not found. Does
     * nothing when the service is missing or that row is already the first visible.
     */
    private final Runnable mSelectNowPlayingPosition = new Runnable() {
        @Override
        public void run() {
            if (mAdapter == null) {
                return;
            }
            MediaPlaybackServiceProxy serviceProxy = getService();
            if (serviceProxy == null) {
                return;
            }
            int pos = mAdapter.getPlayingPosition(serviceProxy.getGlobalId());
            ListView listView = mList;
            int firstVisible = listView.getFirstVisiblePosition();
            MusicLog.i(TAG, String.format("[pos=%d],[firstVisible=%d]", pos, firstVisible));
            if (firstVisible == pos) {
                return;
            }
            listView.setSelectionFromTop(pos, 0);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_songs:
                if(getDisplayContext() != null && getDisplayContext().getActivity() != null){
                    // Builds the in-app display URI for the song picker in full-activity mode and
                    // opens it with the overlap animation.
                    Uri uri = new Uri.Builder()
                            .scheme("miui-music")
                            .authority("display")
                            .appendPath("songpicker_category")
                            .appendPath("music")
                            .appendPath(String.valueOf(-100))
                            .appendQueryParameter("fullActivity", String.valueOf(true))
                            .build();
                    ((MusicBaseActivity) getDisplayContext().getActivity()).startActivity(AnimationDef.OVERLAP.toUri(uri));
                    // Closes the hosting dialog, if one was set, once the picker is launched.
                    if(mDialogOperation != null){
                        mDialogOperation.dismissDialog();
                    }
                    MusicTrackEvent.buildCount("add_to_current_queue", MusicTrackEvent.TO_FIREBASE)
                                .apply();
                }

                break;
        }
    }

    @Override
    protected int getObserverFlags() {
        // Adds flag bit 1 to the parent's observer flags.
        return super.getObserverFlags() | 1;
    }

    @Override
    public void onMoreClick(int position) {
        Song song = (Song) mAdapter.getItem(position);
        if (song == null) {
            return;
        }
        // Rows before the divider get the history menu; with no divider every song gets the queue
        // menu.
        if (position < mAdapter.getDividerPosition()) {
            handleHistory(song);
        } else {
            handleNowplaying(song);
        }
    }

    //历史歌单
    private void handleHistory(final Song song){
        // Offers two actions for a history song: append it to the end of the queue or queue it to
        // play next, both sent as a play-history queue detail. Only play-next shows a toast, and
        // only when the call succeeds.
        ListDialog.DialogArgs dialogArgs = new ListDialog.DialogArgs();
        dialogArgs.cancelable = true;
        dialogArgs.items = new String[] {
                getContext().getString(R.string.add_to_last_of_playlist),
                getContext().getString(R.string.play_next)};
        dialogArgs.title = song.mName;

        final String globalId = song.getGlobalId();
        ListDialog dlg = new ListDialog();
        dlg.setDialogArgs(dialogArgs);
        dlg.setOnItemClickLisener((dialog, which, isChecked) -> {
            boolean success;
            switch (which) {
                case 0:
                    ServiceProxyHelper.playAll(ServiceProxyHelper.getService(),
                            Collections.singletonList(globalId),
                            new QueueDetail(QueueDetail.Type.TYPE_PLAY_HISTORY,
                                    null, null, 0,
                                    QueueDetail.AddAction.LAST), false);
                    break;
                case 1:
                    success = ServiceProxyHelper.playAll(ServiceProxyHelper.getService(),
                            Collections.singletonList(globalId),
                            new QueueDetail(QueueDetail.Type.TYPE_PLAY_HISTORY,
                                    null, null, 0,
                                    QueueDetail.AddAction.NEXT), false);
                    if (success) {
                        UIHelper.toastSafe(R.string.added_next_play);
                    }
                    break;
            }
        });

        dlg.show(getActivity().getSupportFragmentManager());
    }

    //现在播放列表
    private void handleNowplaying(final Song song) {

        // Menu items and their enabled flags are built as parallel lists and must stay the same
        // length, since they are copied index by index into the dialog args.
        ListDialog.DialogArgs dialogArgs = new ListDialog.DialogArgs();
        dialogArgs.cancelable = true;
        List<String> items = new ArrayList<String>();
        List<Boolean> enables = new ArrayList<Boolean>();

        items.add(getContext().getString(R.string.nowplaying_menu_item_delete));
        enables.add(true);

        // songs of source 1 only get the delete item

        if (song.mSource != 1) {

            String download = null;
            FileStatus localStatus = SongStatusHelper.getFileStatus(song);
            Boolean enablelocal;

            if (!localStatus.isDownloadSuccess()) {
                download = getContext().getString(R.string.action_item_download);
            } else {
                if (localStatus.isDownloadSuccess()) {
                    //just display download complete ,not allow download
                    download = getContext().getString(R.string.download_completed);
                } else {
                    download = getContext().getString(R.string.change_download_quality);
                }
            }

            if (download != null) {
                // The download item is shown but disabled once the file has downloaded
                // successfully.
                enablelocal = (localStatus.isDownloadSuccess() == false);
                items.add(download);
                enables.add(enablelocal);
            }

        }
        
        dialogArgs.items = items.toArray(new String[items.size()]);

        boolean[] enableStates = new boolean[enables.size()];

        for(int i=0;i<enableStates.length;i++) {
            enableStates[i] = enables.get(i);
        }
        dialogArgs.enableStates = enableStates;
        dialogArgs.title = song.mName;

        final String globalId = song.getGlobalId();

        ListDialog dlg = new ListDialog();
        dlg.setDialogArgs(dialogArgs);
        dlg.setOnItemClickLisener((dialog, which, isChecked) -> {
            // The dialog can fire after the frame has lost its activity or service, so such clicks
            // are dropped.
            if (getActivity() == null || getService() == null) {
                return;
            }
            switch (which) {
                // Item 0 deletes the song from the service queue by global id; item 1, the
                // download entry, only exists for songs whose source is not 1.
                case 0:
                        if (getService() != null) {
                            getService().removeTracks(new String[]{globalId});
                        }
                    MusicTrackEvent.buildCount("remove_current_queue", MusicTrackEvent.TO_FIREBASE)
                                .apply();
                    break;
                case 1:
                    ActionHelper.download(song, QueueDetail.getNowplaying(), getActivity());
                    break;
            }
        });

        dlg.show(getActivity().getSupportFragmentManager());
    }

    /**
     * Starts a background load of the queue unless one is running, in which case it only marks a
     * pending load. The result replaces the adapter data and triggers a scroll to the playing
     * song. mTask is cleared before the pending check so the follow-up load can start.
     */
    private void loadIfNeeded() {
        if (mTask != null) {
            mLoadPending = true;
            return;
        }
        mLoadPending = false;
        mTask = new AsyncTaskExecutor.LightAsyncTask<Void, NowplayingListAdapter.NowplayingList>() {

            @Override
            protected NowplayingListAdapter.NowplayingList doInBackground(Void params) {
                return mQuery.query();
            }

            @Override
            protected void onCancelled(NowplayingListAdapter.NowplayingList o) {
                super.onCancelled(o);
                mTask = null;
                if (mLoadPending) {
                    loadIfNeeded();
                }
            }

            @Override
            protected void onPostExecute(NowplayingListAdapter.NowplayingList queue) {
                super.onPostExecute(queue);
                mAdapter.setNowplayingList(queue);
                adjustSelection();
                mTask = null;
                if (mLoadPending) {
                    loadIfNeeded();
                }
            }
        };

        mTask.execute();
    }

    /**
     * Returns a new empty list when there is no adapter; otherwise returns the part of the list
     * after the divider.
     */
    public List<Song> getNowplayingQueue(){
        if(mAdapter == null){
            return new ArrayList<>();
        }
        return mAdapter.getNowplayingQueue();
    }

    /**
     * Optional hook from the hosting dialog, dismissed after the song picker opens.
     */
    private NowPlayingListDialog.DialogOperation mDialogOperation;

    public void setDialogOperation(NowPlayingListDialog.DialogOperation operation){
        mDialogOperation = operation;
    }
}
