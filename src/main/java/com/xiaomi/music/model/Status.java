/*
 * Holds per-track playback metrics: id, state, bitrate, stall count and timings, measured from
 * construction. Callers mutate the public fields directly. Elapsed times use
 * SystemClock.uptimeMillis, which pauses in deep sleep. The copy constructor takes a snapshot
 * under a new state code, freezing the live play and stay times into plain fields.
 */
package com.xiaomi.music.model;

import android.net.Uri;
import android.os.SystemClock;

import com.miui.player.content.GlobalIds;

public class Status {
    public static final int STATE_NORMAL = 0;
    /**
     * Lifecycle states are consecutive, from 0 to 4; STATE_ERR_BASE sits far above them.
     */
    public static final int STATE_CONNECTED = STATE_NORMAL + 1;
    public static final int STATE_PLAY_START = STATE_CONNECTED + 1;
    public static final int STATE_PLAY_SUCCESS = STATE_PLAY_START + 1;
    public static final int STATE_PLAY_END = STATE_PLAY_SUCCESS + 1;
    public static final int STATE_ERR_BASE = 10000;
    public final String mId;
    public final long mInitTimeInMs;

    public Uri mUri;
    public int mState;
    public int mBitrate;
    public boolean mUserSkip;
    public int mBlockCount;
    public long mConnectTimeInMs;
    public long mPlayDurationInMs;
    public long mStayTimeInMs;
    public long mTotalDurationInMs;
    public Object mAttachment;
    public int mPosition;
    public SongLogInfo mSongInfo = new SongLogInfo();
    /**
     * -1 means unset, and getActualSource then reports source 0.
     */
    public int mRemote = -1;
    /**
     * A positive value is the uptime at which playback last started, meaning the play clock is
     * running; -1 means it is stopped.
     */
    public long mLastPlayTime = -1;
    public long mDuration;
    public long mTrackPosition;

    public Status(String id) {
        mId = id;
        mInitTimeInMs = SystemClock.uptimeMillis();
    }

    public Status(Status status, int err) {
        mId = status.mId;
        mInitTimeInMs = status.mInitTimeInMs;
        mUri = status.mUri;
        mState = err;
        mBitrate = status.mBitrate;
        mUserSkip = status.mUserSkip;
        mBlockCount = status.mBlockCount;
        mConnectTimeInMs = status.mConnectTimeInMs;
        // The running time is already folded into mPlayDurationInMs below, so the snapshot's play
        // clock must be stopped. For example, 3000 ms stored plus 1000 ms since the last start
        // gives a fixed 4000.
        mLastPlayTime = -1;
        // Copies the values into this object's own SongLogInfo, so the snapshot does not share the
        // source's instance.
        mSongInfo.set(status.mSongInfo);
        mPlayDurationInMs = status.getAleadyPlayDurationInMs();
        mStayTimeInMs = status.getAleadyStayTimeInMs();
        mTotalDurationInMs = status.mTotalDurationInMs;
        mAttachment = status.mAttachment;
        mPosition = status.mPosition;
        mRemote = status.mRemote;
        mDuration = status.mDuration;
        mTrackPosition = status.mTrackPosition;
    }

    public long getAleadyPlayDurationInMs() {
        long duration = mPlayDurationInMs;
        // Add the time elapsed since playback last started, if it is still running
        if (mLastPlayTime > 0) {
            duration = duration + (SystemClock.uptimeMillis() - mLastPlayTime);
        }
        return duration;
    }

    public long getAleadyStayTimeInMs() {
        // Copies keep the original mInitTimeInMs, so this keeps growing from the first creation,
        // not from the copy.
        return SystemClock.uptimeMillis() - mInitTimeInMs;
    }

    public int getActualSource() {
        // Gives 0 when mRemote is unset or the id fails GlobalIds.isValid. An mRemote of 0 maps to
        // 1, and any other value returns the source encoded in the id.
        if (mRemote != -1 && GlobalIds.isValid(mId)) {
            if (mRemote == 0) {
                return 1;
            } else {
                return GlobalIds.getSource(mId);
            }
        }
        return 0;
    }

    public String toString() {

        return "\n" +
                "id=" + mId + "\n" +
                "uri=" + mUri + "\n" +
                "err=" + mState + "\n" +
                "bitrate=" + mBitrate + "\n" +
                "user skip=" + mUserSkip + "\n" +
                "block count=" + mBlockCount + "\n" +
                "connect time=" + mConnectTimeInMs + "\n" +
                "play duration=" + mPlayDurationInMs + "\n" +
                "stay time=" + mStayTimeInMs + "\n" +
                "position=" + mPosition + "\n" +
                "song info=" + mSongInfo.toString() + "\n" +
                "remote=" + mRemote + "\n" +
                "duration=" + mDuration + "\n" +
                "track position" + mTrackPosition;
    }

    public static class SongLogInfo {
        public String mName;
        public String mAlbum;
        public String mArtist;
        public int mOnlineSource;
        public String mOnlineId;

        public SongLogInfo(){

        }

        /**
         * Overwrites every field from info, which must be non-null.
         */
        public void set(SongLogInfo info) {
            mName = info.mName;
            mAlbum = info.mAlbum;
            mArtist = info.mArtist;
            mOnlineSource = info.mOnlineSource;
            mOnlineId = info.mOnlineId;
        }

        public String toString(){
            return new StringBuilder("[name=" + mName + "artist=" + mArtist + "album=" + mAlbum + "onlineSource="
                    + mOnlineSource + "onlineId=" + mOnlineId + "]").toString();

        }
    }
}
