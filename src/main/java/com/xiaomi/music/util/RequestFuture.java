/*
 * Lets one thread block until another thread supplies a single result through onResponse, or until
 * the future is canceled. All state changes and waits happen under the instance monitor, and both
 * onResponse and cancel call notifyAll to wake waiters.
 */
package com.xiaomi.music.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future to wait for a response to a request.
 *
 * @param <T> Object type of the response
 */
public class RequestFuture<T> implements Future<T> {
    private static final String TAG = "FutureRequest";

    private boolean mResultReceived = false;
    private T mResult;
    private boolean mCanceled = false;

    private RequestFuture() {
    }

    public static <E> RequestFuture<E> newFuture() {
        return new RequestFuture<>();
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // After a result or an earlier cancel, this does nothing and returns false.
        if (isDone()) {
            return false;
        }

        mCanceled = true;
        notifyAll();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return mCanceled;
    }

    @Override
    public boolean isDone() {
        return mResultReceived || isCancelled();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            // With a null timeout, doGet loops until a result or a cancel, so a TimeoutException
            // is not expected here; if one occurs, null is returned.
            return doGet(null);
        } catch (TimeoutException e) {
            MusicLog.i(TAG, "time out Exception", e);
            return null;
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // The conversion truncates, so 999 microseconds becomes 0 ms, which does not wait.
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    private synchronized T doGet(Long timeoutMs) throws InterruptedException, TimeoutException {
        // On entry, a received result is returned even if the future was also canceled, because it
        // is checked before mCanceled.
        if (mResultReceived) {
            return mResult;
        }

        if (timeoutMs == null) {
            while (!mResultReceived && !mCanceled) {
                wait(0);
            }
        } else if (timeoutMs > 0 && !mCanceled) {
            // Performs one timed wait rather than a loop; if the thread wakes without a result,
            // the checks below throw TimeoutException, and a timeout of 0 skips waiting.
            wait(timeoutMs);
        }

        if (mCanceled) {
            // Cancellation surfaces as InterruptedException rather than CancellationException.
            throw new InterruptedException("future been canceled");
        }

        if (!mResultReceived) {
            throw new TimeoutException();
        }

        return mResult;
    }

    public synchronized void onResponse(T response) {
        mResultReceived = true;
        mResult = response;
        notifyAll();
    }
}
