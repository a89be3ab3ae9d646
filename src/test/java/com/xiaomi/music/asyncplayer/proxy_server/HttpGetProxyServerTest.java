/*
 * Runs a real HttpGetProxyServer on a free local port against a temporary cache folder and reads
 * songs through it with HttpURLConnection. setUp writes the whole song into the cache under the
 * name the callback gives id1, so id1 requests are served from that file, with or without a Range
 * header. id2 is not cached: a small origin server on loopback answers it, and the proxy writes
 * what it relays into the cache. The callback records each successful transport in mCompleted,
 * which the tests poll with a timeout since the report may come after the body is read.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.StreamHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The player reads songs through the proxy on 127.0.0.1: a cached song without contacting the
 * remote url, an uncached one from a loopback origin, which fills the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpGetProxyServerTest {
    /**
     * Gives each test a fresh folder for the proxy's cache directory.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The song bytes, filled in setUp with a repeating pattern so any misplaced range shows up in
     * the array comparisons.
     */
    private final byte[] mSong = new byte[5000];
    private final BlockingQueue<RequestInfo> mCompleted = new ArrayBlockingQueue<RequestInfo>(4);
    private HttpGetProxyServer mServer;

    /**
     * getCacheName maps a request to its id plus .mp3, which is why setUp writes id1.mp3; no copy
     * path is given and track events are ignored.
     */
    private final ProxyServerCallback mCallback = new ProxyServerCallback() {
        @Override
        public String getCacheName(RequestInfo info) {
            return info.mId + ".mp3";
        }

        @Override
        public String getCopyPath(RequestInfo info) {
            return null;
        }

        @Override
        public void sendTrackEvent(MusicTrackEvent event) {
        }

        @Override
        public void onTransportCompletion(RequestInfo info, boolean succeeded, File file) {
            // Only successful transports are recorded, so a failed one leaves the poll to time out
            // and the test fails.
            if (succeeded) {
                mCompleted.add(info);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < mSong.length; i++) {
            mSong[i] = (byte) (i * 7);
        }
        File cacheDir = mFolder.newFolder("cache");
        // setupCache sizes the file to the song before the single write at offset 0.
        SharedFileCache cache = new SharedFileCache(new File(cacheDir, "id1.mp3"));
        assertTrue(cache.setupCache(mSong.length));
        cache.write(mSong, 0, mSong.length, 0);
        cache.close();

        // Binding to port 0 lets the system pick a free port; the probe is closed at once so the
        // proxy can bind that port.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        mServer = new HttpGetProxyServer(port, 2, cacheDir, 10, 0, mCallback);
    }

    @After
    public void tearDown() {
        // Releases the server after each test, since setUp builds a new one each time.
        mServer.release();
    }

    private HttpURLConnection open(RequestInfo info, String range) throws Exception {
        // wrapUrl turns the request into a URL on the proxy, so the connection goes through the
        // proxy rather than to the song's own URL.
        HttpURLConnection conn = (HttpURLConnection) new URL(mServer.wrapUrl(info)).openConnection();
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        return conn;
    }

    private static byte[] body(HttpURLConnection conn) throws Exception {
        InputStream in = conn.getInputStream();
        try {
            // Reads the body to its end; the finally closes the stream even if reading fails.
            return StreamHelper.toByteArray(in);
        } finally {
            in.close();
        }
    }

    @Test
    public void rangeRequestGetsPartialContentFromCache() throws Exception {
        // The .invalid domain cannot resolve, so this request can only succeed from the cache.
        RequestInfo info = RequestInfo.create("id1", "http://remote.invalid/song.mp3", "128");
        HttpURLConnection conn = open(info, "bytes=100-1099");
        assertEquals(206, conn.getResponseCode());
        // The inclusive range 100-1099 is 1000 bytes out of a total of 5000.
        assertEquals("bytes 100-1099/5000", conn.getHeaderField("Content-Range"));
        assertEquals(1000, conn.getContentLength());
        assertArrayEquals(Arrays.copyOfRange(mSong, 100, 1100), body(conn));

        // The request info reaches the callback with its sequence, which the player checks.
        RequestInfo reported = mCompleted.poll(5, TimeUnit.SECONDS);
        assertEquals(info, reported);
        assertEquals(info.sequence(), reported.sequence());

        // An open-ended range from 4990 runs to the last byte, 4999: the final 10 bytes.
        conn = open(info, "bytes=4990-");
        assertEquals(206, conn.getResponseCode());
        assertEquals("bytes 4990-4999/5000", conn.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(mSong, 4990, 5000), body(conn));
    }

    @Test
    public void requestWithoutRangeGetsWholeSong() throws Exception {
        // With no Range header the proxy answers 200 with all 5000 bytes.
        HttpURLConnection conn = open(RequestInfo.create("id1", "http://remote.invalid/song.mp3", null), null);
        assertEquals(200, conn.getResponseCode());
        assertEquals(5000, conn.getContentLength());
        assertArrayEquals(mSong, body(conn));
    }

    @Test
    public void streamedSongLandsInTheCache() throws Exception {
        // An origin on a free loopback port with a backlog of 5, served on its own thread,
        // supplies the song for id2, which is not in the cache.
        final ServerSocket origin = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                serveOrigin(origin);
            }
        }).start();
        try {
            RequestInfo info = RequestInfo.create("id2",
                    "http://127.0.0.1:" + origin.getLocalPort() + "/b.mp3", null);
            assertNull(mServer.getCacheFile(info));
            HttpURLConnection conn = open(info, null);
            assertEquals(200, conn.getResponseCode());
            assertArrayEquals(mSong, body(conn));
            // The test waits for the completion report before reading the cache file.
            assertEquals(info, mCompleted.poll(5, TimeUnit.SECONDS));

            File cached = mServer.getCacheFile(info);
            assertArrayEquals(mSong, Files.readAllBytes(cached.toPath()));
            // Each getCacheFile is paired with releaseCacheFile once the file is no longer read.
            mServer.releaseCacheFile(info);
        } finally {
            // Closing the socket makes accept in serveOrigin fail and ends its loop.
            origin.close();
        }
    }

    /**
     * Answers each connection with the range of mSong it asks for.
     */
    private void serveOrigin(ServerSocket origin) {
        // Runs until the test closes the socket; accept then throws, the catch absorbs it, and the
        // loop sees the socket closed.
        while (!origin.isClosed()) {
            try (Socket client = origin.accept()) {
                Map<String, String> headers = new HashMap<String, String>();
                HttpGetRequestHeaders.readRequestHeaders(
                        new BufferedInputStream(client.getInputStream()), headers);
                HttpGetRequestHeaders.RequestRange range = HttpGetRequestHeaders.getRequestRange(headers);
                // No Range header means the whole song; an open range has mEnd below 0 and runs to
                // the last byte, so bytes=4990- gives start 4990 and end 4999.
                int start = range == null ? 0 : (int) range.mStart;
                int end = range == null || range.mEnd < 0 ? mSong.length - 1 : (int) range.mEnd;
                // 206 with Content-Range for a range, 200 otherwise, Content-Length end - start +
                // 1, and Connection: close since each connection answers one request.
                String head = (range == null ? "HTTP/1.1 200 OK" : "HTTP/1.1 206 Partial Content")
                        + "\r\nAccept-Ranges: bytes\r\nContent-Length: " + (end - start + 1)
                        + (range == null ? "" : "\r\nContent-Range: bytes " + start + "-" + end + "/" + mSong.length)
                        + "\r\nConnection: close\r\n\r\n";
                OutputStream out = client.getOutputStream();
                out.write(head.getBytes("utf-8"));
                out.write(mSong, start, end - start + 1);
                out.flush();
            } catch (IOException e) {
                // closed
            }
        }
    }
}
