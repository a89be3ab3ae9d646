/*
 * Runs background work on two executors. The first is a shared pool used by plain Runnables,
 * AsyncTasks and LightAsyncTask; the second is a single low-priority thread. LightAsyncTask sends
 * doInBackground to the shared pool. It then posts its callback to the main thread through a
 * Handler bound to the main Looper, reading a volatile cancel flag both before the work and before
 * the callback.
 */
package com.xiaomi.music.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's shared background threads.
 */
public final class AsyncTaskExecutor {

    private static final ExecutorService sExecutor = Threads.newCachedThreadPool("async_task");

    /**
     * One thread at the lowest priority, for work nobody waits on.
     */
    private static final ExecutorService sLowPriorityExecutor = new ThreadPoolExecutor(1, 1,
            0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            Threads.newFactory("low_priority_task", Thread.MIN_PRIORITY));

    /**
     * Bound to the main Looper explicitly, so it can be created at class load from any thread and
     * always posts to the main thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private AsyncTaskExecutor() {
    }

    public static void execute(Runnable r) {
        sExecutor.execute(r);
    }

    @SafeVarargs
    public static <Params, Progress, Result> void execute(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        // AsyncTask's own default executor is bypassed, so these tasks share threads with the
        // Runnables passed to execute.
        task.executeOnExecutor(sExecutor, params);
    }

    public static void executeInLowPriority(Runnable r) {
        // One thread with an unbounded queue, so these Runnables run one at a time in the order
        // they were submitted.
        sLowPriorityExecutor.execute(r);
    }

    /**
     * A task with one argument: doInBackground runs on the shared threads, then onPostExecute, or
     * onCancelled when cancel() came first, runs on the main thread.
     */
    public abstract static class LightAsyncTask<Params, Result> {
        /**
         * Volatile because cancel may be called from any thread while the flag is read on a pool
         * thread and on the main thread.
         */
        private volatile boolean mCancelled;

        protected abstract Result doInBackground(Params params);

        protected void onPostExecute(Result result) {
        }

        protected void onCancelled(Result result) {
        }

        public void cancel() {
            // Does not interrupt doInBackground once it is running. It only skips work that has
            // not started and routes the result to onCancelled.
            mCancelled = true;
        }

        public boolean isCancelled() {
            return mCancelled;
        }

        public void execute() {
            // Resolves to execute(Params) with null, so doInBackground receives null.
            execute(null);
        }

        public void execute(final Params params) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // A task cancelled before it started does no work.
                    final Result result = mCancelled ? null : doInBackground(params);
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again here, so a cancel that arrives while doInBackground
                            // runs still ends in onCancelled, with the computed result.
                            if (mCancelled) {
                                onCancelled(result);
                            } else {
                                onPostExecute(result);
                            }
                        }
                    });
                }
            });
        }
    }
}
