/*
 * Each get builds a cache key and asks the memory cache. On a hit the data goes straight to the
 * listener. On a miss the get joins the BatchedRequest already in flight for that key, or a new
 * request is made through the subclass's createRequest and is sent, or parked while paused. The
 * request's listeners are routed back by cache key to onGetResponse or onGetError. These remove
 * the batch and notify its containers in the order their gets were made. cancel removes a single
 * container and cancels the request only once no container is left.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads data through volley into a memory cache, like volley's ImageLoader for any T. Gets of the
 * same url and transformation share one request. While paused, new requests wait and are sent on
 * resume. Used on the main thread, where volley delivers.
 */
public abstract class DataLoaderImpl<T> {
    static final String TAG = "DataLoaderImpl";

    private final RequestQueue mQueue;
    private final DataCache<String, T> mCache;
    /**
     * One batch per cache key whose request has not yet answered or been cancelled or cleared;
     * parked batches are in here too.
     */
    private final Map<String, BatchedRequest> mInFlight = new HashMap<String, BatchedRequest>();
    /**
     * Batches made while paused, all still in mInFlight; resume sends them to the queue.
     */
    private final List<BatchedRequest> mWaiting = new ArrayList<BatchedRequest>();
    /**
     * Incremented by clear(); each container records the value at its get.
     */
    private int mSequence;
    private boolean mPaused;

    public DataLoaderImpl(RequestQueue queue, DataCache<String, T> cache) {
        mQueue = queue;
        mCache = cache;
    }

    protected abstract Request<?> createRequest(Context context, String url,
            Transformation<T> transformation, String cacheKey, Request.Priority priority,
            Response.Listener<T> listener, Response.ErrorListener errorListener);

    /**
     * Data in the memory cache goes to listener at once (immediate). Otherwise the listener hears
     * from the request: onResponse with the data, or onErrorResponse.
     */
    public DataContainer<T> get(Context context, String url, Transformation<T> transformation,
            DataListener<T> listener, Request.Priority priority, boolean shouldCache) {
        final String cacheKey = transformation == null ? url
                : url + "#" + transformation.getIdentify();
        // A hit takes one use in the cache, and the returned container holds it.
        T cached = mCache.get(cacheKey);
        if (cached != null) {
            DataContainer<T> container = new DataContainer<T>(this, cached, cacheKey, listener,
                    mSequence);
            if (listener != null) {
                listener.onResponse(container, true);
            }
            return container;
        }

        DataContainer<T> container = new DataContainer<T>(this, null, cacheKey, listener, mSequence);
        // A later get of a key whose request is still running joins that batch and makes no new
        // request.
        BatchedRequest batch = mInFlight.get(cacheKey);
        if (batch != null) {
            batch.mContainers.add(container);
            return container;
        }

        Request<?> request = createRequest(context, url, transformation, cacheKey, priority,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        // The listeners capture the cache key rather than the container, so a
                        // response reaches whichever containers are in the batch when it is
                        // delivered.
                        onGetResponse(cacheKey, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onGetError(cacheKey, error);
                    }
                });
        // The first get's shouldCache decides for the whole batch; the flag passed by later gets
        // that join it is not used.
        request.setShouldCache(shouldCache);
        batch = new BatchedRequest(request, container);
        mInFlight.put(cacheKey, batch);
        // A parked batch is registered in mInFlight as well, so gets made while paused still join
        // it.
        if (mPaused) {
            mWaiting.add(batch);
        } else {
            mQueue.add(request);
        }
        return container;
    }

    /**
     * Each container that gets the data holds one use of it in the cache.
     */
    private void onGetResponse(String cacheKey, T response) {
        // No batch means it was cancelled or cleared before delivery, so the response is dropped
        // and nothing is cached.
        BatchedRequest batch = mInFlight.remove(cacheKey);
        if (batch == null) {
            return;
        }
        // For example, with three containers and non-null data, put takes 1 use and two gets take
        // 2 more, making 3, one per container. With a null response nothing is cached, and each
        // container gets null.
        boolean first = true;
        for (DataContainer<T> container : batch.mContainers) {
            if (response != null) {
                if (first) {
                    mCache.put(cacheKey, response);
                } else {
                    mCache.get(cacheKey);
                }
                first = false;
            }
            container.setData(response);
            if (container.getListener() != null) {
                container.getListener().onResponse(container, false);
            }
        }
    }

    private void onGetError(String cacheKey, VolleyError error) {
        // The error path leaves the cache alone, and the containers keep null data.
        BatchedRequest batch = mInFlight.remove(cacheKey);
        if (batch == null) {
            return;
        }
        for (DataContainer<T> container : batch.mContainers) {
            if (container.getListener() != null) {
                container.getListener().onErrorResponse(error);
            }
        }
    }

    void cancel(DataContainer<T> container) {
        BatchedRequest batch = mInFlight.get(container.getCacheKey());
        // A container served from the cache, or one whose batch has already finished, is in no
        // batch, so nothing happens.
        if (batch == null || !batch.mContainers.remove(container)) {
            return;
        }
        // Removing the batch from mWaiting as well keeps resume from sending a request that is
        // already cancelled.
        if (batch.mContainers.isEmpty()) {
            batch.mRequest.cancel();
            mInFlight.remove(container.getCacheKey());
            mWaiting.remove(batch);
        }
    }

    public DataCache<String, T> getCache() {
        return mCache;
    }

    public int getSequence() {
        return mSequence;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        // Parked requests are added in the order their batches were made.
        for (BatchedRequest batch : mWaiting) {
            mQueue.add(batch.mRequest);
        }
        mWaiting.clear();
    }

    /**
     * Cancels every request, gives back the cache uses of all gets so far and starts a new
     * sequence.
     */
    public void clear() {
        // Since mInFlight is emptied here, any response that still arrives finds no batch and is
        // ignored.
        for (BatchedRequest batch : mInFlight.values()) {
            batch.mRequest.cancel();
        }
        mInFlight.clear();
        mWaiting.clear();
        // Containers made before this call now report an older getLoaderSequence than
        // getSequence().
        mSequence++;
        mCache.clear();
    }

    /**
     * Pairs one request with the containers waiting on it, in get order; the first container
     * belongs to the get that made the request.
     */
    private final class BatchedRequest {
        final Request<?> mRequest;
        final List<DataContainer<T>> mContainers = new ArrayList<DataContainer<T>>();

        BatchedRequest(Request<?> request, DataContainer<T> container) {
            mRequest = request;
            mContainers.add(container);
        }
    }
}
