package com.miui.player.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls an {@link Updater} on the main thread again and again, each time after the delay the last
 * call returned, until the updater returns a negative delay or the looper is paused.
 */
public class UpdateLooper {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Updater mUpdater;
    private boolean mFromStart;

    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            final boolean fromStart = mFromStart;
            mFromStart = false;
            long delay = mUpdater.update(fromStart);
            if (delay >= 0) {
                mHandler.postDelayed(this, delay);
            }
        }
    };

    public UpdateLooper(Updater updater) {
        mUpdater = updater;
    }

    /**
     * Drops any pending call and starts over: the next call, posted at once, gets fromStart true.
     */
    public void resume() {
        mHandler.removeCallbacks(mUpdateRunnable);
        mFromStart = true;
        mHandler.post(mUpdateRunnable);
    }

    public void pause() {
        mHandler.removeCallbacks(mUpdateRunnable);
    }

    public interface Updater {
        /**
         * @param fromStart true on the first call after resume()
         * @return the delay in ms before the next call; -1 stops the loop
         */
        long update(boolean fromStart);
    }
}
