/*
 * Shows a song group or album as a list with a play-all header, and reacts to download, follow,
 * unfollow and play events sent through the display context's event bus. Each bind registers the
 * view as an event handler and starts a background lookup of the matching local playlist id, and
 * recycling unregisters it. Follow and unfollow run on a worker thread and share mPlayListId under
 * mPlayListIdLock. Following creates a favorite playlist and fills it with the group's songs, and
 * unfollowing deletes that playlist. Play toggles pause when this group is already the playing
 * queue, and otherwise starts playing every song in it.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.R;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.PlaylistType;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.download.MusicDownloadInfo;
import com.miui.player.download.MusicDownloader;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.model.Album;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.List;

public class SongGroupDynamicList extends BaseDynamicList implements EventBus.DispatchedEventHandler {
    private static final String TAG = "SongGroupDynamicList";

    /**
     * Header slots that onBindHeaderView tells apart by reference, not by content; mHeaderPlayAll
     * is replaced each time onBindItem adds the play-all header.
     */
    DisplayRecyclerView.FixedViewInfo mHeaderPlayAll;
    DisplayRecyclerView.FixedViewInfo mDownloadEntry;

    /**
     * Id of the local playlist tied to this group; a value of zero or less means there is none (-1
     * after a failed lookup or a delete). The lookup result and the follow and unfollow tasks
     * write it from different threads, so it is volatile so each thread reads the latest write.
     */
    private volatile long mPlayListId;

    /**
     * Held by the follow and unfollow tasks so that their read-then-write steps on mPlayListId do
     * not interleave.
     */
    private final Object mPlayListIdLock = new Object();

    /**
     * Starts multi-choice over this list's item with the default predicate, but only for item
     * views that are displays; it returns true in every case, so the long press is consumed even
     * when nothing happens.
     */
    private OnLongClickListener longClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (v instanceof IDisplay) {
                // Do longclick only when it's a displayer
                DisplayItemUtils.startMultichoice(v, SongGroupDynamicList.this, null, getDisplayItem(), DisplayItemUtils.DEFAULT_PREDICATE);
            }
            return true;
        }
    };

    public SongGroupDynamicList(Context context) {
        this(context, null);
    }

    public SongGroupDynamicList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors chain here with null attrs and a zero style.
     */
    public SongGroupDynamicList(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        setItemOnLongClickListener(longClickListener);
    }

    /**
     * Chooses a binder by the identity of the FixedViewInfo at pos; it returns false for any other
     * header so the base class binds it.
     */
    @Override
    protected boolean onBindHeaderView(View view, int pos, DisplayItem headerItem) {
        DisplayRecyclerView.FixedViewInfo info = getHeaderFixedViewInfo(pos);

        if (info == mHeaderPlayAll) {
            IDisplayInternal display = (IDisplayInternal) view;
            display.bindItem(headerItem, 0, null);
        } else if (info == mDownloadEntry) {
            DownloadEntryCard card = (DownloadEntryCard) view;
            card.bindItem(headerItem, 0, null);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Every footer gets the same thick divider, whatever its position or the header count.
     */
    @Override
    protected int onGetFooterDivider(int pos, int headerCount) {
        return R.drawable.display_list_item_thick_divider_padding_normal_light;
    }

    /**
     * The header type comes from the first uiType flag equal to 1, checked in the order
     * doubleline, shuffle, songgroup picker, with plain as the fallback. For example, if both
     * is_doubleline and is_shuffle_play are 1, the type is "header_list_song_doubleline".
     */
    @Override
    public void onBindItem(DisplayItem item, int pos, Bundle extra) {

        String typeName;
        if (item.uiType.getParamInt("is_doubleline") == 1) {
            typeName = "header_list_song_doubleline";
        } else if (item.uiType.getParamInt("is_shuffle_play") == 1) {
            typeName = "header_list_song_shuffle";
        } else if (item.uiType.getParamInt("is_songgroup_pick") == 1) {
            typeName = "header_list_songgroup_picker";
        } else {
            typeName = "header_list_song";
        }

        String notSupportMultichoice = item.uiType.getParamString("not_support_multichoice");

        DisplayItem headerItem = DisplayItem.createDisplayItem(typeName);

        // The flag is copied to the header only when it is non-empty; a new map replaces the
        // header's uiType extra.
        if (!TextUtils.isEmpty(notSupportMultichoice)) {
            headerItem.uiType.extra = new ArrayMap<String, String>();
            headerItem.uiType.extra.put("not_support_multichoice", notSupportMultichoice);
        }

        mHeaderPlayAll = addHeaderView(headerItem);
        super.onBindItem(item, pos, extra);

        // Registered on every bind and removed in onRecycle, so a recycled view stops receiving
        // download, follow and play events.
        getDisplayContext().getEventBus().addDispatchedEventHandler(this);

        // The background lookup reads the bound item's page type to decide between parsing a local
        // id and querying by global id.
        initPlaylistId(item);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();

        getDisplayContext().getEventBus().removeDispatchedEventHandler(this);
    }

    /**
     * Reads the songs first, then stops with a toast if the network is inactive. Otherwise it
     * builds download entries tied to the group's queue detail and asks the downloader to fetch
     * them with a quality choice.
     */
    private void download() {
        List<Song> downloadList = DisplayItemUtils.getSongs(getDisplayItem());

        FragmentActivity activity = getDisplayContext().getActivity();
        if (!NetworkUtil.isActive(activity)) {
            UIHelper.toastSafe(R.string.network_settings_error);
            return;
        }

        QueueDetail queueDetail = DisplayItemUtils.getSongGroupQueueDetail(getDisplayItem());
        List<MusicDownloadInfo.DownloadValue> downloads = MusicDownloadInfo.DownloadValue.buildList(downloadList, queueDetail);
        MusicDownloader.requestDownloadWithQuality(activity, downloads, queueDetail);
    }

    /**
     * If this id and list type are already the playing queue, pressing play toggles pause instead
     * of restarting the queue from the start.
     */
    private void playAll(String id, int listType) {
        FragmentActivity activity = getDisplayContext().getActivity();
        if (DisplayItemUtils.isSameQueueWithPlaying(activity, id, listType)) {
            DisplayItemUtils.togglePause(activity);
        } else {
            DisplayItemUtils.playAll(activity, getDisplayItem());
        }
    }

    /**
     * Runs on the background executor. Under the lock it adds a favorite list whose global id is
     * derived from id, and only when the returned id is positive does it add the group's songs,
     * sorted by fillAndSort. A non-positive result is still stored, so a later unfollow returns
     * without deleting anything.
     */
    private void follow(final String id, final String name, final int listType, final String description, final String pic_large_url) {
        AsyncTaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                synchronized (mPlayListIdLock) {
                    FragmentActivity activity = getDisplayContext().getActivity();
                    String globalId = GlobalIds.toGlobalId(id, 5);
                    mPlayListId = PlaylistManager.addToFavoriteList(activity, name,
                            listType, globalId, description, pic_large_url, true);

                    if (mPlayListId > 0) {
                        ArrayList<String> songIdList = AudioTableManager.fillAndSort(DisplayItemUtils.getSongs(getDisplayItem()));
                        PlaylistManager.addIdsToPlaylist(activity, mPlayListId, songIdList, true, null);
                    }
                }
            }

        });
    }

    /**
     * Does nothing when no playlist id is known. The id is reset to -1 only when deletePlaylist
     * reports at least one deleted row, so after a failed delete the id is kept and the next
     * unfollow can try again.
     */
    private void unFollow(final int listType) {
        AsyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mPlayListIdLock) {
                    if (mPlayListId <= 0) {
                        return;
                    }

                    FragmentActivity activity = getDisplayContext().getActivity();

                    if (PlaylistManager.deletePlaylist(activity, mPlayListId, listType) > 0) {
                        mPlayListId = -1;
                    }
                }
            }
        });
    }

    /**
     * Returns true for the four known actions even when data is neither a SongGroup nor an Album
     * and nothing happens, and returns false for any other action. Albums always use
     * TYPE_ARTIST_ALBUM. Song groups use their own list_type for follow and play, but
     * TYPE_RECOMMEND for unfollow.
     */
    @Override
    public boolean handle(String action, Object data) {
        if ("dispatched_event_download".equals(action)) {
            download();
        } else if ("dispatched_event_follow".equals(action)) {
            if (data instanceof SongGroup) {
                SongGroup songGroup = (SongGroup) data;
                follow(songGroup.id, songGroup.name, songGroup.list_type, songGroup.description, songGroup.pic_large_url);
            } else if (data instanceof Album) {
                Album album = (Album) data;
                follow(album.id, album.name, PlaylistType.TYPE_ARTIST_ALBUM, album.description, album.pic_large_url);
            }
        } else if ("dispatched_event_unfollow".equals(action)) {
            if (data instanceof SongGroup) {
                unFollow(PlaylistType.TYPE_RECOMMEND);
            } else if (data instanceof Album) {
                unFollow(PlaylistType.TYPE_ARTIST_ALBUM);
            }
        } else if ("dispatched_event_play".equals(action)) {
            if (data instanceof SongGroup) {
                SongGroup songGroup = (SongGroup) data;
                playAll(songGroup.id, songGroup.list_type);
            } else if (data instanceof Album) {
                Album album = (Album) data;
                playAll(album.id, PlaylistType.TYPE_ARTIST_ALBUM);
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * On a local "playlist" page the item id is parsed as the playlist id. On any other page it is
     * turned into a global id and looked up by list type. For example, id "42" on a playlist page
     * gives 42, while "abc" logs an error and gives -1, as does a null item. The result is written
     * to mPlayListId in onPostExecute.
     */
    private void initPlaylistId(final DisplayItem item) {
        new AsyncTaskExecutor.LightAsyncTask<Void, Long>() {

            @Override
            protected Long doInBackground(Void params) {
                long playlistId = -1;
                if (item != null) {
                    if (isLocalPlaylist()) {
                        try {
                            playlistId = Integer.parseInt(item.id);
                        } catch (NumberFormatException e) {
                            MusicLog.e(TAG, "mUpdateItem.id is not a int value.");
                        }
                        int sign = playlistId < 0 ? -1 : playlistId == 0 ? 0 : 1;
                    } else {
                        String globalId = GlobalIds.toGlobalId(item.id, 5);
                        playlistId = PlaylistManager.queryPlayListIdByGlobalId(getDisplayContext().getActivity(), parseListType(), globalId);
                    }
                }
                return playlistId;
            }

            @Override
            protected void onPostExecute(Long result) {
                super.onPostExecute(result);
                mPlayListId = result;
            }

        }.execute();
    }

    /**
     * Maps the bound item's page type string to a PlaylistType constant through
     * PlaylistType.Helper.
     */
    private int parseListType() {
        return PlaylistType.Helper.fromString(DisplayItemUtils.pageType(getDisplayItem()));
    }

    /**
     * A page counts as local only when its page type is exactly "playlist".
     */
    private boolean isLocalPlaylist() {
        return "playlist".equals(DisplayItemUtils.pageType(getDisplayItem()));
    }

}
