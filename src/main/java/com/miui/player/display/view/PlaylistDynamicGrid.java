/*
 * Grid of playlists with a play-all header on top. Binding adds the header and registers the grid
 * for dispatched events. The play event collects the song group id of every child, queries each
 * group's songs in the background, shuffles them together and starts playback with the combined
 * list, then opens the playback screen while the activity is still alive. The handler is removed
 * again when the grid is recycled.
 */
package com.miui.player.display.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.display.handler.EventBus;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.view.cell.PlaylistHeader;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.NowplayingHelper;
import com.miui.player.util.ServiceProxyHelper;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.util.AsyncTaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistDynamicGrid extends BaseDynamicGrid implements EventBus.DispatchedEventHandler {
    private static final String TAG = "PlaylistDynamicGrid";
    /**
     * Kept so that onBindHeaderView can tell the play-all header apart from other headers by
     * identity.
     */
    private DisplayRecyclerView.FixedViewInfo mHeaderPlayAll;

    public PlaylistDynamicGrid(Context context) {
        this(context, null);
    }

    public PlaylistDynamicGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaylistDynamicGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle args) {
        mHeaderPlayAll = addHeaderView(DisplayItem.createDisplayItem("header_list_playlist_withadd"));
        super.onBindItem(item, position, args);
        getDisplayContext().getEventBus().addDispatchedEventHandler(this);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        getDisplayContext().getEventBus().removeDispatchedEventHandler(this);
    }

    @Override
    protected boolean onBindHeaderView(View view, int headerPos, DisplayItem item) {
        // Only the play-all header is bound here, as a PlaylistHeader with the header item. It
        // returns true so the base class skips it, and other headers are left to the base class.
        if (getHeaderFixedViewInfo(headerPos) == mHeaderPlayAll) {
            PlaylistHeader header = (PlaylistHeader) view;
            header.bindItem(item, 0, null);
            return true;
        }
        return super.onBindHeaderView(view, headerPos, item);
    }

    @Override
    public boolean handle(String eventId, Object value) {
        // Only the play event is consumed; any other id returns false so that other handlers can
        // take it.
        if ("dispatched_event_play".equals(eventId)) {
            playAllSongs();
            return true;
        }

        return false;
    }

    private void playAllSongs() {
        List<DisplayItem> children = getDisplayItem().children;
        if (children == null || children.size() == 0) {
            return;
        }

        List<QueueDetail> queues = new ArrayList<>();
        for (DisplayItem item : children) {
            // Children without data or without a song group are skipped. Each group becomes a
            // queue of type 0 keyed by the group id.
            if (item.data != null && item.data.toSongGroup() != null) {
                SongGroup group = item.data.toSongGroup();
                QueueDetail queueDetail = new QueueDetail();
                queueDetail.id = group.getId();
                queueDetail.type = 0;
                queues.add(queueDetail);
            }
        }

        // Songs of all playlists are fetched in the background, then played shuffled
        new AsyncTaskExecutor.LightAsyncTask<List<QueueDetail>, List<Song>>() {
            @Override
            protected List<Song> doInBackground(List<QueueDetail> queueDetails) {
                List<Song> result = new ArrayList<Song>();

                for (QueueDetail queue : queueDetails) {
                    Result<List<Song>> listResult = SongQuery.query(queue);
                    // Groups whose query fails or returns no songs add nothing, so one empty
                    // playlist does not stop the others from playing.
                    if (listResult != null && listResult.mData != null
                            && listResult.mData.size() != 0) {
                        result.addAll(listResult.mData);
                    }
                }

                if (result.size() > 0) {
                    Collections.shuffle(result);
                }

                return result;
            }

            @Override
            protected void onPostExecute(List<Song> songs) {
                super.onPostExecute(songs);
                // The queue detail comes from the whole grid item rather than from any single
                // playlist.
                ServiceProxyHelper.playAllSongs(songs,
                        DisplayItemUtils.getSongGroupQueueDetail(getDisplayItem()), true);
                Activity activity = getDisplayContext().getActivity();
                // The playback screen is opened only if the activity still exists and is not
                // finishing when the background query completes.
                if (activity != null && !activity.isFinishing()) {
                    NowplayingHelper.startPlaybackFragment(activity);
                }
            }
        }.execute(queues);
    }
}
