/*
 * Collects timing and metadata for one track in a Status and posts new Status objects through the
 * StatUploader at three points. State 2 is posted on the first markPlay, state 3 once at least
 * 1000 ms have been played, and at stop either the stored error state or 4. Times come from
 * SystemClock.uptimeMillis and are measured against mStatus.mInitTimeInMs. The 1000 ms check runs
 * synchronously in markPlay and, if the mark is not yet reached, reschedules itself on the shared
 * worker; stop cancels any pending check.
 */
package com.xiaomi.music.asyncplayer;

import android.net.Uri;
import android.os.SystemClock;

import com.xiaomi.music.model.Status;
import com.xiaomi.music.util.MusicLog;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PlayStatistics {
    static final String TAG = "PlayStatistics";
    private static final long TIME_PLAY_SUCCESS = 1000L;

    private final ScheduledExecutorService mWorker;
    private final StatUploader mUploader;

    private final Status mStatus;
    private ScheduledFuture<?> mFuture;
    /**
     * Set by Checker, which may run on the worker thread, so that state 3 is posted at most once
     * per instance.
     */
    private volatile boolean mSuccessPosted;

    public interface StatUploader {
        void postStatus(Status status);
    }

    public static class StatAttachment {
        int position;
        Object attachment;

        public StatAttachment(int position, Object attachment) {
            this.position = position;
            this.attachment = attachment;
        }
    }

    class Checker implements Runnable {
        @Override
        public void run() {
            // Time still to play before the 1000 ms mark; with 400 ms already played it is 600,
            // and the check reruns 600 ms later.
            long elapse = TIME_PLAY_SUCCESS - mStatus.getAleadyPlayDurationInMs();

            if (elapse <= 0) {
                if (mSuccessPosted) {
                    return;
                }
                mSuccessPosted = true;
                MusicLog.i(TAG, "Play successfully, id=" + mStatus.mId);
                mUploader.postStatus(snapShot(3));
            } else {
                mFuture = mWorker.schedule(this, elapse, TimeUnit.MILLISECONDS);
            }
        }
    }

    public PlayStatistics(String id, ScheduledExecutorService worker, StatUploader uploader) {
        mStatus = new Status(id);

        mWorker = worker;
        mUploader = uploader;
    }

    /**
     * Builds a new Status from the current one and the given state, for posting.
     */
    public Status snapShot(int state) {
        return new Status(mStatus, state);
    }

    public void setPlayerErrorCode(int playErrorCode) {
        MusicLog.e(TAG, "setPlayerErrorCode, code=" + playErrorCode);
        // Error codes are offset by 10000, so code 38 becomes state 10038; this nonzero state
        // replaces 4 in the final post from stop.
        mStatus.mState = playErrorCode + 10000;
    }

    public void setUri(Uri uri) {
        mStatus.mUri = uri;
    }

    public void setRemote(boolean isRemote) {
        mStatus.mRemote = isRemote ? 1 : 0;
    }

    public void setBitrate(int bitrate) {
        mStatus.mBitrate = bitrate;
    }

    public void setAttachment(Object attachment) {
        // A StatAttachment also carries a list position, which is unpacked here; any other object
        // is stored as it is, and the position is left unchanged.
        if (attachment instanceof StatAttachment) {
            StatAttachment statAttachment = (StatAttachment)attachment;
            mStatus.mAttachment = statAttachment.attachment;
            mStatus.mPosition = statAttachment.position;
        } else {
            mStatus.mAttachment = attachment;
        }
    }

    public void setPosition(int position) {
        mStatus.mPosition = position;
    }

    public void setMetaInfo(AudioPlayer.MetaInfo info) {
        mStatus.mSongInfo.mName = info.mTitle;
        mStatus.mSongInfo.mArtist = info.mArtist;
        mStatus.mSongInfo.mAlbum = info.mAlbum;
        mStatus.mSongInfo.mOnlineSource = info.mOnlineSource;
        mStatus.mSongInfo.mOnlineId = info.mOnlineId;
    }

    public void setDuration(long duration) {
        mStatus.mDuration = duration;
    }

    public void setTrackPosition(long position) {
        mStatus.mTrackPosition = position;
    }

    public long getDuration() {
        return mStatus.mDuration;
    }

    public void markConnected(long cacheLength) {
        MusicLog.d(TAG, "Mark connected, id=" + mStatus.mId);
        // Adding 1 keeps the value above 0 even when the connection happens in the same
        // millisecond as init.
        mStatus.mConnectTimeInMs = SystemClock.uptimeMillis() - mStatus.mInitTimeInMs + 1;
        mStatus.mTotalDurationInMs = cacheLength;
    }

    public void markPlay() {
        // A value of -1 marks a track that has never been played, so state 2 is posted only on the
        // first play; after a pause the value is 0 and nothing is reposted.
        if (mStatus.mLastPlayTime == -1L) {
            long costInMs = SystemClock.uptimeMillis() - mStatus.mInitTimeInMs;

            MusicLog.i(TAG, "Mark play, id=" + mStatus.mId + ", prepare-start cost(ms)=" + costInMs);

            mUploader.postStatus(snapShot(2));
        }

        mStatus.mLastPlayTime = SystemClock.uptimeMillis();

        // Checks synchronously. If 1000 ms are already played, state 3 is posted at once unless
        // already posted; otherwise a recheck is scheduled.
        if (mFuture != null) {
            // Cancelling without interrupting drops a pending check before a fresh one starts, so
            // an older recheck does not run alongside the new one.
            mFuture.cancel(false);
        }
        new Checker().run();
    }

    public void markPause() {
        // Adds the run since the last markPlay; for example, a play at 5000 and a pause at 7500
        // add 2500. A value of 0 after a pause, or -1 before any play, skips this, so repeated
        // calls don't count twice.
        if (mStatus.mLastPlayTime > 0) {
            mStatus.mPlayDurationInMs += SystemClock.uptimeMillis() - mStatus.mLastPlayTime;
            mStatus.mLastPlayTime = 0;
        }
    }

    public void markBlocked() {
        mStatus.mBlockCount++;
    }
    
    public void markUserSkip() {
        mStatus.mUserSkip = true;
    }

    public void stop() {
        mStatus.mStayTimeInMs = SystemClock.uptimeMillis() - mStatus.mInitTimeInMs;

        // Closes any open play run first, so the posted duration includes it.
        markPause();

        if (mFuture != null) {
            mFuture.cancel(true);
        }

        MusicLog.i(TAG, "Stop to play, id=" + mStatus.mId);

        int state;
        if (mStatus.mState != 0) {
            state = mStatus.mState;
        } else {
            state = 4;
        }

        mUploader.postStatus(snapShot(state));
    }
}
