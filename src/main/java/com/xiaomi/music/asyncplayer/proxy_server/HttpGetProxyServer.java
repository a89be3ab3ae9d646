package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;
import com.xiaomi.music.util.Threads;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Local HTTP server on 127.0.0.1 that the player reads online songs through, so that they land in
 * the file cache. It listens from the first wrapUrl until release(); a later wrapUrl starts it
 * again. Each accepted connection is served by a SocketHandler on a pooled thread.
 */
public final class HttpGetProxyServer {
    static final String TAG = "HttpGetProxyServer";

    private static final String HOST = "127.0.0.1";
    private static final int PING_TIMEOUT = 1000;
    private static final int RELEASE_TIMEOUT = 1000;

    private final int mPort;
    private final int mBacklog;
    private final File mCacheDir;
    private final int mMaxCacheNum;
    private final long mMaxCacheSize;
    private final ProxyServerCallback mCallback;
    private final ExecutorService mExecutor = Threads.newCachedThreadPool(TAG);
    private ServerSocket mServerSocket;
    private Future<?> mAcceptTask;

    /**
     * backlog is the queue length of connections not yet accepted.
     */
    public HttpGetProxyServer(int port, int backlog, File cacheDir, int maxCacheNum,
            long maxCacheSize, ProxyServerCallback callback) {
        mPort = port;
        mBacklog = backlog;
        mCacheDir = cacheDir;
        mMaxCacheNum = maxCacheNum;
        mMaxCacheSize = maxCacheSize;
        mCallback = callback;
    }

    /**
     * The url that makes the server fetch info. Null when the server cannot listen.
     */
    public synchronized String wrapUrl(RequestInfo info) {
        if (mServerSocket != null && !ping()) {
            MusicLog.w(TAG, "server does not answer, restart");
            release();
        }
        if (mServerSocket == null && !start()) {
            return null;
        }
        return "http://" + HOST + ":" + mPort + HttpGetRequestHeaders.toRequestPath(info);
    }

    /**
     * The fully cached file of info, or null. A found file stays reserved until
     * releaseCacheFile(info).
     */
    public File getCacheFile(RequestInfo info) {
        return TransportorFactory.obtainDirectFile(info, mCallback, mCacheDir);
    }

    public void releaseCacheFile(RequestInfo info) {
        TransportorFactory.releaseDirectFile(info, mCallback);
    }

    /**
     * Stops listening. Transfers in progress go on until their client closes. Waits (up to a
     * second) for the accept loop to end, since the port may stay taken until then.
     */
    public synchronized void release() {
        if (mServerSocket != null) {
            MusicLog.i(TAG, "release, port=" + mPort);
            StreamHelper.closeSafe(mServerSocket);
            mServerSocket = null;
            try {
                mAcceptTask.get(RELEASE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                MusicLog.w(TAG, "accept loop does not end, e=" + e);
            }
        }
    }

    private boolean start() {
        final ServerSocket server;
        try {
            server = new ServerSocket();
            try {
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(InetAddress.getByName(HOST), mPort), mBacklog);
            } catch (IOException e) {
                StreamHelper.closeSafe(server);
                throw e;
            }
        } catch (IOException e) {
            MusicLog.e(TAG, "fail to listen, port=" + mPort, e);
            return false;
        }
        mServerSocket = server;
        MusicLog.i(TAG, "listen, port=" + mPort);
        mAcceptTask = mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                accept(server);
            }
        });
        return true;
    }

    /**
     * Runs until the server socket is closed.
     */
    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                mExecutor.execute(new SocketHandler(client, mCallback, mCacheDir, mMaxCacheNum,
                        mMaxCacheSize));
            } catch (IOException e) {
                if (!server.isClosed()) {
                    MusicLog.e(TAG, "fail to accept", e);
                }
            }
        }
        MusicLog.i(TAG, "stop listening, port=" + mPort);
    }

    /**
     * Sends a ping request to the own port; true when it answers 200.
     */
    private boolean ping() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(InetAddress.getByName(HOST), mPort), PING_TIMEOUT);
            socket.setSoTimeout(PING_TIMEOUT);
            OutputStream out = socket.getOutputStream();
            String request = "GET " + HttpGetRequestHeaders.toRequestPath(
                    HttpGetRequestHeaders.createPing()) + " HTTP/1.1\r\nHost: " + HOST + "\r\n\r\n";
            out.write(request.getBytes("utf-8"));
            out.flush();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[HttpGetResponseHeaders.RESPONSE_SUCCESS_TOTAL.length()];
            int n = 0;
            int r;
            while (n < buffer.length && (r = in.read(buffer, n, buffer.length - n)) != -1) {
                n += r;
            }
            return HttpGetResponseHeaders.RESPONSE_SUCCESS_TOTAL.equals(new String(buffer, 0, n, "utf-8"));
        } catch (IOException e) {
            MusicLog.w(TAG, "ping failed, port=" + mPort + ", e=" + e);
            return false;
        } finally {
            StreamHelper.closeSafe(socket);
        }
    }
}
