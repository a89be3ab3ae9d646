/*
 * Adapts an ExoPlayer SimpleExoPlayer to the IPlayerProxy interface by confining all player access
 * to one HandlerThread. Commands are posted and return at once, while queries block the caller
 * until the worker answers. Player events, delivered on the worker's looper, become prepared,
 * completion, error and seek-complete callbacks. setDataSource only stores the uri, and prepare
 * builds the media source from it on the worker. release posts the player's release and then quits
 * the thread safely, so tasks already queued still run.
 */
package com.xiaomi.music.asyncplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.xiaomi.music.exoplayer.ExoPlayerHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.RequestFuture;
import com.xiaomi.music.util.Strings;

import java.util.concurrent.ExecutionException;

public class IExoPlayerProxy implements Player.EventListener, PlayerProxy.IPlayerProxy {
    private static final String TAG = "IExoPlayerProxy";
    /**
     * The minimum and maximum buffer are both six minutes; they are passed to the helper that
     * builds the player.
     */
    private static final int MIN_BUFFER_IN_MS = 6 * 60 * 1000; // 6 minutes
    private static final int MAX_BUFFER_IN_MS = MIN_BUFFER_IN_MS;
    private final SimpleExoPlayer mSimpleExoPlayer;
    private final Context mContext;
    /**
     * Volatile because setDataSource writes it on the caller's thread and prepare reads it on the
     * worker.
     */
    private volatile Uri mUri;
    private final Handler mHandler;
    private HandlerThread mHandlerThread = new HandlerThread(TAG);
    /**
     * Listeners are set from any thread and read on the worker; each callback copies one into a
     * local before the null check, so a concurrent clear cannot slip in between the check and the
     * call.
     */
    private volatile PlayerProxy.OnCompletionListener mOnCompletionListener;
    private volatile PlayerProxy.OnErrorListener mOnErrorListener;
    private volatile PlayerProxy.OnPreparedListener mOnPreparedListener;
    private volatile PlayerProxy.OnSeekCompleteListener mOnSeekCompleteListener;
    // Only touched on the worker thread.
    private boolean mPreparedNotified;

    IExoPlayerProxy(Context context) {
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mContext = context.getApplicationContext();
        // The player is built on the worker with the worker's looper, and the constructor blocks
        // until it exists. The validity check is off because mSimpleExoPlayer is still null here.
        // If creation fails, the field stays null and later calls are dropped.
        mSimpleExoPlayer = getValueInWorkThread(
                () -> ExoPlayerHelper.newSimpleExoPlayer(mContext, MIN_BUFFER_IN_MS,
                        MAX_BUFFER_IN_MS, mHandlerThread.getLooper()), null, false);
        // Posted after creation on the same thread, so the listener is attached before any command
        // posted later.
        executeInWorkThread(() -> mSimpleExoPlayer.addListener(this));
    }

    @Override
    public int getCurrentPosition() {
        // Blocks until the worker replies; the long position is truncated to int, and 0 is
        // returned if the player is missing.
        return getValueInWorkThread(() -> (int) mSimpleExoPlayer.getCurrentPosition(), 0);
    }

    @Override
    public boolean isPlaying() {
        // Counts as playing only when playback is requested and the state is READY, so buffering
        // returns false.
        return getValueInWorkThread(() -> mSimpleExoPlayer.getPlayWhenReady()
                && mSimpleExoPlayer.getPlaybackState() == Player.STATE_READY, false);
    }

    @Override
    public int getDuration() {
        // An unknown duration (TIME_UNSET) is reported as 0 rather than cast.
        return getValueInWorkThread(() -> mSimpleExoPlayer.getDuration() == C.TIME_UNSET
                ? 0 : (int) mSimpleExoPlayer.getDuration(), 0);
    }

    @Override
    public int getBufferedPercentage() {
        return getValueInWorkThread(mSimpleExoPlayer::getBufferedPercentage, 0);
    }

    @Override
    public void setVolume(float volume) {
        executeInWorkThread(() -> mSimpleExoPlayer.setVolume(volume));
    }

    @Override
    public void setAudioStreamType(int type) {
        // Maps the legacy stream type to ExoPlayer's usage and content type; false tells ExoPlayer
        // not to manage audio focus.
        executeInWorkThread(() -> mSimpleExoPlayer.setAudioAttributes(new com.google.android.exoplayer2.audio.AudioAttributes.Builder().setUsage(com.google.android.exoplayer2.util.Util.getAudioUsageForStreamType(type)).setContentType(com.google.android.exoplayer2.util.Util.getAudioContentTypeForStreamType(type)).build(), false));
    }

