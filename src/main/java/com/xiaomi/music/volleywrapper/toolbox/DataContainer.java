package com.xiaomi.music.volleywrapper.toolbox;

/**
 * One get from a DataLoaderImpl: the data once it is there, and the request that fetches it.
 */
public class DataContainer<T> {
    private final DataLoaderImpl<T> mLoader;
    private final String mCacheKey;
    private final DataListener<T> mListener;
    private final int mLoaderSequence;
    private T mData;

    DataContainer(DataLoaderImpl<T> loader, T data, String cacheKey, DataListener<T> listener,
            int loaderSequence) {
        mLoader = loader;
        mData = data;
        mCacheKey = cacheKey;
        mListener = listener;
        mLoaderSequence = loaderSequence;
    }

    public T getData() {
        return mData;
    }

    void setData(T data) {
        mData = data;
    }

    DataListener<T> getListener() {
        return mListener;
    }

    public String getCacheKey() {
        return mCacheKey;
    }

    /**
     * The loader's sequence when this get was made; the loader's clear() starts a new one.
     */
    public int getLoaderSequence() {
        return mLoaderSequence;
    }

    /**
     * Drops this get from its request; the request itself is cancelled when no get waits for it.
     */
    public void cancelRequest() {
        mLoader.cancel(this);
    }
}
