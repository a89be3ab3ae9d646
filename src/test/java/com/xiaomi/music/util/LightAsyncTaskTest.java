/*
 * Tests that a LightAsyncTask runs doInBackground off the main thread and delivers its result to
 * onPostExecute on the main looper. If cancel came while the work ran, the result goes to
 * onCancelled instead. Latches let the test hold the background work until it has cancelled, and
 * then wait for the work to end.
 */
package com.xiaomi.music.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LightAsyncTaskTest {

    /** Records what reaches the main thread; doInBackground waits for the test's go. */
    static class Task extends AsyncTaskExecutor.LightAsyncTask<String, String> {
        /**
         * mStarted means the work has begun, mGo lets it go on, and mDone means it has produced
         * its result.
         */
        final CountDownLatch mStarted = new CountDownLatch(1);
        final CountDownLatch mGo = new CountDownLatch(1);
        final CountDownLatch mDone = new CountDownLatch(1);
        final List<String> mEvents = new ArrayList<>();

        @Override
        protected String doInBackground(String param) {
            mStarted.countDown();
            try {
                // The wait is bounded so that a broken test cannot hang. On timeout the work
                // simply goes on.
                mGo.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mDone.countDown();
            return param + "!";
        }

        @Override
        protected void onPostExecute(String result) {
            // Prefixes "main " only when called on the main looper, so the assertion checks the
            // thread as well as the result.
            mEvents.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "") + "post " + result);
        }

        @Override
        protected void onCancelled(String result) {
            mEvents.add("cancelled " + result);
        }
    }

    private static void finish(Task task) throws InterruptedException {
        task.mGo.countDown();
        task.mDone.await(5, TimeUnit.SECONDS);
        // Robolectric's main looper runs posted work only when idled. It is idled up to 50 times,
        // 20 ms apart, until a callback has recorded an event.
        for (int i = 0; i < 50 && task.mEvents.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void resultReachesMainThreadUnlessCancelledMeanwhile() throws InterruptedException {
        Task done = new Task();
        done.execute("a");
        finish(done);
        assertEquals("[main post a!]", done.mEvents.toString());

        Task cancelled = new Task();
        cancelled.execute("b");
        // Waiting for the start makes the cancel land mid-run. The work still returns "b!", which
        // then goes to onCancelled.
        cancelled.mStarted.await(5, TimeUnit.SECONDS);
        cancelled.cancel();
        finish(cancelled);
        assertEquals("[cancelled b!]", cancelled.mEvents.toString());
    }
}
