/*
 * Serves one accepted client socket. It reads the HTTP GET request headers and turns them into a
 * RequestInfo, then asks TransportorFactory for a matching Transportor, which writes the response
 * headers and then the body to the socket. The transportor is then closed, marked finished and
 * handed back to the factory, and the streams and socket are closed. handle, init and getRequest
 * all lock this object, and handle holds that lock for the whole transfer, so a concurrent
 * getRequest call waits until the response is done.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * 负责读取客户端的请求并且协调 {@link Transportor} 将数据传输到客户端.
 *
 */
final class SocketHandler implements Runnable {
    static final String TAG = "SocketHandler";

    private final Socket mClient;
    private final File mCacheDir;
    private final int mMaxCacheNum;
    private final long mMaxCacheSize;
    private final ProxyServerCallback mCallback;
    /**
     * Filled by init with the parsed request headers; the same map is passed to the factory, which
     * reads the Range header from it.
     */
    private final Map<String, String> mHeaders = new HashMap<String, String>();
    private RequestInfo mRequestInfo;
    private InputStream mInputStream;

    public SocketHandler(Socket client, ProxyServerCallback callback, File cacheDir, int maxCacheNum, long maxCacheSize) {
        mClient = client;
        mCallback = callback;
        mCacheDir = cacheDir;
        mMaxCacheNum = maxCacheNum;
        mMaxCacheSize = maxCacheSize;
    }

    /**
     * Runs at most once: the non-null input stream marks a completed start, and later calls return
     * without reading the socket again.
     */
    private synchronized void init() throws IOException {
        if (mInputStream != null) {
            return; // 已经初始化
        }

        Map<String, String> headers = mHeaders;
        mInputStream = mClient.getInputStream();
        // The buffered wrapper is used only for header parsing; mInputStream keeps the raw socket
        // stream so handle can close it afterwards.
        HttpGetRequestHeaders.readRequestHeaders(new BufferedInputStream(mInputStream), headers);

        mRequestInfo = HttpGetRequestHeaders.getRequestInfo(headers);
    }

    public synchronized RequestInfo getRequest() {
        return mRequestInfo;
    }

    @Override
    public void run() {
        try {
            // An IOException is only logged, and the finally block closes the socket whether
            // handling succeeded or not.
            handle(mClient);
        } catch (IOException e) {
            MusicLog.e(TAG, "fail to handle client socket", e);
        } finally {
            try {
                mClient.close();
            } catch (IOException e) {
                MusicLog.e(TAG, "fail to close client socket", e);
            }
            MusicLog.i(TAG, "handle finish, socket=" + mClient);
        }
    }

    private synchronized void handle(Socket client) throws IOException {
        Transportor transportor = null;
        OutputStream outputStream = null;

        try {
            init();

            transportor = TransportorFactory.obtain(
                    mRequestInfo, mHeaders, mCallback, mCacheDir, mMaxCacheNum, mMaxCacheSize);
            outputStream = client.getOutputStream();
            transportor.writeHeaders(outputStream);
            transportor.writeBody(outputStream);
        } finally {
            // The transportor stays null if init or obtain threw, so nothing is recycled then;
            // otherwise recycle releases the shared cache reference that obtain took.
            if (transportor != null) {
                transportor.close();
                transportor.finish();
                TransportorFactory.recycle(transportor, mCallback);
            }
            StreamHelper.closeSafe(outputStream);
            StreamHelper.closeSafe(mInputStream);
        }
    }

}
