/*
 * Drives the play button of one song row. onBindItem stores the song and its list position.
 * togglePause plays the item's queue from that position, or opens a browser search when the song
 * is not valid. refreshPlayState draws a play icon, a pause icon or a loading bar. Service
 * broadcasts arrive at onPlayChanged, which redraws only for play-state, playback-complete and
 * metadata changes. mSong stays null if no bind had data, and togglePause then only logs.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.component.HybridUriParser;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.service.QueueDetail;
import com.miui.player.stat.TrackEventHelper;
import com.miui.player.util.PlayableList;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;

/**
 * 显示列表中的item显示为单曲style
 */
public final class SongPlayControlCell extends PlayControlCell {


    private static final String TAG = "SongPlayControlCell";


    /**
     * Set only when the item has data; a later bind without data leaves the previous song in
     * place.
     */
    private Song mSong;

    /**
     * Row position from bind, used as the queue start index in getQueueDetail.
     */
    private int mSongPosition;

    public SongPlayControlCell(Context context) {
        this(context, null);
    }

    public SongPlayControlCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SongPlayControlCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void refreshPlayState() {
        // A null song yields a null id, and that id decides whether this row is the current track.
        String uid = mSong == null ? null : mSong.getGlobalId();
        boolean isPlaying = ServiceProxyHelper.isPlaying(getDisplayContext(), uid);
        if (isPlaying) {
            // Current track still loading: the loading bar, made lazily on first need, replaces
            // the button, and the return skips the visibility reset below.
            if (ServiceProxyHelper.isBlocking(getDisplayContext())) {
                if (mLoadingBar == null) {
                    createLoadingBar();
                }
                mLoadingBar.setVisibility(View.VISIBLE);
                mPlay.setVisibility(View.INVISIBLE);
                return;
            } else {
                // Current track but the service is paused, so the play icon is shown.
                if (ServiceProxyHelper.isPlaying(getDisplayContext())) {
                    mPlay.setImageDrawable(mDrawablePause);
                } else {
                    mPlay.setImageDrawable(mDrawablePlay);
                }
            }
        } else {
            mPlay.setImageDrawable(mDrawablePlay);
        }

        mPlay.setVisibility(View.VISIBLE);
        if (mLoadingBar != null) {
            mLoadingBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle savedInstanceState) {
        mSongPosition = position;
        if (item.data != null) {
            mSong = item.data.toSong();
        }
    }

    public void bindClick(View itemView) {
        itemView.setOnClickListener(this);
    }

    @Override
    public void togglePause() {
        final DisplayItem item = getDisplayItem();
        if (mSong == null) {
            MusicLog.i(TAG, "togglePause song is null");
            return;
        } else {
            if (mSong.isValid()) {
                // Plays the item's whole queue from this row, e.g. a cell bound at position 3
                // starts the queue at index 3.
                ServiceProxyHelper.playPlayableList(PlayableList.createPlayableList(getQueueDetail(), true), null);
            } else {
                // Song is not playable: search for it in the browser
                Uri browserUri = HybridUriParser.getBrowserUri(getSearchKey());
                UIHelper.startBrowser(getDisplayContext().getActivity(), browserUri);
            }
        }
        // Redraws at once for both branches, without waiting for a broadcast.
        refreshPlayState();

        // 播放事件，加埋点
        TrackEventHelper.DisplayItemStatInfo info = TrackEventHelper.getDisplayItemStatInfo(item);
        // The stat event is sent only when stat info exists; a session is added only if the song
        // has a non-empty one.
        if (info != null) {
            MusicTrackEvent evt = MusicTrackEvent.buildCount("song_click", info.statTo)
                    .setCategory(info.category)
                    .putAll(JSON.toJSONObject(info.json));
            if (mSong != null && !TextUtils.isEmpty(mSong.mSession)) {
                evt.put("session", mSong.mSession);
            }
            evt.apply();
        }
    }

    @Override
    public void onPlayChanged(String action, String uuid) {
        // 仅在事件触发时刷新状态
        if ("com.miui.player.playstatechanged".equals(action)
                || "com.miui.player.playbackcomplete".equals(action)
                || "com.miui.player.metachanged".equals(action)) {
            refreshPlayState();
        }
    }

    /**
     * Needs a non-null mSong, which togglePause checks. For name "Song A" and artist "Artist B" it
     * gives "Song A Artist B"; an empty artist leaves "Song A " with a trailing space.
     */
    private String getSearchKey() {
        StringBuilder sb = new StringBuilder();
        sb.append(mSong.mName);
        sb.append(" ");
        // 歌名和歌手用空格连接，尽量伪精确匹配
        sb.append(TextUtils.isEmpty(mSong.mArtistName) ? "" : mSong.mArtistName);
        return sb.toString();
    }

    private QueueDetail getQueueDetail() {
        QueueDetail queueDetail = DisplayItemUtils.getSongQueueDetail(getDisplayItem());
        // Overwrites start on the detail returned for the item, so playback begins at this row.
        queueDetail.start = mSongPosition;
        return queueDetail;
    }
}
