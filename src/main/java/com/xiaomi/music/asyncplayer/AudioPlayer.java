package com.xiaomi.music.asyncplayer;

import android.net.Uri;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Player contract. Error codes below are reported through OnErrorListener and ranked by
 * ErrorRecord.
 */
public interface AudioPlayer {
    /**
     * Success
     */
    int OK = 0;

    /* Player error */

    /**
     * Unsupport format or corrupted file
     */
    int CODE_UNSUPPORT_FORMAT_OR_CORRUPTED = 1;

    /**
     * System unknow error
     */
    int CODE_SYSTEM_UNKNOWN = 2;

    /**
     * Interrupted by the user
     */
    int CODE_USER_INTERRUPTTED = 3;

    /**
     * Network media not allowed to the policy
     */
    int CODE_NETWORK_DISALLOW = 4;

    /**
     * Invalid source to play
     */
    int CODE_INVALID_SOURCE = 5;

    /**
     * File not found
     */
    int CODE_FILE_NOT_FOUND = 7;

    /**
     * Request the stream of music of unknown reason
     */
    int CODE_NETWORK_REQUEST_SONG_ERROR = 9;

    /**
     * VIP required for music stream
     */
    int CODE_VIP_REQUIRED = 10;

    /* Strategy required */

    /**
     * Alaka is required for this music
     */
    int CODE_ALAKA_REQUIRED = 11;

    /**
     * Resource not found
     */
    int CODE_RESOURCE_NOT_FOUND = 12;

    /**
     * Proxy error
     */
    @Deprecated
    int CODE_PROXY_ERROR = 13;

    /**
     * Trigger other alert window
     */
    int CODE_ALERT_TARGET = 14;

    /**
     * VIP upgrade required for music stream
     */
    int CODE_VIP_UPGRADE = 15;

    /**
     * Timed out
     */
    int CODE_TIMEOUT = 16;

    /**
     * Network setting error
     */
    int CODE_NETWORK_SETTING_ERROR = 17;

    /**
     * Missed network token
     */
    int CODE_NETWORK_TOKEN_ERROR = 18;

    /**
     * Network inner error (not system)
     */
    int CODE_NETWORK_UNKNOWN_ERROR = 19;

    /**
     * Request the stream/download link of music of unknown reason
     */
    int CODE_NETWORK_REQUEST_LINK_ERROR = 20;

    /**
     * Request the stream of music failed
     */
    int CODE_NETWORK_REQUEST_STREAM_ERROR = 21;

    /**
     * Online server internal error
     */
    int CODE_NETWORK_SERVER_INTERNAL_ERROR = 23;

    /**
     * Playing online media is not supported
     */
    int CODE_NETWORK_ONLINE_UNSUPPORT = 24;

    /**
     * Metered network not allowed
     */
    int CODE_NETWORK_METERED_DISALLOW = 25;

    /**
     * Network link not found
     */
    int CODE_NETWORK_LINK_NOT_FOUND = 26;

    /**
     * Stream blocked too long
     */
    int CODE_NETWORK_BLOCK_TOO_LONG = 27;

    /**
     * Invalid link, didn't satisfies the basic requirement
     */
    int CODE_NETWORK_SONG_BAD_FORMAT = 28;

    /**
     * Unsupport unknown CP
     */
    int CODE_NETWORK_SONG_UNKNOWN_CP = 29;

    /**
     * Online song not found
     */
    int CODE_ONLINE_SONG_NOT_FOUND = 8;

    /* Others */

    /**
     * Error code to be ignored
     */
    int CODE_INGORE_ERROR = Integer.MAX_VALUE - 1;

    /**
     * Indicates the having unknown errors
     */
    int ERR_CUSTOM = Integer.MAX_VALUE;



    /**
     * prepare the next audio data source
     */
    void prepareNext(String nextDataSource);

    /**
     * abandon the next audio data source
     */
    void abandonNext();

    /**
     * prepare playing
     */
    void prepare();

    /**
     * start playing
     */
    void start();

    /**
     * pause playing
     */
    void pause();

    /**
     * stop playing
     */
    void stop();

    /**
     * release all resources
     */
    void release();

    void setDataSource(String dataSource, Object extra);

    /**
     * @return return the buffered percent that loading from network
     */
    float getBufferedPercent();

