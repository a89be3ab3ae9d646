/*
 * Wraps another AudioPlayer so that every state-changing call returns at once. Each call is
 * logged, becomes a numbered Command in a PollQueue, and runs later on one worker thread that
 * mFlashCommand drains. This class registers itself as all five listeners of the wrapped player
 * and re-posts each event to the main looper for the client's listeners. mId and mSeekTo are
 * updated on the caller's thread, so getDataSource, hasDataSource and getPosition reflect requests
 * before the worker has applied them. release queues the shutdown of the worker, after which new
 * commands are dropped.
 */
package com.xiaomi.music.asyncplayer;

import android.os.Looper;
import android.util.Pair;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Threads;
import com.xiaomi.music.util.UIHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AsyncAudioPlayer implements AudioPlayer, AudioPlayer.OnSeekedListener,
        AudioPlayer.OnCompletedListener, AudioPlayer.OnErrorListener,
        AudioPlayer.OnBlockChangedListener, AudioPlayer.OnPreparedListener {
    static final String TAG = "AsyncAudioPlayer";
    static final boolean DEBUG = false;

    final AudioPlayer mPlayer;
    private String mId;
    /**
     * Target of a pending seek, or -1 when none. seekTo sets it; setDataSource and onSeeked clear
     * it.
     */
    private int mSeekTo = -1;
    /**
     * With only one thread, no two wrapped-player calls made through the queue ever run at the
     * same time.
     */
    private final ScheduledExecutorService mWorkExecutor = Executors
            .newSingleThreadScheduledExecutor(Threads.newFactory(TAG));
    private final PollQueue mQueue = new PollQueue();
    private final UIHandler mHandler;

    private OnPreparedListener mPrepareListener;
    private OnSeekedListener mSeekListener;
    private OnCompletedListener mCompletedListener;
    private OnErrorListener mErrorListener;
    private OnBlockChangedListener mBlockListener;
    private final Runnable mFlashCommand;

    /**
     * lock goes only to the main-looper UIHandler that delivers listener callbacks.
     */
    public AsyncAudioPlayer(Object lock, AudioPlayer player) {
        this.mHandler = new UIHandler(lock, Looper.getMainLooper());
        // Runs the next queued command, or reschedules itself while that command is still delayed
        this.mFlashCommand = new Runnable() {

            @Override
            public void run() {
                Pair<Command, Long> pair = mQueue.poll();
                if (pair != null) {
                    // For example, a pair whose second value is 200 does not run yet; this
                    // runnable is scheduled again 200 ms later and polls the queue once more. A
                    // value of zero or less means the command is due.
                    if (pair.second <= 0) {
                        pair.first.run();
                    } else {
                        mWorkExecutor.schedule(this, pair.second, TimeUnit.MILLISECONDS);
                    }
                }
            }

        };
        this.mPlayer = player;
        // A RemoteProxyPlayer is given the same worker executor that runs the queued commands.
        if (this.mPlayer instanceof RemoteProxyPlayer) {
            ((RemoteProxyPlayer) this.mPlayer).setExecutor(this.mWorkExecutor);
        }
        // Registering this object as every listener routes all wrapped-player events through the
        // re-posting callbacks below.
        this.mPlayer.setOnSeekedListener(this);
        this.mPlayer.setOnCompletedListener(this);
        this.mPlayer.setOnErrorListener(this);
        this.mPlayer.setOnBlockChangedListener(this);
        this.mPlayer.setOnPreparedListener(this);
    }

    private void execute(int code, Runnable job) {
        executeDelayed(code, job, 0);
    }

    /**
     * Each call adds one entry to the queue and one run of mFlashCommand after the same delay.
     * Which command that run executes is decided by mQueue.poll, not by this call.
     */
    private void executeDelayed(int code, Runnable job, long delay) {
        Command command = new Command(code, job, delay);
        this.mQueue.add(command);
        try {
            this.mWorkExecutor.schedule(mFlashCommand, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // released: the worker is shut down, the command is dropped
            MusicLog.w(TAG, "released, drop command, code=" + code);
        }
    }

    @Override
    public void pause() {
        // interruptFading reaches the wrapped player directly on the caller's thread, so a running
        // fade is cut short without waiting behind queued commands; only the pause itself is
        // queued.
        mPlayer.interruptFading();
        MusicLog.i(TAG, "Pause, id=" + this.mId);
        execute(4, new Runnable() {
            @Override
            public void run() {
                mPlayer.pause();
            }
        });
    }

    @Override
    public void prepare() {
        MusicLog.i(TAG, "Prepare, id=" + this.mId);
        execute(2, new Runnable() {
            @Override
            public void run() {
                mPlayer.prepare();
            }
        });
    }

    @Override
    public void release() {
        MusicLog.i(TAG, "Release, id=" + this.mId);
        execute(9, new Runnable() {
            @Override
            public void run() {
                // The executor is shut down from inside its own task, after the wrapped player is
                // released. Commands queued later end in the rejection branch of executeDelayed.
                mPlayer.release();
                mWorkExecutor.shutdown();
            }
        });
    }

    @Override
    public void seekTo(final int pos) {
        MusicLog.i(TAG, "Seek to, id=" + this.mId);
        // Recorded before queuing, so getPosition reports the requested position right away.
        this.mSeekTo = pos;
        execute(8, new Runnable() {
            @Override
            public void run() {
                mPlayer.seekTo(pos);
            }
        });
    }

    @Override
    public void setDataSource(final String id, final Object attachment) {
        // Interrupting an in-progress prepare directly keeps the new source from waiting on the
        // old prepare. The id and seek target change immediately, while the wrapped player
        // receives the source only when the queued command runs.
        mPlayer.interruptPrepare();
        this.mId = id;
        this.mSeekTo = -1;
        MusicLog.i(TAG, "Set data source, id=" + this.mId);
        execute(1, new Runnable() {

            @Override
            public void run() {
                mPlayer.setDataSource(id, attachment);
            }

        });
    }

    @Override
    public void start() {
        MusicLog.i(TAG, "Start, id=" + this.mId);
        mPlayer.interruptFading();
        execute(3, new Runnable() {
            @Override
            public void run() {
                mPlayer.start();
            }
        });
    }

    @Override
    public void stop() {
        mPlayer.interruptFading();
        mPlayer.interruptPrepare();
        MusicLog.i(TAG, "Stop, id=" + this.mId);
        // Clearing mId makes hasDataSource false at once, before the queued stop reaches the
        // wrapped player.
        this.mId = null;
        execute(5, new Runnable() {
            @Override
            public void run() {
                mPlayer.stop();
            }
        });
    }

    @Override
    public void prepareNext(final String id) {
        execute(6, new Runnable() {

            @Override
            public void run() {
                mPlayer.prepareNext(id);
            }

        });
    }

    @Override
    public void abandonNext() {
        execute(7, new Runnable() {

            @Override
            public void run() {
                mPlayer.abandonNext();
            }

        });
    }

    @Override
    public float getBufferedPercent() {
        return this.mPlayer.getBufferedPercent();
    }

    @Override
    public int getDuration() {
        return this.mPlayer.getDuration();
    }

    @Override
    public int getPosition() {
        // After seekTo(30000), this returns 30000 until onSeeked clears mSeekTo, even while the
        // wrapped player still reports its old position.
        if (this.mSeekTo >= 0) {
            return this.mSeekTo;
        } else {
            return this.mPlayer.getPosition();
        }
    }

    @Override
    public int getBitrate() {
        return this.mPlayer.getBitrate();
    }

    @Override
    public boolean isBlocked() {
        // Also reports blocked while a code-2 command, the one prepare queues, is still waiting,
        // so a prepare that has not yet started already counts as loading.
        return this.mPlayer.isBlocked() || this.mQueue.hasCommand(2);
    }

    @Override
    public boolean isPlaying() {
        return this.mPlayer.isPlaying();
    }

    @Override
    public void onSeeked(final String id, final long position, final boolean isSuccessed) {
        // Cleared on the calling thread before the listener is posted, so getPosition falls back
        // to the wrapped player's position immediately.
        this.mSeekTo = -1;
        if (this.mSeekListener != null) {
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is checked again inside the posted task because it may be
                    // replaced or set to null before the main thread runs it. The other callbacks
                    // below follow the same pattern.
                    if (mSeekListener != null) {
                        mSeekListener.onSeeked(id, position, isSuccessed);
                    }
                }
            });
        }
    }

    @Override
    public void onPrepared(final String id) {
        if (this.mPrepareListener != null) {
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPrepareListener != null) {
                        mPrepareListener.onPrepared(id);
                    }
                }
            });
        }
    }

    @Override
    public void onCompleted(final String id) {
        if (this.mCompletedListener != null) {
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCompletedListener != null) {
                        mCompletedListener.onCompleted(id);
                    }
                }
            });
        }
    }

    @Override
    public void onError(final String id, final int what, final int extra) {
        if (this.mErrorListener != null) {
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mErrorListener != null) {
                        mErrorListener.onError(id, what, extra);
                    }
                }
            });
        }
    }

    @Override
    public void onBlockChanged(final String id, final boolean isBlocked) {
        if (this.mBlockListener != null) {
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBlockListener != null) {
                        mBlockListener.onBlockChanged(id, isBlocked);
                    }
                }
            });
        }
    }

    @Override
    public void setOnBlockChangedListener(OnBlockChangedListener listener) {
        this.mBlockListener = listener;
    }

    @Override
    public void setOnCompletedListener(OnCompletedListener listener) {
        this.mCompletedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        this.mErrorListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        this.mPrepareListener = listener;
    }

    @Override
    public void setOnSeekedListener(OnSeekedListener listener) {
        this.mSeekListener = listener;
    }

    @Override
    public int getAudioSessionId() {
        return this.mPlayer.getAudioSessionId();
    }

    @Override
    public boolean hasDataSource() {
        // Reflects the last setDataSource or stop call, not what the worker has applied yet.
        return this.mId != null;
    }

    @Override
    public String getDataSource() {
        return this.mId;
    }

    @Override
    public void interruptPrepare() {
        // Only logs. The wrapped player's interrupts are reached instead through setDataSource,
        // stop, start, pause and setVolumeFadeMode.
        MusicLog.i(TAG, "interruptPrepare is unsupport for AsyncAudioPlayer");
    }

    @Override
    public void interruptFading() {
        MusicLog.i(TAG, "interruptFading is unsupport for AsyncAudioPlayer");
    }

    @Override
    public void setVolumeFadeMode(final int mode) {
        MusicLog.i(TAG, "Mode, mode=" + mode);
        // FADE_MODE_IMMEDIATELY also cuts any current fade directly on the caller's thread before
        // the mode change is queued.
        if (mode == FADE_MODE_IMMEDIATELY) {
            mPlayer.interruptFading();
        }
        execute(10, new Runnable() {
            @Override
            public void run() {
                mPlayer.setVolumeFadeMode(mode);
            }
        });
    }

    @Override
    public void setVolumeMaxPercent(final float percent) {
        MusicLog.i(TAG, "MaxPercent, percent=" + percent);
        // Like the other setters, the new limit takes effect only when the worker runs this
        // command, after everything queued before it.
        execute(11, new Runnable() {
            @Override
            public void run() {
                mPlayer.setVolumeMaxPercent(percent);
            }
        });
    }

}
