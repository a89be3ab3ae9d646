/*
 * Receives audio player callbacks for one track at a time and turns them into service actions:
 * starting playback, reporting play state, showing error toasts, recording play history and
 * notifying clients. init marks a global id as buffering, and onPrepared and onError drop
 * callbacks for any other id, so init must run before the player reports on a new track. The
 * buffering flag, the play-after-buffer flag and an error counter are shared across callbacks.
 * onPrepared resets the counter and onError increments it, which limits how often errors skip
 * ahead.
 */
package com.miui.player.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.text.TextUtils;

import com.miui.player.R;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.content.Sources;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.asyncplayer.AudioPlayer;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;

class PlayerListener implements AudioPlayer.OnPreparedListener, AudioPlayer.OnErrorListener,
        AudioPlayer.OnBlockChangedListener, AudioPlayer.OnSeekedListener{
    private static final String TAG = "MediaPlaybackService";

    /**
     * Id given to the last init; onError and onPrepared ignore callbacks whose id differs.
     */
    private String mBufferingGlobalId;
    private boolean mIsBuffering = false;
    /**
     * Cleared by init and stop, so a new load only starts playing on prepare if
     * setPlayAfterBuffer(true) is called afterwards.
     */
    private boolean mPlayAfterBuffer = false;
    /**
     * Errors since the last successful prepare; it keeps error-driven skipping below 10 and below
     * the queue size.
     */
    private int mOpenFailedCounter = 0;
    private final MediaPlaybackService mService;

    public PlayerListener(MediaPlaybackService service) {
        mService = service;
    }

    public void init(String globalId){
        mBufferingGlobalId = globalId;
        mIsBuffering = true;
        mPlayAfterBuffer = false;
    }

    public void stop(){
        mIsBuffering = false;
        mPlayAfterBuffer = false;
    }

    public boolean isBuffering(String globalId){
        // TextUtils.equals treats two nulls as equal, so a null id matches after init(null).
        return mIsBuffering && TextUtils.equals(globalId, mBufferingGlobalId);
    }

    public void setPlayAfterBuffer(boolean playAfterBuffer){
        mPlayAfterBuffer = playAfterBuffer;
    }

    /**
     * Maps an error code to a string resource and toasts it, with fail_to_play for unlisted codes.
     * Code 5 splits on the id's source: an online source gives song_not_find, any other valid
     * source gives file_not_found. Code 10 looks up the track name, from the service if the id is
     * current and from loadSong otherwise, and uses the message variant that takes the name when
     * one is found.
     */
    public void toastError(String globalId, int code){
        String name = null;
        int errorMsgId = R.string.song_not_find;

        MusicLog.i(TAG, "toastError, code=" + code + ", globalId=" + globalId);

        if(code == 7){
            errorMsgId = R.string.file_not_found;
        } else if(code == 9 || code == 18 || code == 20 || code == 21 || code == 23
                || code == 24 || code == 26 || code == 28 || code == 29) {
            errorMsgId = R.string.network_request_error;
        } else if (code == 17) {
            errorMsgId = R.string.network_settings_error;
        } else if(code == 1) {
            errorMsgId = R.string.format_unsupported_or_corrupted;
        } else if (code == 8) {
            errorMsgId = R.string.song_not_find;
        } else if (code == 5) {
            if (GlobalIds.isValid(globalId)) {
                int sourceType = GlobalIds.getSource(globalId);
                if (Sources.isOnline(sourceType)) {
                    errorMsgId = R.string.song_not_find;
                }else{
                    errorMsgId = R.string.file_not_found;
                }
            } else {
                errorMsgId = R.string.fail_to_play;
            }
        } else if (code == 10){
            if (GlobalIds.isValid(globalId)) {
                if (globalId.equals(mService.getGlobalId())) {
                    name = mService.getTrackName();
                } else {
                    name = MediaPlaybackService.loadSong(globalId).mName;
                }
                if (TextUtils.isEmpty(name)) {
                    errorMsgId = R.string.vip_required;
                } else {
                    errorMsgId = R.string.vip_required_with_song;
                }
            } else {
                errorMsgId = R.string.fail_to_play;
            }
        } else if (code == 11){
            errorMsgId = R.string.alaka_required;
        } else if (code == 12){
            errorMsgId = R.string.song_offline;
        } else {
            errorMsgId = R.string.fail_to_play;
        }
        // Only the code 10 branch sets name.
        if(name != null){
            UIHelper.toastSafe(errorMsgId, name);
        } else {
            UIHelper.toastSafe(errorMsgId);
        }

    }

    @Override
    public void onError(final String globalId, final int what, final int extra) {
        MusicLog.e(TAG, "OnError, globalId=" + globalId +", what=" + what + ", code=" + extra);

        // only handle errors of the track currently being buffered
        if (!TextUtils.equals(globalId, mBufferingGlobalId)) {
            return;
        }

        // Captured before the play state is reported off, so the skip decision reflects whether
        // playback was on when the error arrived.
        boolean isPlaying = mService.isPlaying();
        mService.onPlayStateChanged(false);

        // Returns before the service is stopped or the counter changes, so only the play state is
        // reported off.
        if(what == Integer.MAX_VALUE && extra == 3){
            // ignore this error
            return;
        }

        boolean needRecover = true;
        // This pair neither toasts nor skips ahead, so it always ends in reopening the current
        // track.
        if (what == 100 && extra == 0) {
            needRecover = false;
        } else if(what == 1 && extra == 2147483646){
            // no toast for this error
        } else {
            toastError(globalId, extra);
        }

        // Cleared before stop so isBuffering is false while the service stops and recovers.
        mIsBuffering = false;
        mService.stop(true, true);
        // Example: playing, counter 2, queue of 5, repeat mode not 1, so next is called. With
        // counter 5 and queue 5 the counter check fails and the current track is reopened instead,
        // unless the error is the queue-refresh case.
        if(needRecover
                && isPlaying
                && mOpenFailedCounter < 10
                && mOpenFailedCounter < mService.getQueueSize()
                && mService.getQueueSize() > 1
                && mService.getRepeatMode() != 1){
            MusicLog.i(TAG, "OnError, mService.next");
            mService.next(false);
        } else {
            if(what == Integer.MAX_VALUE && extra == 5){
                // let clients refresh the queue
                MusicLog.i(TAG, "OnError, notify queue change");
                mService.notifyChange("com.miui.player.queuechanged");
            } else {
                MusicLog.i(TAG, "OnError, mService.openCurrent");
                mService.openCurrent();
            }
        }
        // Counted after either branch, so the next error for the newly opened track sees it.
        mOpenFailedCounter++;
        mService.notifyMetaChange("meta_changed_buffer");
        mService.notifyChange("com.miui.player.playstatechanged");
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources"})
    @Override
    public void onPrepared(String globalId) {
        MusicLog.i(TAG,"Prepare success, id=" + globalId);

        // only handle the track currently being buffered
        if (!TextUtils.equals(globalId, mBufferingGlobalId)) {
            return;
        }

        mService.mDurationPositionEnable = true;

        // Read before clearing, so play starts only if this prepare ends a buffering started by
        // init and playback was requested.
        boolean isBuffering = mIsBuffering;
        mIsBuffering = false;
        mOpenFailedCounter = 0;
        if(isBuffering && mPlayAfterBuffer){
            mService.play();
        } else {
            mService.onPlayStateChanged(false);
        }
        mService.notifyMetaChange("meta_changed_buffer");

        // This return also skips the headset statistic at the end.
        if (mService.getQueueType() == QueueDetail.Type.TYPE_LIVE_RADIO) {
            // this queue type is not recorded in play history
            return;
        }

        {
            // update play history
            ContentValues values = new ContentValues();
            // Stays 0 when no history row exists for the id.
            int playCount = 0;
            Cursor cursor = SqlUtils.query(mService,
                    MusicStoreBase.PlayHistory.URI,
                    new String[]{"play_count"},
                    "global_id=?",
                    new String[]{globalId},
                    null);
            if (cursor != null) {
                try {
                    if(cursor.moveToFirst()){
                        playCount = cursor.getInt(cursor.getColumnIndex("play_count"));
                    }
                } finally {
                    cursor.close();
                }
            }
            values.put("play_count", playCount + 1);
            // Stored in seconds, not milliseconds.
            values.put("date_added", System.currentTimeMillis()/1000);
            // Update first; if no row matched, insert one with the id. Example: a first play
            // updates 0 rows, so a row is inserted with play_count 1.
            if (SqlUtils.update(mService, MusicStoreBase.PlayHistory.URI, values, "global_id=?", new String[]{globalId}) == 0) {
                values.put("global_id", globalId);
                SqlUtils.insert(mService, MusicStoreBase.PlayHistory.URI, values);
            }
        }
        AudioManager mAudioManager = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
        // Records whether a wired headset was on each time a track outside the live radio queue
        // finishes preparing.
        MusicTrackEvent.buildCount("headset_play", MusicTrackEvent.TO_MI_STAT).setCategory("开发数据").put("state", mAudioManager.isWiredHeadsetOn()).apply();

    }

    @Override
    public void onBlockChanged(String globalId, boolean buffering) {
        // The arguments are ignored; any block change asks clients to refresh progress.
        mService.notifyChange("com.miui.player.refreshprogress");
    }

    @Override
    public void onSeeked(String globalId, long position4Ms, boolean fromSystem) {
        // The same refresh broadcast as onBlockChanged, whether or not the seek came from the
        // system.
        mService.notifyChange("com.miui.player.refreshprogress");
    }
}