    /**
     * @return the duration
     */
    int getDuration();

    /**
     * @return the current position
     */
    int getPosition();

    /**
     * return current live bitrate in kbps
     */
    int getBitrate();

    /**
     * @param msec position to seek
     */
    void seekTo(int msec);

    /**
     * @return true when Stream is loading
     */
    boolean isBlocked();

    /**
     * @return true when Stream is playing
     */
    boolean isPlaying();

    void setOnErrorListener(OnErrorListener mErrorListener);

    void setOnBlockChangedListener(OnBlockChangedListener mBlockListener);

    void setOnSeekedListener(OnSeekedListener mSeekListener);

    void setOnCompletedListener(OnCompletedListener mCompletedListener);

    void setOnPreparedListener(OnPreparedListener listener);

    /**
     * @return the audio session id associated with this player
     */
    int getAudioSessionId();

    boolean hasDataSource();

    String getDataSource();

    /**
     * Stop at once to prepare
     */
    void interruptPrepare();

    void interruptFading();

    /**
     * Values for setVolumeFadeMode.
     */
    int FADE_MODE_NORMAL = 0;
    int FADE_MODE_IMMEDIATELY = 1;

    void setVolumeFadeMode(int mode);

    void setVolumeMaxPercent(float percent);

    interface OnSeekedListener {
        /**
         * called when Stream has finished seeking to a new position
         */
        void onSeeked(String dataSource, long expectPos, boolean inVirtualValue);
    }

    interface OnPreparedListener {
        /**
         * called when player can be played
         */
        void onPrepared(String id);
    }

    interface OnCompletedListener {
        /**
         * called when playing completed
         */
        void onCompleted(String id);
    }

    interface OnErrorListener {
        /**
         * called when error occurs during playing
         *
         * @param what  the type of media error
         * @param extra extra code that specific to the error
         */
        void onError(String id, int what, int extra);
    }

    interface OnBlockChangedListener {
        /**
         * called when changed the buffering state
         *
         * @param isBlocked if is buffering
         */
        void onBlockChanged(String id, boolean isBlocked);
    }

    interface PlayerStrategy {

        void onPrepared(Uri uri);

        MetaInfo getMetaInfo(String id);

        int getPlayable(String id, List<AudioPlayer.Playable> source);

        int getLocalPlayable(String id, List<AudioPlayer.Playable> source);

        int getOnlinePlayable(String id, List<AudioPlayer.Playable> source);

        /**
         * If the music is remote
         */
        boolean isRemote(String id);

        boolean isNetworkActive();
    }

    interface Playable {

        boolean needNetwork();

        String getExtra();

        /**
         * @return Uri or File path which will be put into MediaPlayer source.
         * @throws BadResultException when failing to get the Uri
         */
        Uri getUri() throws BadResultException;

        /**
         * flag to tell player whether cache it
         *
         * @return if should cache the uri while playing
         */
        boolean shouldCache();

        int getBitrate();

        /**
         * mCode holds one of the CODE_ constants above. toString appends "code=" with no
         * separator, e.g. the class name followed directly by "code=9".
         */
        final class BadResultException extends Exception {

            private static final long serialVersionUID = 1L;

            /**
             * Error code
             */
            public final int mCode;

            public BadResultException(int errorCode) {
                this.mCode = errorCode;
            }

            @Override
            public String toString() {
                return super.toString() + "code=" + this.mCode;
            }
        }
    }

    interface AudioDecryptor {
        Uri decryptIfNeed(Uri uri);

        void trim();

    }

    class MetaInfo {

        public final String mTitle;
        public final String mArtist;
        public final String mAlbum;
        public final String mFileName;
        public final String mOnlineId;
        public final int mOnlineSource;

        public MetaInfo(String title, String artist, String album, String fileName, String onlineId, int onlineSource) {
            mTitle = title;
            mArtist = artist;
            mAlbum = album;
            mFileName = fileName;
            mOnlineId = onlineId;
            mOnlineSource = onlineSource;
        }
    }

    /** Play error and summary record */
    final class ErrorRecord {

