/*
 * Wraps MediaPlaybackServiceProxy so callers read cached playback data and issue commands without
 * blocking. Registering the first data listener starts a Timer that polls position, duration and
 * buffering from the superclass every 250 ms into volatile fields. After each poll it posts a
 * main-thread notification for listeners still waiting for data. Removing the last listener
 * cancels the timer and zeroes the cache. Command methods queue the superclass call on a
 * single-thread executor, so commands run off the caller's thread in submission order. A
 * play-change listener, attached only while polling, clears the cache on track change or
 * completion.
 */
package com.miui.player.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miui.player.service.IServiceProxy;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A wrapper for {@link MediaPlaybackServiceProxy}. It requests
 * service data by a timer task and runs playback commands on a
 * background executor.
 */
public final class AsyncServiceProxy extends MediaPlaybackServiceProxy {
    private static final String TAG = "AsyncServiceProxy";

    // request service data every 250 milliseconds.
    private static final int POSITION_REQUEST_PERIOD = 250;

    /**
     * One worker thread keeps queued commands in the order they were submitted; destroy shuts it
     * down.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    // timer to execute timer task.
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Polling runs as long as this list is non-empty; removeDataRequestListener stops it when the
     * last entry leaves.
     */
    private List<IServiceProxy.DataRequestListener> mDataRequestListener =
            new ArrayList<IServiceProxy.DataRequestListener>();
    /**
     * Holds listeners that registered while mPosition was still 0 and have not yet had
     * onServiceDataReady. notifyListeners empties it after each round.
     */
    private List<IServiceProxy.DataRequestListener> mNeedNotifyList =
            new ArrayList<IServiceProxy.DataRequestListener>();
    /**
     * These are written on the timer thread and read by callers on other threads; volatile makes
     * each read see the latest poll.
     */
    volatile long mPosition, mDuration, mBufferedPosition;
    volatile float mBufferedPercent;

