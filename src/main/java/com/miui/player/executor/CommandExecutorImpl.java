/*
 * Each command is wrapped in a runnable and posted to one looper thread, which getHandler creates
 * on the first submit and synchronizes so concurrent first calls share one thread; commands then
 * run in that queue's order.
 */
package com.miui.player.executor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * A CommandExecutor over one background HandlerThread, started on the first submit.
 */
public class CommandExecutorImpl implements CommandExecutor {
    private static final String TAG = "CommandExecutorImpl";

    private Handler mHandler;

    @Override
    public void submit(final Command command, int delay, boolean atFront) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                command.execute(null);
            }
        };
        Handler handler = getHandler();
        // A positive delay wins and atFront is then ignored; zero or negative delays post at once.
        if (delay > 0) {
            handler.postDelayed(r, delay);
        } else if (atFront) {
            handler.postAtFrontOfQueue(r);
        } else {
            handler.post(r);
        }
    }

    private synchronized Handler getHandler() {
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            mHandler = new Handler(thread.getLooper());
        }
        return mHandler;
    }
}
