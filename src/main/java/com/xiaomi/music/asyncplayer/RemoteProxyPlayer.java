/*
 * Plays one track at a time through a SafeMediaPlayer, routing remote audio through a local
 * HttpGetProxyServer so that streamed data is cached and can be copied out. setDataSource resolves
 * metadata through the PlayerStrategy, and a blocking prepare() then tries local playables, a
 * prefetched next-track playable and online playables in turn until one prepares. Transport
 * results come back from the server through ProxyServerCallbackWrap and are re-posted on
 * mExecutor. A BlockChecker polls playback every second on the same executor to raise and clear
 * the blocked state. setExecutor must be called before prepare(), and clear() resets per-track
 * state after stop, error or completion.
 */
package com.xiaomi.music.asyncplayer;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.music.asyncplayer.proxy_server.HttpGetProxyServer;
import com.xiaomi.music.asyncplayer.proxy_server.ProxyServerCallback;
import com.xiaomi.music.asyncplayer.proxy_server.RequestInfo;
import com.xiaomi.music.util.FileOperations;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Numbers;
import com.xiaomi.music.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Public calls run on the caller's thread: prepare() blocks until a playable prepares or all fail,
 * and any volume fade sleeps between its steps.
 */
public final class RemoteProxyPlayer implements AudioPlayer {
    static final String TAG = "RemoteProxyPlayer";

    /**
     * Outcome of the proxy transfer whose sequence matches mRequestSequence; prepareNext starts
     * the next download at once only when this is no longer TRANSPORT_NONE.
     */
    static final int TRANSPORT_NONE = 0x0;
    static final int TRANSPORT_SUCCESS = 0x1;
    static final int TRANSPORT_ERROR = 0x2;

    /**
     * Written under mPrepareLock together with mInterruptPrepare, so interruptPrepare on another
     * thread sees a consistent state.
     */
    static final int PREPARE_NONE = 0x0;
    static final int PREPARE_IN_PROCESS = 0x1;

    static final long PREPARE_TIMEOUT = 32000;

    /**
     * These are step counts for fadeVolumeTo, each step sleeping FADE_INTERVAL ms, so a fade-in
     * takes about 100 * 10 = 1000 ms and a fade-out about 500 ms.
     */
    static final int FADE_IN_TIME = 100;
    static final int FADE_OUT_TIME = 50;
    static final long FADE_INTERVAL = 10;

    /**
     * Filled in by the caller and validated by check() before the constructor uses any field.
     */
    public static final class PlayerConfig {
        public int mPort;
        public int mMaxCacheNum;
        public long mMaxCacheSize;
        public PlayerStrategy mStrategy;
        public PlayStatistics.StatUploader mUploader;
        public ProxyServerCallback mCallback;
        public File mCacheDir;

        /**
         * Rejects a null strategy, uploader, callback or cache dir, a port below 3000 (3000 itself
         * passes), more than 100 cache entries, or a cache size above 1024*1024*1024 bytes, which
         * still fits in an int.
         */
        public void check() throws RuntimeException {
            if (mStrategy == null || mUploader == null || mCallback == null) {
                throw new NullPointerException("strategy=" + mStrategy +
                        ", uploader=" + mUploader + ", callback=" + mCallback);
            }
            if (mCacheDir == null) {
                throw new NullPointerException("cache dir is null");
            }
            if (mPort < 3000) {
                throw new IllegalArgumentException("port must be greater than 3000");
            }
            if (mMaxCacheNum > 100) {
                throw new IllegalArgumentException("max cache num must be less than 100");
            }
            if (mMaxCacheSize > 1024*1024*1024) {
                throw new IllegalArgumentException("max cache size must be less than 1G");
            }
        }
    }

