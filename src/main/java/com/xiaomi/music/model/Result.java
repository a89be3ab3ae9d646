package com.xiaomi.music.model;

/**
 * An error code (1 is success, see MusicErrorCode) with the data that came with it.
 */
public final class Result<T> {
    public int mErrorCode;
    public T mData;
    private String mRawData;

    private Result(int errorCode, T data) {
        mErrorCode = errorCode;
        mData = data;
    }

    public static <T> Result<T> create(int errorCode) {
        return new Result<T>(errorCode, null);
    }

    public static <T> Result<T> create(int errorCode, T data) {
        return new Result<T>(errorCode, data);
    }

    /**
     * The raw response the result was parsed from.
     */
    public void setRawData(String rawData) {
        mRawData = rawData;
    }
}
