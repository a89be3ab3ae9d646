package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.MusicLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the byte range [start, end] (end inclusive, -1 for the rest) of info's resource. Bytes
 * found in the shared file cache are read from it; the others come from the remote url through
 * RemoteReader and are written into the cache as they pass. With no cache (null) or a resource of
 * unknown length the remote body is passed through as it comes.
 */
final class CacheTransportor implements Transportor {
    static final String TAG = "CacheTransportor";

    private static final int BUFFER_SIZE = 16 * 1024;

    private final RequestInfo mInfo;
    private final long mStart;
    private final long mEnd;
    private final SharedFileCache mCache;
    private final ProxyServerCallback mCallback;
    private final RemoteReader mReader;

    private boolean mUseCache;
    private boolean mHeaderWritten;
    private long mBodyStart;
    /**
     * Last byte to send, -1 to send until the remote stream ends.
     */
    private long mBodyEnd = -1;
    private boolean mCompleted;
    private boolean mFailed;

    CacheTransportor(RequestInfo info, long start, long end, SharedFileCache cache,
            ProxyServerCallback callback) {
        mInfo = info;
        mStart = start;
        mEnd = end;
        mCache = cache;
        mCallback = callback;
        mReader = new RemoteReader(info.mUrl, callback);
    }

    @Override
    public RequestInfo getRequestInfo() {
        return mInfo;
    }

    /**
     * A cache that already knows the resource length answers without a network request. Otherwise
     * the remote headers for the range decide: a failure answers 400, a known total length sets up
     * the cache file at that size.
     */
    @Override
    public int writeHeaders(OutputStream out) throws IOException {
        long total = -1;
        if (mCache != null) {
            total = mCache.getContentLength();
            mUseCache = total > 0 && mCache.setupCache(total);
        }

        Map<String, List<String>> remote = null;
        if (!mUseCache) {
            try {
                remote = mReader.getResponseHeaders(mStart, mEnd);
            } catch (IOException e) {
                MusicLog.e(TAG, "fail to get remote headers, info=" + mInfo, e);
            }
            if (remote == null || !HttpGetResponseHeaders.isSuccess(remote)) {
                return writeError(out);
            }
            total = HttpGetResponseHeaders.getTotalContentLength(remote);
            if (total > 0 && mCache != null) {
                mUseCache = mCache.setupCache(total);
            }
        }

        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        mBodyStart = mStart;
        if (total > 0) {
            if (mStart >= total) {
                return writeError(out);
            }
            mBodyEnd = (mEnd < 0 || mEnd >= total) ? total - 1 : mEnd;
            boolean partial = mStart != 0 || mEnd != -1;
            put(headers, null, partial ? HttpGetResponseHeaders.RESPONSE_SUCCESS_PARTIAL
                    : HttpGetResponseHeaders.RESPONSE_SUCCESS_TOTAL);
            put(headers, HttpGetResponseHeaders.RESPONSE_ACCEPT_RANGE, "bytes");
            put(headers, HttpGetResponseHeaders.RESPONSE_CONTENT_LENGTH,
                    String.valueOf(mBodyEnd - mBodyStart + 1));
            if (partial) {
                put(headers, HttpGetResponseHeaders.RESPONSE_CONTENT_RANGE,
                        "bytes " + mBodyStart + "-" + mBodyEnd + "/" + total);
            }
        } else {
            // Pass-through: the remote status and length go to the client unchanged.
            put(headers, null, remote.get(null).get(0));
            long length = HttpGetResponseHeaders.getContentLength(remote);
            if (length >= 0) {
                put(headers, HttpGetResponseHeaders.RESPONSE_CONTENT_LENGTH, String.valueOf(length));
            }
        }
        // Each connection serves one request; SocketHandler closes it after the body.
        put(headers, "Connection", "close");
        byte[] bytes = HttpGetResponseHeaders.flatResponseHeaders(headers);
        out.write(bytes);
        mHeaderWritten = true;
        return bytes.length;
    }

    private int writeError(OutputStream out) throws IOException {
        mFailed = true;
        byte[] bytes = (HttpGetResponseHeaders.RESPONSE_ERROR + HttpGetResponseHeaders.RETURN
                + HttpGetResponseHeaders.RETURN).getBytes("utf-8");
        out.write(bytes);
        return bytes.length;
    }

    private static void put(Map<String, List<String>> headers, String key, String value) {
        headers.put(key, Collections.singletonList(value));
    }

    /**
     * An IOException from out (the client went away) propagates and leaves the transport neither
     * completed nor failed.
     */
    @Override
    public long writeBody(OutputStream out) throws IOException {
        if (!mHeaderWritten) {
            return 0;
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        long pos = mBodyStart;
        long written = 0;
        while (mBodyEnd < 0 || pos <= mBodyEnd) {
            int length = mBodyEnd < 0 ? buffer.length
                    : (int) Math.min(buffer.length, mBodyEnd - pos + 1);
            // -2 from the cache means the bytes at pos are not there yet.
            int n = mUseCache ? mCache.read(buffer, 0, length, pos) : -2;
            if (n == -2) {
                try {
                    n = mReader.read(buffer, 0, length, pos);
                } catch (IOException e) {
                    MusicLog.e(TAG, "fail to read remote, info=" + mInfo + ", pos=" + pos, e);
                    mFailed = true;
                    break;
                }
                if (n > 0 && mUseCache) {
                    mCache.write(buffer, 0, n, pos);
                }
            }
            if (n <= 0) {
                // The end of the stream is the end of the body only when its length is unknown.
                if (mBodyEnd < 0) {
                    mCompleted = true;
                } else {
                    mFailed = true;
                }
                break;
            }
            out.write(buffer, 0, n);
            pos += n;
            written += n;
        }
        if (mBodyEnd >= 0 && pos > mBodyEnd) {
            mCompleted = true;
        }
        return written;
    }

    /**
     * Reports a transport that ended by itself, completed or failed. When the whole resource is
     * cached by then, it is also copied to the callback's copy path, if any, and the copy is
     * reported.
     */
    @Override
    public void finish() {
        if (!mCompleted && !mFailed) {
            return;
        }
        boolean succeeded = mCompleted && !mFailed;
        File copied = null;
        if (succeeded && mUseCache && mCache.getCachedFile() != null) {
            String copyPath = mCallback.getCopyPath(mInfo);
            if (copyPath != null) {
                File dest = new File(copyPath);
                if (mCache.copyToIfCompletion(dest)) {
                    copied = dest;
                }
            }
        }
        mCallback.onTransportCompletion(mInfo, succeeded, copied);
    }

    @Override
    public void close() {
        mReader.close();
    }
}