    private final Context mContext;
    private final PlayStatistics.StatUploader mStatUploader;
    private final SafeMediaPlayer mPlayer;
    private final HttpGetProxyServer mServer;
    private final PlayerStrategy mStrategy;
    private final ProxyServerCallback mCallback;
    /**
     * Per-track state below is reset by clear(); mStatistics is dropped only by stop().
     */
    private String mId;
    private MetaInfo mMetaInfo;
    private Object mAttachment;
    private PlayStatistics mStatistics;
    private OnErrorListener mErrorListener;
    private OnCompletedListener mCompletedListener;
    private OnBlockChangedListener mBlockListener;
    private OnSeekedListener mSeekListener;
    private OnPreparedListener mPreparedListener;
    private ScheduledExecutorService mExecutor;
    private BlockChecker mChecker;
    private int mBitrate;
    private int mTransportState;
    /**
     * Prefetches the next track; clear() abandons it but keeps the reference, so prepareNext can
     * see isAbandoned() and replace it.
     */
    private HttpGetTouch mNextDownloader;
    /**
     * SystemClock.uptimeMillis() at which the current block began, 0 while not blocked; repeated
     * block reports keep the first start time.
     */
    private long mBlockStart;
    private final Object mPrepareLock = new Object();
    private int mPrepareState;
    private boolean mInterruptPrepare;
    /**
     * Sequence of the RequestInfo last handed to the player; written on the prepare thread and
     * read on the executor, and transport results with any other sequence are ignored.
     */
    private volatile long mRequestSequence = -1;
    /**
     * Volume last set by a fade. start() and fadeToPause() resume from it when it is strictly
     * between 0 and 1, so an interrupted fade continues from where it stopped.
     */
    private float mLastFadingVolume = 0;
    /**
     * Target of a pending seek, -1 when none; getPosition reports it until onSeekComplete resets
     * it.
     */
    private int mSeekTo = -1;
    private volatile boolean mInteruptFading;
    private float mVolumeMaxPercent = 1.0f;
    /**
     * 0 enables fading in start() and pause(); any other value switches it off.
     */
    private int mFadeMode = 0;
    /**
     * True only while pause() or stop() fades out, making isPlaying() report false although the
     * player is still sounding.
     */
    private volatile boolean mTempBlock;
    /**
     * Request whose cached file is being played; clear() hands it back to the server.
     */
    private RequestInfo mLastRequestInfo;

    public RemoteProxyPlayer(Context context, PlayerConfig config) {
        mContext = context;
        // Validation runs first, so a bad config throws before the proxy server or media player is
        // created.
        config.check();
        mStatUploader = config.mUploader;
        // The server receives the wrapper, not the raw callback, so copy paths are limited to the
        // current track and transport results reach this player.
        mCallback = new ProxyServerCallbackWrap(config.mCallback);
        mServer = new HttpGetProxyServer(config.mPort, 2, config.mCacheDir,
                config.mMaxCacheNum, config.mMaxCacheSize, mCallback);
        mStrategy = config.mStrategy;
        mPlayer = new SafeMediaPlayer(mContext);
        MediaPlayerListener listener = new MediaPlayerListener();
        mPlayer.setOnErrorListener(listener);
        mPlayer.setOnSeekCompleteListener(listener);
        mPlayer.setOnCompletionListener(listener);
    }

    /**
     * mExecutor is used by PlayStatistics, by BlockChecker scheduling and by transport-result
     * forwarding, so it has to be set before prepare().
     */
    public void setExecutor(ScheduledExecutorService executor) {
        mExecutor = executor;
    }

    /**
     * Resets everything tied to the current track, including the media player, pending prefetch,
     * block checker and cache file, so it can be called after an error, completion or stop.
     */
    private void clear() {
        mId = null;
        mMetaInfo = null;
        mAttachment = null;
        mSeekTo = -1;
        mBitrate = -1;
        mPrepareState = PREPARE_NONE;
        mBlockStart = 0;
        mPlayer.reset();
        mTransportState = TRANSPORT_NONE;
        if (mNextDownloader != null) {
            mNextDownloader.abandon();
        }
        if (mChecker != null) {
            mChecker.pause();
            mChecker = null;
        }
        if (mLastRequestInfo != null) {
            mServer.releaseCacheFile(mLastRequestInfo);
            mLastRequestInfo = null;
        }
    }

    @Override
    public void setDataSource(String id, Object attachment) {
        // Clearing first drops the previous track even when the lookup fails; an unknown id is
        // reported as error 5 and leaves mId null, so a later prepare() fails with the same code.
        clear();
        MetaInfo meta = mStrategy.getMetaInfo(id);
        if (meta == null) {
            onError(Integer.MAX_VALUE, 5, id);
            return;
        }
        mId = id;
        mMetaInfo = meta;
        mAttachment = attachment;
    }