    @Override
    public void seekTo(long msec) {
        executeInWorkThread(() -> mSimpleExoPlayer.seekTo(msec));
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        // Nothing is posted here; the new uri takes effect only at the next prepare().
        mUri = uri;
    }

    @Override
    public void prepare() {
        executeInWorkThread(() -> {
            MediaSource mediaSource = ExoPlayerHelper.newAudioMediaSource(mContext, mUri);
            // Reset before preparing so that the first READY of the new source is reported again.
            mPreparedNotified = false;
            mSimpleExoPlayer.prepare(mediaSource);
        });
    }

    @Override
    public void start() {
        executeInWorkThread(() -> mSimpleExoPlayer.setPlayWhenReady(true));
    }

    @Override
    public void pause() {
        executeInWorkThread(() -> mSimpleExoPlayer.setPlayWhenReady(false));
    }

    @Override
    public void stop() {
        executeInWorkThread(() -> mSimpleExoPlayer.stop(false));
    }

    @Override
    public void reset() {
        // Differs from stop() only by passing true, which also clears the media source and
        // position.
        executeInWorkThread(() -> mSimpleExoPlayer.stop(true));
    }

    @Override
    public void release() {
        executeInWorkThread(mSimpleExoPlayer::release);
        // quitSafely lets already-posted tasks, including the release, run before the looper ends.
        mHandlerThread.quitSafely();
    }

    @Override
    public void setOnCompletionListener(PlayerProxy.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    @Override
    public void setOnErrorListener(PlayerProxy.OnErrorListener l) {
        mOnErrorListener = l;
    }

    @Override
    public void setOnPreparedListener(PlayerProxy.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    @Override
    public void setOnSeekCompleteListener(PlayerProxy.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    // Player.EventListener start
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch(playbackState) {
            // READY can be reached more than once for one source; only the first is reported.
            case Player.STATE_READY: {
                if (mPreparedNotified) {
                    break;
                }
                mPreparedNotified = true;
                PlayerProxy.OnPreparedListener preparedListener = mOnPreparedListener;
                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }
                break;
            }

            // Unlike READY, every ENDED transition is reported to the completion listener.
            case Player.STATE_ENDED: {
                PlayerProxy.OnCompletionListener completionListener = mOnCompletionListener;
                if (completionListener != null) {
                    completionListener.onCompletion();
                }
                break;
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Only the error type is logged; the listener always receives the same two fixed codes,
        // whatever the error.
        MusicLog.e(TAG, Strings.formatStd("onPlayerError, error.type=%d", error.type));
        PlayerProxy.OnErrorListener errorListener = mOnErrorListener;
        if (errorListener != null) {
            errorListener.onError(Integer.MAX_VALUE, 2);
        }
    }

    @Override
    public void onSeekProcessed() {
        PlayerProxy.OnSeekCompleteListener seekCompleteListener = mOnSeekCompleteListener;
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete();
        }
    }

    // Player.EventListener end

    private void executeInWorkThread(Runnable r) {
        executeInWorkThread(r, true);
    }

    private void executeInWorkThread(Runnable r, boolean checkExoPlayerValid) {
        // The player is null only when construction failed; the command is then logged and
        // dropped.
        if (checkExoPlayerValid && mSimpleExoPlayer == null) {
            MusicLog.e(TAG, "executeInWorkThread fail, exoPlayer is null");
            return;
        }
        // The worker is a single thread, so posted commands run in the order they were called.
        mHandler.post(r);
    }

    interface ValueGetter<T> {
        T get();
    }

    private <T> T getValueInWorkThread(ValueGetter<T> getter, T defaultValue) {
        return getValueInWorkThread(getter, defaultValue, true);
    }

    // 在工作线程中取值并阻塞等待结果，失败或为 null 时返回默认值
    private <T> T getValueInWorkThread(ValueGetter<T> getter,
                                       T defaultValue,
                                       boolean checkExoPlayerValid) {
        if (checkExoPlayerValid && mSimpleExoPlayer == null) {
            MusicLog.e(TAG, "getValueInWorkThread fail, exoPlayer is null");
            return defaultValue;
        }

        // The caller must not be on the worker thread, because the posted task could not run while
        // get() waits.
        RequestFuture<T> future = RequestFuture.newFuture();
        executeInWorkThread(() -> future.onResponse(getter.get()), checkExoPlayerValid);
        T value = null;
        try {
            value = future.get();
        } catch (InterruptedException | ExecutionException e) {
            MusicLog.e(TAG, "", e);
        }
        // An interrupted or failed wait, or a getter that returns null, yields the default value;
        // for example, getBufferedPercentage then returns 0.
        return value == null ? defaultValue : value;
    }
}
