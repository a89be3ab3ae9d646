/*
 * Opens HTTP connections with fixed timeouts and a device-specific User-agent, and reads a few
 * response headers. openURL refuses to connect while NetworkUtil.isNetworkAllow() is false.
 * Passing a response stream through wrap ties it to its connection: getTime then reads that
 * connection's Date header, and closing the stream disconnects it.
 */
package com.xiaomi.music.network;

import android.os.Build;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.SecurityGuardian;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpConnectionHelper {

    static final String TAG = "HttpConnectionHelper";
    /**
     * Built once at class load from the platform release, model and build id; being non-final, a
     * reassignment affects every later openURL call.
     */
    public static String USER_AGENT = "MiuiMusic/" + Build.VERSION.RELEASE
            + " (Linux; U; Android " + Build.VERSION.RELEASE + "; "
            + Build.MODEL + " Build/" + Build.ID
            + ")";
    private static final String HEAD_CONTENT_LEN = "content-length";
    private static final String HEAD_TRANSFER_ENCODING = "Transfer-Encoding";
    private static final String HEAD_USER_AGENT = "User-agent";
    private static final int HTTP_CONNECTION_TIMEOUT_MS = 8 * 1000; // 8s
    private static final int HTTP_SO_TIMEOUT_MS = 15 * 1000; // 15s

    public static HttpURLConnection openURL(String urlStr) throws IOException {
        return openURL(new URL(urlStr));
    }

    public static HttpURLConnection openURL(URL url) throws IOException {
        // Checked before openConnection, so a disallowed network fails without creating any
        // connection object.
        if (!NetworkUtil.isNetworkAllow()) {
            throw new IOException("Network is disallow!");
        }
        MusicLog.d(TAG, "open url=" + url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_SO_TIMEOUT_MS);
        connection.addRequestProperty(HEAD_USER_AGENT, USER_AGENT);
        return connection;
    }

    public static InputStream wrap(InputStream in, HttpURLConnection connection) {
        return new ConnectionInputStream(in, connection);
    }

    // return the server's Date header of the connection behind the stream, or -1.
    public static long getTime(InputStream in) {
        // Only streams made by wrap carry a connection. HttpURLConnection.getDate returns 0 when
        // the response has no Date header.
        if (in instanceof ConnectionInputStream) {
            ConnectionInputStream cis = (ConnectionInputStream)in;
            return cis.mConnection.getDate();
        } else {
            return -1;
        }
    }

    public static long getContentLength(HttpURLConnection connection) {
        return SecurityGuardian.getHeaderField(connection, HEAD_CONTENT_LEN);
    }

    public static String getTransferEncoding(HttpURLConnection connection) {
        // The empty default survives only a SecurityException; an absent header makes
        // getHeaderField return null, so callers see either value.
        String transferEncoding = "";
        try {
            transferEncoding = connection.getHeaderField(HEAD_TRANSFER_ENCODING);
        } catch (SecurityException se) {
            MusicLog.e(TAG, se.toString());
        }
        return transferEncoding;
    }

    private static class ConnectionInputStream extends FilterInputStream {

        private final HttpURLConnection mConnection;

        ConnectionInputStream(InputStream in, HttpURLConnection conn) {
            super(in);
            mConnection = conn;
        }

        @Override
        public void close() throws IOException{
            // ArrayIndexOutOfBoundsException from the underlying close is logged and swallowed,
            // while IOException still propagates; either way the finally block disconnects the
            // connection.
            try {
                super.close();
            } catch (ArrayIndexOutOfBoundsException e) {
                MusicLog.e(TAG, e.toString());
            } finally {
                mConnection.disconnect();
            }
        }
    }
}