    @Override
    public void prepare() {
        MusicLog.i(TAG, "prepare, id=" + mId);
        if (mId == null) {
            onError(Integer.MAX_VALUE, 5, mId);
            return;
        }
        // The track is reported blocked for the whole prepare, and mStatistics is replaced so that
        // PlayStatistics from an earlier track are not reused.
        changeBlock(true);
        mStatistics = new PlayStatistics(mId, mExecutor, mStatUploader);
        mStatistics.setMetaInfo(mMetaInfo);
        mStatistics.setAttachment(mAttachment);
        synchronized(mPrepareLock) {
            mPrepareState = PREPARE_IN_PROCESS;
            mInterruptPrepare = false;
        }
        MusicLog.i(TAG, "prepare, prepareInternal start");
        int err = prepareInternal();
        MusicLog.i(TAG, "prepare, prepareInternal end");
        changeBlock(false);
        if (err != 0) {
            mStatistics.setPlayerErrorCode(err);
            String id = mId;
            // Error 3 is what prepareInternal returns when interrupted; the id is copied first
            // because stop() calls clear(), which nulls mId before onError reports it.
            if (err == 3) {
                stop();
            }
            onError(Integer.MAX_VALUE, err, id);
        }
        else {
            onPrepareSuccess();
        }
        // Prepare state is reset only after the listeners have run, so isBlocked() stays true
        // while they run.
        synchronized(mPrepareLock) {
            mPrepareState = PREPARE_NONE;
            mInterruptPrepare = false;
        }
    }

    /**
     * Notifies the listener and marks statistics only on transitions. Repeated true calls measure
     * from the first one: blocked at uptime 10000 and reported again at 46000 gives 36000 > 35000,
     * raising error 27, whose clear() also resets mBlockStart.
     */
    void changeBlock(boolean block) {
        MusicLog.d(TAG, "changeBlock, blocked=" + block);
        boolean oldBlock = (mBlockStart != 0);
        if (block) {
            long now = SystemClock.uptimeMillis();
            if (mBlockStart == 0) {
                mBlockStart = now;
            }
            if (now - mBlockStart > 35000) {
                onError(Integer.MAX_VALUE, 27, mId);
            }
        } else {
            mBlockStart = 0;
        }
        if (oldBlock != block) {
            MusicLog.i(TAG, "changeBlock, block state changed, block=" + block);
            if (mBlockListener != null) {
                mBlockListener.onBlockChanged(mId, block);
            }
            if (block && mStatistics != null) {
                mStatistics.markBlocked();
            }
        }
    }

    private void onPrepareSuccess() {
        MusicLog.i(TAG, "prepare success, id=" + mId);
        if (mPreparedListener != null) {
            mPreparedListener.onPrepared(mId);
        }
    }
    
