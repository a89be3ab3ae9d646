/*
 * Streams a remote URL through HttpURLConnection. The connection is reopened with a Range request
 * whenever headers are asked for a different range, or a read does not continue the current
 * stream. mStart and mEnd hold the open range and mOffset counts bytes read since it opened, so
 * mStart + mOffset is the absolute position. read retries up to three times with one-second
 * pauses. A failure to obtain the input stream is reported through the callback as a "CDN_error"
 * event.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.StreamHelper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class RemoteReader implements Closeable {
    private static final String TAG = "RemoteReader";
    /**
     * A sentinel that is compared by identity in getResponseHeaders to mean "no response fetched
     * yet".
     */
    private static final Map<String, List<String>> EMPTY = Collections.unmodifiableMap(
        new HashMap<String, List<String>>());

    private final String mUrl;
    private final ProxyServerCallback mCallback;
    private HttpURLConnection mConnection;
    private InputStream mStream;
    private long mStart;
    private long mEnd;
    private long mOffset;
    private Map<String, List<String>> mHeaders = EMPTY;

    RemoteReader(String url, ProxyServerCallback callback) {
        mUrl = url;
        mCallback = callback;
        // Sets the whole-file defaults: start 0, end -1, offset 0.
        releaseAll();
    }

    public String toString() {
        return super.toString() + ", url=" + mUrl;
    }

    /**
     * Reconnects only when no headers are cached or the requested range differs from the open one.
     * If a read has since reopened at another offset, mStart has changed, so asking for the first
     * range again reconnects.
     */
    public Map<String, List<String>> getResponseHeaders(long start, long end) throws IOException {
        if (mHeaders == EMPTY || mStart != start || mEnd != end) {
            range(start, end);
        }
        return mHeaders;
    }

    /**
     * Example: the stream opened at mStart 1000 and 500 bytes have been read, so mOffset is 500. A
     * call with requestTotalOffset 1500 continues the stream, while 2000 reopens with range(2000,
     * mEnd). Non-positive read results are returned without moving mOffset.
     */
    public int read(byte[] buffer, int offset, int length, long requestTotalOffset)
            throws IOException {
        int times = 0;
        IOException exception = null;
        for (; times < 3; ++times) {
            try {
                if (mStream == null || requestTotalOffset != mOffset + mStart) {
                    range(requestTotalOffset, mEnd);
                }
                int nRead = mStream.read(buffer, offset, length);
                if (nRead > 0) {
                    mOffset += nRead;
                }
                return nRead;
            } catch (IOException e) {
                exception = e;
                MusicLog.e(TAG, "io exception in loop, times=" + times + ", e=" + e);
                // Dropping the stream makes the next attempt reopen at requestTotalOffset, and
                // range() then resets mOffset.
                mStream = null;
            } catch (ArrayIndexOutOfBoundsException e) {
                MusicLog.e(TAG, "Unknown Error: io exception in loop, times=" + times + ", e=" + e);
                exception = new IOException(e);
                mStream = null;
            } catch (NullPointerException e) {
                MusicLog.e(TAG, "com.android.okio.RealBufferedSource: "
                        + "io exception in loop, times=" + times + ", e=" + e);
                exception = new IOException(e);
                mStream = null;
            }
            // Sleeps only between attempts. An interrupt restores the interrupt flag, stops
            // retrying and rethrows the last failure.
            if (times + 1 < 3) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    MusicLog.e(TAG, "interrupt exception in loop", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (exception == null) {
            exception = new IOException("unknown exception in read");
        }
        MusicLog.e(TAG, "read failed totally!");
        throw exception;
    }

    /**
     * Releases the old connection and opens a new one. A Range header is added unless the range is
     * the whole file (0, -1): start 500 with end -1 sends "bytes=500-", and 0 with 99 sends
     * "bytes=0-99".
     */
    private void range(long start, long end) throws IOException {
        MusicLog.i(TAG, this + " range [" + start + ", " + end + "]");
        releaseAll();

        long beforeOpenTime = SystemClock.uptimeMillis();
        try {
            mConnection = NetworkUtil.openConnection(new URL(mUrl));
        } finally {
            MusicLog.i(TAG, "open connection, cost=" + (SystemClock.uptimeMillis() - beforeOpenTime));
            if (mConnection == null) {
                MusicLog.e(TAG, "open connection error, url=" + mUrl);
            }
        }

        if (start != 0 || end != -1) {
            String endStr = "";
            if (end >= 0) {
                endStr = String.valueOf(end);
            }
            mConnection.addRequestProperty("Range", "bytes=" + start + "-" + endStr);
        }
        try {
            // Reading the headers is what performs the request. An ArrayIndexOutOfBoundsException
            // from the HTTP stack is rewrapped so callers only handle IOException.
            mHeaders = mConnection.getHeaderFields();
        } catch (ArrayIndexOutOfBoundsException e) {
            MusicLog.e(TAG, "okhttp error", e);
            throw new IOException("okhttp error", e);
        }
        if (mHeaders == null) {
            mHeaders = EMPTY;
        }

        long beforeStreamGetTime = SystemClock.uptimeMillis();
        try {
            mStream = mConnection.getInputStream();
        } catch (IOException e) {
            MusicLog.i(TAG, e.toString(), e);
            throw e;
        } finally {
            MusicLog.i(TAG, "get stream, cost=" + (SystemClock.uptimeMillis() - beforeStreamGetTime));
            // The URL is cut to 120 characters, and the status parsed from the headers just
            // received is added to the event.
            if (mStream == null) {
                MusicLog.e(TAG, "get stream error, url=" + mUrl);
                String truncUrl = TextUtils.isEmpty(mUrl) ? "unknown url"
                        : (mUrl.length() > 120 ? mUrl.substring(0, 120) : mUrl);
                MusicTrackEvent event = MusicTrackEvent.buildCount("CDN_error", MusicTrackEvent.TO_MI_STAT)
                        .put("url_str", truncUrl)
                        .put("status", HttpGetResponseHeaders.getStatusCode(mHeaders));
                mCallback.sendTrackEvent(event);
            }
        }

        // The range is recorded only once a stream is open. If an exception occurs earlier, the
        // fields stay at the defaults that releaseAll set.
        mStart = start;
        mEnd = end;
        mOffset = 0;
    }

    @Override
    public void close() {
        releaseAll();
    }

    /**
     * With the stream null afterwards, the next read always reopens a connection. mHeaders is not
     * cleared here.
     */
    private void releaseAll() {
        mStart = 0;
        mEnd = -1;
        mOffset = 0;

        if (mConnection != null) {
            try {
                mConnection.disconnect();
            } catch (ArrayIndexOutOfBoundsException e) {
                MusicLog.e(TAG, "", e);
            }
            mConnection = null;
        }

        StreamHelper.closeSafe(mStream);
        mStream = null;
    }
}