        /**
         * Lower index means higher priority: a code replaces the recorded one only if it sits
         * earlier in the list. A code missing from the list gets index -1, so it replaces any
         * listed code and is never replaced itself by a code of the same kind. For example,
         * CODE_TIMEOUT is not in LOCAL_PRIORITY.
         */
        static final List<Integer> LOCAL_PRIORITY = Lists.newArrayList();
        static final List<Integer> REMOTE_PRIORITY = Lists.newArrayList();
        /**
         * With no errors added, the result is CODE_SYSTEM_UNKNOWN as a local record.
         */
        private int mCode = CODE_SYSTEM_UNKNOWN;
        private boolean mIsRemote = false;

        static {
            LOCAL_PRIORITY.add(CODE_USER_INTERRUPTTED);
            LOCAL_PRIORITY.add(CODE_FILE_NOT_FOUND);
            LOCAL_PRIORITY.add(CODE_UNSUPPORT_FORMAT_OR_CORRUPTED);
            LOCAL_PRIORITY.add(CODE_INVALID_SOURCE);
            LOCAL_PRIORITY.add(CODE_SYSTEM_UNKNOWN);

            REMOTE_PRIORITY.add(CODE_USER_INTERRUPTTED);
            REMOTE_PRIORITY.add(CODE_ONLINE_SONG_NOT_FOUND);
            REMOTE_PRIORITY.add(CODE_NETWORK_LINK_NOT_FOUND);
            REMOTE_PRIORITY.add(CODE_NETWORK_DISALLOW);
            REMOTE_PRIORITY.add(CODE_NETWORK_METERED_DISALLOW);
            REMOTE_PRIORITY.add(CODE_ALERT_TARGET);
            REMOTE_PRIORITY.add(CODE_ALAKA_REQUIRED);
            REMOTE_PRIORITY.add(CODE_VIP_REQUIRED);
            REMOTE_PRIORITY.add(CODE_NETWORK_ONLINE_UNSUPPORT);
            REMOTE_PRIORITY.add(CODE_NETWORK_REQUEST_LINK_ERROR);
            REMOTE_PRIORITY.add(CODE_NETWORK_REQUEST_STREAM_ERROR);
            REMOTE_PRIORITY.add(CODE_NETWORK_TOKEN_ERROR);
            REMOTE_PRIORITY.add(CODE_FILE_NOT_FOUND);
            REMOTE_PRIORITY.add(CODE_UNSUPPORT_FORMAT_OR_CORRUPTED);
            REMOTE_PRIORITY.add(CODE_NETWORK_BLOCK_TOO_LONG);
            REMOTE_PRIORITY.add(CODE_NETWORK_SONG_BAD_FORMAT);
            REMOTE_PRIORITY.add(CODE_NETWORK_SONG_UNKNOWN_CP);
            REMOTE_PRIORITY.add(CODE_NETWORK_REQUEST_SONG_ERROR);
            REMOTE_PRIORITY.add(CODE_NETWORK_SETTING_ERROR);
            REMOTE_PRIORITY.add(CODE_NETWORK_UNKNOWN_ERROR);
            REMOTE_PRIORITY.add(CODE_INVALID_SOURCE);
            REMOTE_PRIORITY.add(CODE_TIMEOUT);
            REMOTE_PRIORITY.add(CODE_SYSTEM_UNKNOWN);
        }

        /**
         * Keeps the highest-priority code among the reports. Any remote report outranks every
         * local one. For example, a local record holding CODE_SYSTEM_UNKNOWN (index 4) takes
         * CODE_FILE_NOT_FOUND (index 1), then ignores CODE_INVALID_SOURCE (index 3).
         */
        public void add(int errorCode, boolean isRemote) {
            // Once the record is remote, local reports are ignored.
            if (mIsRemote) {
                if (isRemote) {
                    if (REMOTE_PRIORITY.indexOf(errorCode) < REMOTE_PRIORITY.indexOf(mCode)) {
                        mCode = errorCode;
                    }
                }
            } else {
                if (isRemote) {
                    // turns to remote record
                    mIsRemote = isRemote;
                    // The first remote code is taken unconditionally, even one ranked lower than
                    // the local code it replaces. After that, remote ranking applies.
                    mCode = errorCode;
                } else if (LOCAL_PRIORITY.indexOf(errorCode) < LOCAL_PRIORITY.indexOf(mCode)) {
                    mCode = errorCode;
                }
            }
        }

        public int getResult() {
            return this.mCode;
        }
    }

}