    /**
     * Returns 0 once a playable prepares, otherwise an error code. Candidates come from local
     * storage first, then from the next-track prefetch if it was fetching this same id, then from
     * the network for remote ids. Each candidate is then tried in order.
     */
    int prepareInternal() {
        int error;
        if (mId == null) {
            return 5;
        }
        if (checkInterrupt()) {
            return 3;
        }
        Uri uri;
        List<Playable> playables = new ArrayList<Playable>();
        error = mStrategy.getLocalPlayable(mId, playables);
        if (error != 0) {
            MusicLog.i(TAG, "local playable is unavailable");
            // The prefetch made for this id is reused, so a track already downloaded as "next"
            // plays without a new online lookup.
            if (mNextDownloader != null && TextUtils.equals(mId, mNextDownloader.getId())) {
                Playable p = mNextDownloader.getPlayable();
                if (p != null) {
                    MusicLog.i(TAG, "add cached playable from nextDownloader");
                    error = 0;
                    playables.add(p);
                }
            }
        } else {
            MusicLog.i(TAG, "using local playable");
        }
        if (error != 0) {
            // Online lookup happens only when nothing was collected and the strategy calls the id
            // remote; success with an empty list is turned into error 19 (remote) or 7.
            if (playables.isEmpty() && mStrategy.isRemote(mId)) {
                MusicLog.i(TAG, "fetch online playable");
                error = mStrategy.getOnlinePlayable(mId, playables);
                if (error == 0 && playables.isEmpty()) {
                    MusicLog.w(TAG, "prepareInternal, err=ok, but no playable, id=" + mId);
                    if (mStrategy.isRemote(mId)) {
                        error = 19;
                    } else {
                        error = 7;
                    }
                }
            }
        }
        if (error != 0) {
            return error;
        }
        if (checkInterrupt()) {
            return 3;
        }
        // Collects per-playable failures; getResult() chooses the returned code when no playable
        // prepares.
        ErrorRecord record = new ErrorRecord();
        MusicLog.d(TAG, "prepareInternal, mId"+mId+" playables size:"+playables.size());
        for (Playable p : playables) {
            if (checkInterrupt()) {
                return 3;
            }
            boolean remote = p.needNetwork();
            File cacheFile = null;
            boolean useProxy= false;
            try {
                uri = p.getUri();
                error = 0;
            } catch (Playable.BadResultException e) {
                uri = null;
                error = e.mCode;
            }
            MusicLog.d(TAG, "prepareInternal, url:" + uri);
            if (error == 0 && uri == null) {
                error = 2;
            }
            if (checkInterrupt()) {
                return 3;
            }
            // A request is built even without a uri, using an empty string, and its sequence
            // becomes current so only this attempt's transport results are honoured.
            RequestInfo info = RequestInfo.create(mId, uri == null ? "" : uri.toString(), p.getExtra());
            mRequestSequence = info.sequence();
            // Only remote, cacheable playables use the proxy. A complete cached file is played
            // directly from disk; otherwise the url is wrapped so the server caches the data while
            // it streams, and if wrapping returns null the original uri is kept.
            if (p.shouldCache() && remote) {
                cacheFile = mServer.getCacheFile(info);
                if (cacheFile != null) {
                    MusicLog.i(TAG, "using cache uri");
                    uri = Uri.fromFile(cacheFile);
                    useProxy = true;
                    mLastRequestInfo = info;
                } else if (uri != null) {
                    String wrap = mServer.wrapUrl(info);
                    if (wrap != null) {
                        MusicLog.i(TAG, "using wrap url");
                        uri = Uri.parse(wrap);
                    }
                }
            }
            // A playable without a uri records its error (2 when none was raised) and the loop
            // moves on to the next playable.
            if(uri == null) {
                if (error == 0) {
                    error = 2;
                }
                record.add(error, remote);
                continue;
            }
            // Player and transport state are reset before every attempt so a failed earlier
            // playable leaves nothing behind.
            mPlayer.reset();
            mTransportState = TRANSPORT_NONE;
            try {
                mBitrate = p.getBitrate();
                mPlayer.setDataSource(mContext, uri);
                MusicLog.d(TAG, "prepareInternal, mPlayer.prepare start");
                mPlayer.prepare();
                mStrategy.onPrepared(uri);
                MusicLog.d(TAG, "prepareInternal, mPlayer.prepare end");
                long duration = mPlayer.getDuration();
                mStatistics.setUri(uri);
                mStatistics.setRemote(remote);
                mStatistics.setBitrate(mBitrate);
                mStatistics.markConnected(duration);
                // A cached file needs no transfer, so it is optionally copied to the copy path and
                // completion is reported through the wrapper at once. A local playable marks its
                // transport complete directly, so a pending prefetch can start; streamed urls get
                // their completion later from the server.
                if (useProxy) {
                    String copyPath = mCallback.getCopyPath(info);
                    MusicLog.i(TAG, "prepareInternal  copyPath:" + copyPath);
                    if ((!TextUtils.isEmpty(copyPath)) && cacheFile != null && !new File(copyPath).exists()) {
                        MusicLog.i(TAG, "prepareInternal  download with playing");
                        FileOperations.copyFile(cacheFile.getAbsolutePath(), copyPath);
                    }
                    mCallback.onTransportCompletion(info, true, copyPath != null ? new File(copyPath) : null);
                } else if (!remote) {
                    onTransportCompletion(info, true);
                }
                // Begins the one-second stall polling; a check that finds the player not playing
                // ends its chain, and start() begins a new one.
                mChecker = new BlockChecker();
                mChecker.start();
                return 0;
            } catch (SafeMediaPlayer.PrepareException e) {
                // Extra -1004 with an active network releases the proxy server without recording
                // an error. Extra Integer.MIN_VALUE records 21 when the network is active and 17
                // when not. A what of Integer.MAX_VALUE carries a player code in extra. In every
                // case the loop goes on to the next playable.
                if (e.mWhat == 1 && e.mExtra == -1004) {
                    if (mStrategy.isNetworkActive()) {
                        mServer.release();
                    }
                } else if (e.mWhat == 1 && e.mExtra == Integer.MIN_VALUE) {
                    if (mStrategy.isNetworkActive()) {
                        record.add(21, remote);
                    } else {
                        record.add(17, remote);
                    }
                } else if (e.mWhat == Integer.MAX_VALUE) {
                    record.add(e.mExtra, remote);
                }
                MusicLog.w(TAG, "prepareInternal, uri=" + uri, e);
            } catch (IllegalStateException e) {
                MusicLog.w(TAG, "prepareInternal, uri=" + uri, e);
            } catch (IOException e) {
                MusicLog.w(TAG, "prepareInternal, uri=" + uri, e);
                record.add(1, remote);
            } catch (InterruptedException e) {
                MusicLog.w(TAG, "prepareInternal, uri=" + uri, e);
                // An interrupt ends the whole prepare with error 3 instead of trying the remaining
                // playables.
                return 3;
            } catch (Throwable e) {
                MusicLog.w(TAG, "prepareInternal, uri=" + uri, e);
            }
        }
        return record.getResult();
    }

