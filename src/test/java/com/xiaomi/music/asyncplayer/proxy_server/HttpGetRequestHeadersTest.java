/*
 * Tests how the proxy server parses an incoming HTTP GET. The request line and headers are read
 * from a buffered stream into a map, and the request info and byte range are then taken back out
 * of that map. A request path built by toRequestPath must parse back to an info equal to the one
 * it came from, sequence included.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpGetRequestHeadersTest {

    /**
     * Feeds the text as UTF-8 bytes through the BufferedInputStream that readRequestHeaders takes,
     * and returns the map it filled.
     */
    private static Map<String, String> read(String request) throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        HttpGetRequestHeaders.readRequestHeaders(
                new BufferedInputStream(new ByteArrayInputStream(request.getBytes("utf-8"))), headers);
        return headers;
    }

    @Test
    public void requestLineAndHeadersAreParsed() throws Exception {
        // The url has a space and its own query with '&', and toRequestPath must carry both so
        // that getRequestInfo gives back an equal info.
        RequestInfo info = RequestInfo.create("3$42", "http://remote.invalid/a b.mp3?x=1&y=2", "320");
        // The header name is sent in upper case, so this also checks that the range is found
        // whatever case the client used.
        Map<String, String> headers = read("GET " + HttpGetRequestHeaders.toRequestPath(info)
                + " HTTP/1.1\r\nHost: 127.0.0.1\r\nRANGE: bytes=200-299\r\n\r\nignored");

        RequestInfo parsed = HttpGetRequestHeaders.getRequestInfo(headers);
        assertEquals(info, parsed);
        assertEquals(info.sequence(), parsed.sequence());
        HttpGetRequestHeaders.RequestRange range = HttpGetRequestHeaders.getRequestRange(headers);
        assertEquals(200, range.mStart);
        assertEquals(299, range.mEnd);

        // Only a GET on the request query counts: a POST, or a GET on another path, gives null.
        assertNull(HttpGetRequestHeaders.getRequestInfo(read("POST /?request=x HTTP/1.1\r\n\r\n")));
        assertNull(HttpGetRequestHeaders.getRequestInfo(read("GET /other HTTP/1.1\r\n\r\n")));
    }

    @Test
    public void rangeForms() throws Exception {
        // An open end ("100-") gives mEnd -1, while the suffix form "-500" and a missing header
        // both give null.
        assertEquals(-1, HttpGetRequestHeaders.getRequestRange(read("GET / HTTP/1.1\r\nRange: bytes=100-\r\n\r\n")).mEnd);
        assertNull(HttpGetRequestHeaders.getRequestRange(read("GET / HTTP/1.1\r\nRange: bytes=-500\r\n\r\n")));
        assertNull(HttpGetRequestHeaders.getRequestRange(read("GET / HTTP/1.1\r\n\r\n")));
    }
}