    private void startTimerTask() {
        MusicLog.i(TAG, "startTimerTask");
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // With no service bound, this tick leaves the cached values alone and posts no
                // notification.
                if(!hasService()) {
                    return;
                }
                long start = SystemClock.uptimeMillis();
                mPosition = AsyncServiceProxy.super.position();
                mDuration = AsyncServiceProxy.super.duration();
                mBufferedPosition = AsyncServiceProxy.super.getBufferedPosition();
                mBufferedPercent = AsyncServiceProxy.super.getBufferedPercent();
                // Records how long the last poll took; it is static, so it is shared by all
                // instances. Polls over 100 ms are logged.
                sTimerTaskTime = SystemClock.uptimeMillis() - start;
                if (sTimerTaskTime > 100) {
                    MusicLog.i(TAG, "startTimerTask run time is too long: " + sTimerTaskTime);
                }
                // Posting to the main looper makes listener callbacks and the clearing of the
                // waiting list happen on the main thread.
                mHandler.post(() -> notifyListeners());
            }
        };
        // A zero delay makes the first poll run at once instead of after 250 ms.
        mTimer.schedule(mTimerTask, 0, POSITION_REQUEST_PERIOD);
        addPlayChangedListener(mChangeListener);
    }

    private void cancelTimerTask() {
        MusicLog.i(TAG, "cancelTimerTask");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        // Zeroing the cache means listeners added after a restart are treated as waiting until the
        // next poll.
        resetServiceData();
        removePlayChangedListener(mChangeListener);
    }

    private void resetServiceData() {
        MusicLog.i(TAG, "resetServiceData");
        mPosition = 0l;
        mDuration = 0l;
        mBufferedPosition = 0l;
        mBufferedPercent = 0;
    }

    /**
     * notify listener if TimerTask get service's data.
     */
    final void notifyListeners() {
        // This runs after every poll. Each waiting listener is called once and then dropped.
        if (!mNeedNotifyList.isEmpty()) {
            MusicLog.i(TAG, "startTimerTask notify listener.");
            for (IServiceProxy.DataRequestListener listener : mNeedNotifyList) {
                listener.onServiceDataReady();
            }
            mNeedNotifyList.clear();
        }
    }

    /**
     * Returns the cached value without calling the service; it reads 0 until the first poll, or
     * after a reset.
     */
    public long position() {
        MusicLog.d(TAG, "position=" + mPosition);
        return mPosition;
    }

    public long duration() {
        MusicLog.d(TAG, "duration=" + mDuration);
        return mDuration;
    }

    public long getBufferedPosition() {
        MusicLog.d(TAG, "getBufferedPosition=" + mBufferedPosition);
        return mBufferedPosition;
    }

    public float getBufferedPercent() {
        MusicLog.d(TAG, "getBufferedPercent=" + mBufferedPercent);
        return mBufferedPercent;
    }

    /**
     * Returns before the command actually runs on the executor.
     */
    public void play() {
        MusicLog.d(TAG, "play");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AsyncServiceProxy.super.play();
            }
        });
    }

    public void pause() {
        MusicLog.d(TAG, "pause");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AsyncServiceProxy.super.pause();
            }
        });
    }

    public void stop() {
        MusicLog.d(TAG, "stop");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AsyncServiceProxy.super.stop();
            }
        });
    }

    public void prev() {
        MusicLog.d(TAG, "prev");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AsyncServiceProxy.super.prev();
            }
        });
    }

    public void next() {
        MusicLog.d(TAG, "next");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AsyncServiceProxy.super.next();
            }
        });
    }

    public void forward() {
        MusicLog.d(TAG, "forward");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AsyncServiceProxy.super.forward();
            }
        });
    }

    public void backward() {
        MusicLog.d(TAG, "backward");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AsyncServiceProxy.super.backward();
            }
        });
    }

    public void addDataRequestListener(IServiceProxy.DataRequestListener listener) {
        mDataRequestListener.add(listener);
        // Only the first listener starts the timer; while mTimer is set, further listeners just
        // join the lists.
        if (mTimer == null) {
            startTimerTask();
        }
        // A position of 0 is taken as no data yet. For example, a listener added at a track's very
        // start waits and is called after the next poll, within about 250 ms.
        if (mPosition == 0) {
            mNeedNotifyList.add(listener);
        } else {
            listener.onServiceDataReady();
        }
    }

    public void removeDataRequestListener(IServiceProxy.DataRequestListener listener) {
        mDataRequestListener.remove(listener);
        mNeedNotifyList.remove(listener);
        if (mDataRequestListener.isEmpty()) {
            cancelTimerTask();
        }
    }

    public void seek(final long pos) {
        MusicLog.d(TAG,"seek, pos=" + pos);
        // update position instantly, before the service has seeked
        mPosition = pos;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AsyncServiceProxy.super.seek(pos);
            }
        });
    }

    public void reload() {
        MusicLog.d(TAG, "reload");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AsyncServiceProxy.super.reload();
            }
        });
    }

    public int removeTracks(final String[] list) {
        MusicLog.d(TAG, "removeTracks");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AsyncServiceProxy.super.removeTracks(list);
            }
        });
        // Returns 0 at once rather than the superclass result, because the removal has not run
        // yet.
        return 0;
    }

    public void setQueuePosition(final int position) {
        MusicLog.d(TAG, "setQueuePosition, position=" + position);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AsyncServiceProxy.super.setQueuePosition(position);
            }
        });
    }

    @Override
    public void destroy() {
        // The superclass is destroyed first, then polling stops and the cache and play-change
        // listener are cleared.
        super.destroy();
        cancelTimerTask();
        // Queued commands still run, then the worker thread ends.
        mExecutor.shutdown();
    }

    Handler mHandler = new Handler(Looper.getMainLooper());

    static long sTimerTaskTime;

    private IServiceProxy.ServicePlayChangeListener mChangeListener = new IServiceProxy.ServicePlayChangeListener() {
        @Override
        public void onPlayChanged(String action, String subAction) {
            // Completion, or a metadata change for a new track, zeroes the cache so stale values
            // from the old track are not shown.
            if ("com.miui.player.playbackcomplete".equals(action)
                    || ("com.miui.player.metachanged".equals(action) && "meta_changed_track".equals(subAction))) {
                resetServiceData();
            }
        }
    };
}