    /**
     * Reads the flag under mPrepareLock, the same lock interruptPrepare writes it under.
     */
    private boolean checkInterrupt() {
        synchronized(mPrepareLock) {
            if (mInterruptPrepare) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void start() {
        // Already playing: only raises the volume back to the current maximum if it is below it,
        // e.g. after setVolumeMaxPercent or an interrupted fade.
        if (mPlayer.isPlaying()) {
            float hardwareVolume = mPlayer.getVolume();
            if (hardwareVolume < mVolumeMaxPercent) {
                MusicLog.i(TAG, Strings.formatStd("Set volume again while staring, from=%f, to=%f",
                        hardwareVolume, mVolumeMaxPercent));
                fadeVolumeTo(hardwareVolume, mVolumeMaxPercent, FADE_IN_TIME);
            }
            return;
        }
        float startVolume = 0;
        if (mLastFadingVolume > 0 && mLastFadingVolume < 1) {
            startVolume = mLastFadingVolume;
            mLastFadingVolume = 0;
        }
        // Fading in applies only when resuming mid-track with fade mode 0; a fresh track at
        // position 0 starts at full volume.
        boolean enableFade =  mFadeMode == 0 && mPlayer.getCurrentPosition() > 0;
        if (enableFade) {
            mPlayer.setVolume(startVolume);
            MusicLog.i(TAG, Strings.formatStd("enableFade=%b, set start volume=%f", enableFade, startVolume));
        } else {
            mPlayer.setVolume(mVolumeMaxPercent);
            MusicLog.i(TAG, Strings.formatStd("enableFade=%b, set volume=%f", enableFade, mVolumeMaxPercent));
        }
        mPlayer.start();
        if (mChecker != null) {
            mChecker.start();
        }
        if (mStatistics != null) {
            mStatistics.setDuration(getDuration());
            mStatistics.setTrackPosition(getPosition());
            mStatistics.markPlay();
        }
        // The fade runs after start() so the ramp is audible, and it blocks this thread for up to
        // about a second.
        if (enableFade) {
            MusicLog.i(TAG, "start fading start, from=" + startVolume);
            fadeVolumeTo(startVolume, mVolumeMaxPercent, FADE_IN_TIME);
            MusicLog.i(TAG, "end fading");
        }
    }

    @Override
    public void pause() {
        // isPlaying() reports false during the fade-out, although the player only stops when
        // pause() is called at the end.
        mTempBlock = true;
        fadeToPause();
        mTempBlock = false;
        if (mChecker != null) {
            mChecker.pause();
        }
        if (mStatistics != null) {
            mStatistics.markPause();
        }
    }

    private void fadeToPause() {
        // Fades only when fade mode is 0 and the player is playing. The fade starts from an
        // interrupted fade's level if one is stored, else from the maximum, and the player is
        // paused afterwards in every case.
        if (mFadeMode == 0) {
            if (mPlayer.isPlaying()) {
                float volume = mVolumeMaxPercent;
                if (mLastFadingVolume > 0 && mLastFadingVolume < 1) {
                    volume = mLastFadingVolume;
                    mLastFadingVolume = 0;
                }
                MusicLog.i(TAG, "pause fading start, start=" + volume);
                fadeVolumeTo(volume, 0, FADE_OUT_TIME);
                MusicLog.i(TAG, "end fading");
            }
        } else {
            MusicLog.i(TAG, "no fading");
        }
        mPlayer.pause();
    }

    // Steps the volume along a parabolic curve, one step per FADE_INTERVAL ms.
    private void fadeVolumeTo(float start, float stop, int time) {
        // The flag is cleared here, so only an interruptFading call made during this fade stops
        // it; a Thread interrupt does not.
        mInteruptFading = false;
        float delta = stop - start;
        if (delta == 0) {
            return;
        }
        // Fade-in from 0 to 1 over 100 steps gives y = (i/100)^2: 0.0001, 0.25 at i=50, 1 at
        // i=100. Fade-out from 1 to 0 over 50 steps gives y = 1-(1-i/50)^2, so the first step
        // already drops v to 0.9604.
        float v = start;
        int i = 1;
        while(i < time + 1 && !mInteruptFading) {
            float y;
            if (delta > 0) {
                if (v >= stop) {
                    break;
                }
                float x = (float)i / time;
                y = x * x;
            } else {
                if (v <= stop) {
                    break;
                }
                float x = 1 - (float)i / time;
                y = 1 - x * x;
            }
            v = start + delta * y;
            mLastFadingVolume = v;
            mPlayer.setVolume(v);
            try {
                Thread.sleep(FADE_INTERVAL);
            } catch (InterruptedException e) {
            }
            ++i;
        }
        MusicLog.i(TAG, "fading result, volume=" + v);
    }

    @Override
    public void stop() {
        // Stop counts as a user skip when the player was playing or had a non-zero position.
        long pos = mPlayer.getCurrentPosition();
        boolean manual = false;
        if (mPlayer.isPlaying()) {
            manual = true;
            mTempBlock = true;
            fadeToPause();
            mTempBlock = false;
        } else {
            if (pos != 0) {
                manual = true;
            }
        }
        mPlayer.stop();
        if (mStatistics != null) {
            if (manual) {
                mStatistics.markUserSkip();
            }
            // A stop while prepare() is still running is recorded in the statistics as error 3,
            // the interrupt code.
            if (mPrepareState == PREPARE_IN_PROCESS) {
                mStatistics.setPlayerErrorCode(3);
            }
            // With position 0 the statistics take the full duration as the track position.
            if (pos != 0) {
                mStatistics.setTrackPosition(pos);
            } else {
                mStatistics.setTrackPosition(mStatistics.getDuration());
            }
            mStatistics.stop();
            mStatistics = null;
        }
        clear();
    }

    @Override
    public void release() {
        // Server and player are released before clear(), which still calls reset() on the released
        // player.
        mServer.release();
        mPlayer.release();
        clear();
    }

    @Override
    public void seekTo(int msec) {
        // Recorded before seeking so getPosition() reports the target at once, until
        // onSeekComplete clears it.
        mSeekTo = msec;
        mPlayer.seekTo(msec);
    }

    @Override
    public void abandonNext() {
        MusicLog.i(TAG, "abandonNext");
        if (mNextDownloader != null) {
            mNextDownloader.abandon();
        }
    }

    @Override
    public void prepareNext(String id) {
        MusicLog.i(TAG, "prepareNext, id=" + id);
        if (mNextDownloader != null) {
            if (TextUtils.equals(mNextDownloader.getId(), id) && !mNextDownloader.isAbandoned()) {
                return;
            }
            mNextDownloader.abandon();
        }
        mNextDownloader = new HttpGetTouch(id, mStrategy, mServer);
        if (mTransportState != TRANSPORT_NONE) {
            mNextDownloader.start();
        }
    }

    @Override
    public int getBitrate() {
        return mBitrate;
    }

    @Override
    public String getDataSource() {
        return mId;
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getPosition() {
        if (mSeekTo != -1) {
            return mSeekTo;
        }
        return mPlayer.getCurrentPosition();
    }

    @Override
    public float getBufferedPercent() {
        // Converts the player's 0..100 value to a fraction, e.g. 45 becomes 0.45.
        return mPlayer.getBufferedPercentage() / 100.0f;
    }

    @Override
    public boolean isBlocked() {
        // True both during a playback stall and during the whole of prepare().
        return mBlockStart > 0 || mPrepareState == PREPARE_IN_PROCESS;
    }

    @Override
    public boolean isPlaying() {
        return !mTempBlock && mPlayer.isPlaying();
    }

    @Override
    public boolean hasDataSource() {
        return mId != null;
    }

    @Override
    public int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }

    @Override
    public void interruptPrepare() {
        // The flag is set only while prepare is running, so a late call cannot abort the next
        // prepare; the player is interrupted in either case.
        synchronized (mPrepareLock) {
            if (mPrepareState != PREPARE_IN_PROCESS) {
                //do nothing
            } else {
                mInterruptPrepare = true;
            }
        }
        mPlayer.interruptPrepare();
    }

    @Override
    public void interruptFading() {
        mInteruptFading = true;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    @Override
    public void setOnCompletedListener(OnCompletedListener listener) {
        mCompletedListener = listener;
    }

    @Override
    public void setOnBlockChangedListener(OnBlockChangedListener listener) {
        mBlockListener = listener;
    }

    @Override
    public void setOnSeekedListener(OnSeekedListener listener) {
        mSeekListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    /**
     * The listener runs before clear(), and the id is passed in because clear() nulls mId.
     */
    void onError(int what, int msg, String id) {
        MusicLog.e(TAG, "onError, what=" + what + ", msg=" + msg + ", id=" + id);
        if (mErrorListener != null) {
            mErrorListener.onError(id, what, msg);
        }
        clear();
    }

    void onCompletion() {
        MusicLog.i(TAG, "play completion, id=" + mId);
        if (mCompletedListener != null) {
            mCompletedListener.onCompleted(mId);
        }
        clear();
    }

    /**
     * Runs on mExecutor. A result for an older request sequence is ignored. Success starts the
     * next-track prefetch and failure abandons it. While blocked, a failure becomes error 16 after
     * more than 32000 ms, or after 8000 ms with no active network, so a 10 s block with the
     * network down fails but with the network up waits on.
     */
    void onTransportCompletion(RequestInfo info, boolean ok) {
        MusicLog.i(TAG, "transport completed, id=" + info.mId + ", success=" + ok);
        if (info.mSequence != mRequestSequence) {
            return;
        }
        mTransportState = ok ? TRANSPORT_SUCCESS : TRANSPORT_ERROR;
        if (mNextDownloader != null) {
            if (ok) {
                mNextDownloader.start();
            } else {
                mNextDownloader.abandon();
            }
        }
        if (!ok && isBlocked()) {
            long blockedTime = SystemClock.uptimeMillis() - mBlockStart;
            if (blockedTime > 32000 || (blockedTime > 8000 && !mStrategy.isNetworkActive())) {
                MusicLog.e(TAG, "transport failed, id=" + mId);
                onError(Integer.MAX_VALUE, 16, mId);
            }
        }
    }

    @Override
    public void setVolumeFadeMode(int fadeMode) {
        mFadeMode = fadeMode;
    }

    @Override
    public void setVolumeMaxPercent(float max) {
        // Clamped to 0..1 (1.5 becomes 1.0); a changed value fades from the current player volume
        // to it, blocking about a second.
        float v = Numbers.clamp(max, 0.0f, 1.0f);
        if (mVolumeMaxPercent != v) {
            mVolumeMaxPercent = v;
            fadeVolumeTo(mPlayer.getVolume(), v, FADE_IN_TIME);
        }
    }

    /**
     * Sits between the proxy server and the caller's callback, adding current-track filtering and
     * forwarding of transport results to this player.
     */
    final class ProxyServerCallbackWrap implements ProxyServerCallback {
        private final ProxyServerCallback mCallback;

        ProxyServerCallbackWrap(ProxyServerCallback callback) {
            mCallback = callback;
        }

        @Override
        public String getCacheName(RequestInfo info) {
            return mCallback.getCacheName(info);
        }

        @Override
        public String getCopyPath(RequestInfo info) {
            // Only the current track gets a copy path, so next-track prefetches are cached but not
            // copied out.
            if (TextUtils.equals(info.mId, mId)) {
                return mCallback.getCopyPath(info);
            } else {
                MusicLog.i(TAG, "ProxyServerCallbackWrap.getCopyPath  return null because it is not the current playing song");
                return null;
            }
        }

        @Override
        public void onTransportCompletion(RequestInfo info, boolean ok, File file) {
            // The caller's callback runs on the server's thread; this player's handler is posted
            // to mExecutor, where the BlockChecker also runs.
            mCallback.onTransportCompletion(info, ok, file);
            try {
                mExecutor.execute(() -> {
                    RemoteProxyPlayer.this.onTransportCompletion(info, ok);
                });
            } catch (RejectedExecutionException e) {
                // the player was released and its executor shut down
                MusicLog.w(TAG, "released, drop transport result, id=" + info.mId);
            }
        }

        @Override
        public void sendTrackEvent(MusicTrackEvent event) {
            mCallback.sendTrackEvent(event);
        }
    }

    final class MediaPlayerListener implements PlayerProxy.OnCompletionListener,
            PlayerProxy.OnErrorListener, PlayerProxy.OnSeekCompleteListener {

        @Override
        public void onSeekComplete() {
            if (mSeekListener != null) {
                mSeekListener.onSeeked(mId, mSeekTo, true);
            }
            mSeekTo = -1;
        }

        @Override
        public void onError(int what, int msg) {
            // A what of 1 with extra -107 or Integer.MIN_VALUE is reported as Integer.MAX_VALUE
            // with code 2, the same code prepare uses for a playable without a uri.
            if (what == 1 && (msg == -107 || msg == Integer.MIN_VALUE)) {
                what = Integer.MAX_VALUE;
                msg = 2;
            }
            RemoteProxyPlayer.this.onError(what, msg, mId);
        }

        @Override
        public void onCompletion() {
            RemoteProxyPlayer.this.onCompletion();
        }
    }

    /**
     * Once a second, compares the playback position with the last sample; a position that did not
     * move while playing marks the track blocked, and a moving one clears it. Example: 5000 at one
     * sample and 5000 a second later sets blocked; 5900 at the next clears it.
     */
    final class BlockChecker implements Runnable {
        private long mMarkPosition;
        private long mMarkTime;

        public void start() {
            mMarkPosition = mPlayer.getCurrentPosition();
            mMarkTime = SystemClock.uptimeMillis();
            next();
        }

        private void next() {
            mExecutor.schedule(this, 1000, TimeUnit.MILLISECONDS);
        }

        public void pause() {
            // A zero mark time makes the next scheduled check end its chain; start() sets it
            // again.
            mMarkTime = 0;
        }

        @Override
        public void run() {
            check();
        }

        private void check() {
            if (mMarkTime == 0) {
                MusicLog.d(TAG, "checker cancel");
                return;
            }
            if (!mPlayer.isPlaying()) {
                MusicLog.d(TAG, "checker pause");
                return;
            }
            int percentage = mPlayer.getBufferedPercentage();
            // Fully buffered audio cannot stall, so the block is cleared and polling stops until
            // start() is called again.
            if (percentage >= 100) {
                MusicLog.d(TAG, "checker success");
                changeBlock(false);
                return;
            }
            long lastPos = mMarkPosition;
            long lastTime = mMarkTime;
            mMarkPosition = mPlayer.getCurrentPosition();
            mMarkTime = SystemClock.uptimeMillis();
            // Needs more than 100 ms between samples, so a check that runs right after start()
            // re-marked the position cannot read "no movement" as a stall.
            if (mMarkTime - lastTime > 100) {
                changeBlock(lastPos == mMarkPosition);
            }
            next();
        }
    }
}
