package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Numbers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the player's HTTP GET to the proxy. Header names are kept in lower case; the null key holds
 * the request line, as the null key holds the status line in HttpGetResponseHeaders. The proxied
 * RequestInfo travels encoded in the "request" query parameter of the path.
 */
final class HttpGetRequestHeaders {
    static final String TAG = "HttpGetRequestHeaders";

    private static final String PARAM_REQUEST = "request=";
    private static final String HEADER_RANGE = "range";
    private static final String RANGE_UNIT = "bytes=";
    private static final String PING_ID = "proxy_server_ping";

    /**
     * The path and query that carry info, e.g. "/?request=...".
     */
    public static String toRequestPath(RequestInfo info) {
        try {
            return "/?" + PARAM_REQUEST + URLEncoder.encode(info.encode(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static RequestInfo createPing() {
        return RequestInfo.create(PING_ID, "", null);
    }

    public static boolean isPing(RequestInfo info) {
        return PING_ID.equals(info.mId);
    }

    /**
     * Reads lines up to the blank line that ends the headers, or to the end of the stream. A line
     * without a colon after the request line is skipped.
     */
    public static void readRequestHeaders(BufferedInputStream in, Map<String, String> headers)
            throws IOException {
        String line = readLine(in);
        if (line == null) {
            return;
        }
        headers.put(null, line);
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
                headers.put(name, line.substring(colon + 1).trim());
            }
        }
    }

    /**
     * Returns null at the end of the stream; strips the CRLF (or a bare LF).
     */
    private static String readLine(BufferedInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String s = line.toString("utf-8");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Takes the "request" parameter from a "GET <path> HTTP/1.1" line; null for any other method,
     * or a path without the parameter.
     */
    public static RequestInfo getRequestInfo(Map<String, String> headers) {
        String requestLine = headers.get(null);
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2 || !"GET".equals(parts[0])) {
            MusicLog.w(TAG, "unsupported request, line=" + requestLine);
            return null;
        }
        String path = parts[1];
        int start = path.indexOf(PARAM_REQUEST);
        if (start < 0) {
            return null;
        }
        start += PARAM_REQUEST.length();
        int end = path.indexOf('&', start);
        String encoded = end < 0 ? path.substring(start) : path.substring(start, end);
        try {
            return RequestInfo.decode(URLDecoder.decode(encoded, "utf-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            MusicLog.w(TAG, "bad request path, path=" + path);
            return null;
        }
    }

    /**
     * "bytes=100-" gives [100, -1], "bytes=100-199" gives [100, 199] (end inclusive, -1 for open).
     * No Range header, a suffix range ("bytes=-500") or an unreadable one gives null.
     */
    public static RequestRange getRequestRange(Map<String, String> headers) {
        String range = headers.get(HEADER_RANGE);
        if (range == null || !range.startsWith(RANGE_UNIT)) {
            return null;
        }
        String spec = range.substring(RANGE_UNIT.length()).trim();
        int dash = spec.indexOf('-');
        if (dash <= 0) {
            return null;
        }
        long start = Numbers.toLong(spec.substring(0, dash).trim(), -1);
        String endStr = spec.substring(dash + 1).trim();
        long end = endStr.isEmpty() ? -1 : Numbers.toLong(endStr, -2);
        if (start < 0 || end == -2 || (end >= 0 && end < start)) {
            return null;
        }
        return new RequestRange(start, end);
    }

    public static final class RequestRange {
        public final long mStart;
        public final long mEnd;

        public RequestRange(long start, long end) {
            mStart = start;
            mEnd = end;
        }
    }
}
