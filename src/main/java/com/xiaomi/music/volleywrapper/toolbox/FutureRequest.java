package com.xiaomi.music.volleywrapper.toolbox;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.xiaomi.music.util.RequestFuture;
import com.xiaomi.music.volleywrapper.AnonymousKeyWrapper;

import java.util.concurrent.ExecutionException;

/**
 * A volley request that can also be waited on. The future is done once a response or an error is
 * delivered, or the request is cancelled; a later response (after an intermediate one from the
 * cache) replaces the earlier.
 */
public abstract class FutureRequest<T> extends Request<T> {
    /**
     * Builds the cache keys: anonymous requests get keys the disk cache never serves.
     */
    public static final AnonymousKeyWrapper KEY_WRAPPER = new AnonymousKeyWrapper();

    private final Response.Listener<T> mListener;
    private final RequestFuture<T> mFuture = RequestFuture.newFuture();
    private volatile VolleyError mError;
    private boolean mAnonymous;

    public FutureRequest(int method, String url, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * Must be called before the request is added to a queue.
     */
    public void markAnonymous() {
        mAnonymous = true;
    }

    @Override
    public String getCacheKey() {
        return KEY_WRAPPER.wrap(super.getCacheKey(), mAnonymous);
    }

    @Override
    protected void deliverResponse(T response) {
        mFuture.onResponse(response);
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        mError = error;
        mFuture.onResponse(null);
        super.deliverError(error);
    }

    @Override
    public void cancel() {
        super.cancel();
        mFuture.cancel(true);
    }

    public boolean isDone() {
        return mFuture.isDone();
    }

    /**
     * The error delivered, or null.
     */
    public VolleyError getError() {
        return mError;
    }

    /**
     * Blocks until the request is done; null on error, cancel or interrupt. Must not run on the
     * thread that volley delivers on (the main thread) before the request is done.
     */
    public T waitForResultSilently() {
        try {
            return mFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            return null;
        }
    }
}
