/*
 * Wraps the base player so that preparing becomes a blocking call with a timeout and an interrupt,
 * and every control call is serialized under one read-write lock. The instance registers itself as
 * the base class's prepared, error, completion and seek listener. prepare() starts the base
 * preparation and waits on a condition until the prepared or error callback, a timeout or
 * interruptPrepare() releases it, then turns the outcome into success or a PrepareException.
 * start, pause and seekTo act only after a successful prepare, and the getters return cached
 * values instead of blocking. The expected order is setDataSource, then prepare, then playback
 * calls, with reset or release to start over.
 */
package com.xiaomi.music.asyncplayer;

import android.content.Context;
import android.net.Uri;

import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.FileNameUtils;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Numbers;
import com.xiaomi.music.util.Threads;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class SafeMediaPlayer extends PlayerProxy implements
        PlayerProxy.OnCompletionListener, PlayerProxy.OnErrorListener, PlayerProxy.OnPreparedListener, PlayerProxy.OnSeekCompleteListener {

    private static final String TAG = "SafeMediaPlayer";

    /**
     * Created from the write lock, so awaiting it in prepare() releases the write lock and lets
     * the callback tasks take it and signal.
     */
    private final Condition mCondition;
    private PrepareException mPrepareException;
    private final Lock mReadLock;
    private final Lock mWriteLock;

    private PlayerProxy.OnCompletionListener mOnCompletionListener;
    private PlayerProxy.OnErrorListener mErrorListener;
    private PlayerProxy.OnPreparedListener mPrepareListener;
    private PlayerProxy.OnSeekCompleteListener mOnSeekCompleteListener;
    /**
     * prepare() moves this from NONE to IN_PROCESS, and the callbacks, a timeout or
     * interruptPrepare() then set SUCCESS, ERROR or INTERRUPT. setDataSource, reset and release
     * always return it to NONE; stop does so only from SUCCESS.
     */
    private int mPrepared = PREPARE_NONE;

    private static final int PREPARE_SUCCESS = 2;
    private static final int PREPARE_ERROR = 3;
    private static final int PREPARE_INTERRUPT = 4;

    private static final int PREPARE_NONE = 0;

    private static final int PREPARE_IN_PROCESS = 1;

    /**
     * Values from the last getter reads made in SUCCESS, returned whenever the read lock cannot be
     * taken; setDataSource, stop and reset clear them to 0 or false.
     */
    private int mLastDuration;
    private int mLastPosition;
    private boolean mLastPlaying;
    /**
     * Decides whether reset() reaches the base player, and supplies the file extension that
     * onError checks.
     */
    private Uri mDataSource = null;

    /**
     * Used only by interruptPrepare when the write lock is busy, so the interrupting caller does
     * not block.
     */
    private final Executor mInterruptExecutor = Threads.newSingleThreadExecutor(TAG);


    public SafeMediaPlayer(Context context) {
        super(context);
        // Routes the base player's callbacks through this class; the public setters below store
        // the outer listeners in fields instead of replacing these.
        super.setOnPreparedListener(this);
        super.setOnErrorListener(this);
        super.setOnCompletionListener(this);
        super.setOnSeekCompleteListener(this);

        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        mReadLock = lock.readLock();
        mWriteLock = lock.writeLock();
        mCondition = mWriteLock.newCondition();
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        try {
            mWriteLock.lock();
            mOnCompletionListener = listener;
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        try {
            mWriteLock.lock();
            mPrepareListener = listener;
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        try {
            mWriteLock.lock();
            mErrorListener = listener;
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        try {
            mWriteLock.lock();
            mOnSeekCompleteListener = listener;
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        MusicLog.i(TAG, "setDataSource");
        try {
            mWriteLock.lock();
            mLastDuration = 0;
            mLastPosition = 0;
            mLastPlaying = false;
            mPrepared = PREPARE_NONE;
            mDataSource = uri;
            super.setDataSource(context, uri);
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void prepare() throws IOException, InterruptedException {
        final long start = System.currentTimeMillis();

        try {
            mWriteLock.lock();
            // Must be set before the base prepare starts, because onPrepared and onError treat a
            // callback as the prepare result only while the state is IN_PROCESS.
            mPrepared = PREPARE_IN_PROCESS;
            mPrepareException = null;

            super.prepare();

            boolean timeout = false;

            try {
                MusicLog.d(TAG, "prepare, await start");
                // Waits up to 32 seconds (32 * 1000 ms), and await returns false on timeout. The
                // write lock is free during the wait, which is what lets onPrepared, onError and
                // interruptPrepare update mPrepared.
                timeout = !mCondition.await(32 * 1000, TimeUnit.MILLISECONDS);
                MusicLog.d(TAG, "prepare, await end, time=" + timeout);
            } catch (InterruptedException exp) {
                MusicLog.i(TAG, "prepare, await interrupt");
                // Leaving IN_PROCESS means a late onPrepared is dropped instead of setting
                // SUCCESS.
                mPrepared = PREPARE_ERROR;
                throw exp;
            }

            // An error stored by onError is rethrown as it is. A timeout that is still IN_PROCESS
            // becomes ERROR with extra 16, an interrupt gives extra 3, and any other non-success
            // state gives extra 2; each of these uses what = Integer.MAX_VALUE.
            if (mPrepared != PREPARE_SUCCESS) {
                if (mPrepareException != null) {
                    final PrepareException exp = mPrepareException;
                    mPrepareException = null;
                    throw exp;
                } else if (timeout && mPrepared == PREPARE_IN_PROCESS) {
                    mPrepared = PREPARE_ERROR;
                    throw new PrepareException(Integer.MAX_VALUE, 16);
                } else if (mPrepared == PREPARE_INTERRUPT) {
                    throw new PrepareException(Integer.MAX_VALUE, 3);
                }
                throw new PrepareException(Integer.MAX_VALUE, 2);
            }
            MusicLog.d(TAG, "prepare, prepared=" + mPrepared + ", exp=" + mPrepareException);

            MusicLog.i(TAG, "prepare, cost " + (System.currentTimeMillis() - start));
        } finally {
            mWriteLock.unlock();
        }
    }

    public void interruptPrepare() {
        // tryLock succeeds when no other thread holds the write lock, including while prepare() is
        // parked in await; otherwise the change is queued so this call returns at once.
        if (mWriteLock.tryLock()) {
            try {
                if (mPrepared == PREPARE_IN_PROCESS) {
                    MusicLog.d(TAG, "interrupt prepare sync");
                    mPrepared = PREPARE_INTERRUPT;
                    mCondition.signalAll();
                }
            } finally {
                mWriteLock.unlock();
            }
        } else {
            mInterruptExecutor.execute(() -> {
                try {
                    mWriteLock.lock();
                    // Checked again after taking the lock, since prepare may have ended by then;
                    // only a preparation still in progress is interrupted.
                    if (mPrepared == PREPARE_IN_PROCESS) {
                        mPrepared = PREPARE_INTERRUPT;
                        MusicLog.d(TAG, "interrupt prepare async");
                        mCondition.signalAll();
                    }
                } finally {
                    mWriteLock.unlock();
                }
            });
        }
    }


    @Override
    public void start() {
        try {
            mWriteLock.lock();
            // Ignored rather than forwarded unless preparation succeeded.
            if (mPrepared == PREPARE_SUCCESS) {
                super.start();
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void pause() {
        try {
            mWriteLock.lock();
            if (mPrepared == PREPARE_SUCCESS) {
                super.pause();
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void stop() {
        try {
            mWriteLock.lock();
            mLastDuration = 0;
            mLastPosition = 0;
            mLastPlaying = false;
            // The base stop runs only from SUCCESS, but the cached values are cleared in every
            // state.
            if (mPrepared == PREPARE_SUCCESS) {
                mPrepared = PREPARE_NONE;
                super.stop();
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void release() {
        try {
            mWriteLock.lock();
            mPrepared = PREPARE_NONE;
            mDataSource = null;
            super.release();
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void reset() {
        try {
            mWriteLock.lock();
            mLastPlaying = false;
            mLastDuration = 0;
            mLastPosition = 0;
            mPrepared = PREPARE_NONE;
            // The base reset runs only if a data source has been set since the last reset or
            // release.
            if (mDataSource != null) {
                mDataSource = null;
                super.reset();
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void seekTo(long position) {
        try {
            mWriteLock.lock();
            if (mPrepared == PREPARE_SUCCESS) {
                // This thread holds the write lock, and a ReentrantReadWriteLock lets it take the
                // read lock too, so getDuration reads the live duration here.
                super.seekTo(Numbers.clamp(position, 0, getDuration()));
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    // Returns the last known value when the lock is busy, so callers never block.
    @Override
    public int getDuration() {
        // tryLock fails while another thread holds the write lock, for example while prepare()
        // runs before it starts waiting, or while a listener runs. Outside SUCCESS the base player
        // is not queried, so after setDataSource this returns 0.
        if (mReadLock.tryLock()) {
            try {
                if (mPrepared == PREPARE_SUCCESS) {
                    mLastDuration = super.getDuration();
                }
            } finally {
                mReadLock.unlock();
            }
        }
        return mLastDuration;
    }

    @Override
    public int getCurrentPosition() {
        if (mReadLock.tryLock()) {
            try {
                if (mPrepared == PREPARE_SUCCESS) {
                    mLastPosition = super.getCurrentPosition();
                }
            } finally {
                mReadLock.unlock();
            }
        }
        return mLastPosition;
    }

    @Override
    public boolean isPlaying() {
        if (mReadLock.tryLock()) {
            try {
                if (mPrepared == PREPARE_SUCCESS) {
                    mLastPlaying = super.isPlaying();
                }
            } finally {
                mReadLock.unlock();
            }
        }
        return mLastPlaying;
    }

    @Override
    public int getBufferedPercentage() {
        if (mReadLock.tryLock()) {
            try {
                // Unlike the other getters, this queries the base player in any state, and it
                // returns 0 rather than a cached value when the lock is busy.
                return super.getBufferedPercentage();
            } finally {
                mReadLock.unlock();
            }
        }
        return 0;
    }

    @Override
    public void onPrepared() {
        // The state change runs on another thread that must take the write lock, so it waits until
        // prepare() has entered await.
        AsyncTaskExecutor.execute(() -> {
            mWriteLock.lock();
            try {
                // Drops a prepared callback that arrives after a timeout, an interrupt, a stop or
                // a reset.
                if (mPrepared != PREPARE_IN_PROCESS) {
                    return;
                }
                mPrepared = PREPARE_SUCCESS;
                mCondition.signalAll();
                if (mPrepareListener != null) {
                    // The outer listener runs with the write lock held, so it can call back into
                    // this object on the same thread, while control calls from other threads wait.
                    mPrepareListener.onPrepared();
                }
            } finally {
                mWriteLock.unlock();
            }
        });
    }

    @Override
    public void onError(int what, int extra) {
        AsyncTaskExecutor.execute(() -> {
            mWriteLock.lock();

            try {
                MusicLog.i(TAG, "onError, what=" + what + ", extra=" + extra);
                // During preparation the error becomes prepare()'s result and does not reach the
                // error listener.
                if (mPrepared == PREPARE_IN_PROCESS) {
                    mPrepared = PREPARE_ERROR;
                    mPrepareException = new PrepareException(what, extra);
                    mCondition.signalAll();
                } else {
                    mPrepared = PREPARE_ERROR;
                    if (mErrorListener == null) {
                        return;
                    }

                    // For what 1 with extra -1007 on a source whose extension, lowercased, is aac,
                    // the listener receives extra Integer.MAX_VALUE - 1; every other error passes
                    // through unchanged.
                    if (what == 1
                            && extra == -1007
                            && mDataSource != null
                            && "aac".equals(FileNameUtils.getExtension(mDataSource.toString()).toLowerCase())) {
                        MusicLog.i(TAG, "ingore aac -1007 error");
                        mErrorListener.onError(what, Integer.MAX_VALUE - 1);
                    } else {
                        mErrorListener.onError(what, extra);
                    }
                }
            } finally {
                mWriteLock.unlock();
            }
        });
    }

    @Override
    public void onCompletion() {
        // Unlike onPrepared and onError, this runs the outer listener on the calling thread, under
        // the write lock.
        mWriteLock.lock();

        try {
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion();
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void onSeekComplete() {
        mWriteLock.lock();

        try {
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete();
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Carries the what and extra codes, taken either from the error callback or from prepare()'s
     * own cases, which set what to Integer.MAX_VALUE.
     */
    static class PrepareException extends IOException {
        public final int mWhat;
        public final int mExtra;
        private static final long serialVersionUID = 1L;

        public PrepareException(int what, int extra) {
            mWhat = what;
            mExtra = extra;
        }

        @Override
        public String toString() {
            return "PrepareException(" + mWhat + ", " + mExtra + ")";
        }
    }
}
