/*
 * Static helpers that read a response header map of the kind HttpURLConnection.getHeaderFields()
 * returns, where the null key holds the status line. They derive the status code, a parsed
 * Content-Range, and content lengths from it, or turn the map back into raw header bytes to send
 * on. getTotalContentLength combines the Accept-Ranges, Content-Range and Content-Length readings
 * into one total size. When the status line is missing, the 400 line stands in for it, so such a
 * response counts as failed.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.Numbers;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

final class HttpGetResponseHeaders {
    public static final String RESPONSE_SUCCESS_TOTAL = "HTTP/1.1 200 OK";
    public static final String RESPONSE_SUCCESS_PARTIAL = "HTTP/1.1 206 Partial Content";
    public static final String RESPONSE_ERROR = "HTTP/1.1 400 FAIL";

    public static final String RESPONSE_CONTENT_LENGTH = "Content-Length";
    public static final String RESPONSE_CONTENT_RANGE = "Content-Range";
    public static final String RESPONSE_ACCEPT_RANGE = "Accept-Ranges";

    public static final String RETURN = "\r\n";

    /**
     * The status line is written first, and the null-keyed entry is skipped in the loop so it is
     * not repeated. Only the first value of each header is kept, and a null or empty value list is
     * written as "Key: " with nothing after it. The extra CRLF at the end closes the header block.
     */
    public static byte[] flatResponseHeaders(Map<String, List<String>> headerFields)
        throws UnsupportedEncodingException {
        String statusLine = getStatusLine(headerFields);

        StringBuilder headers = new StringBuilder();
        headers.append(statusLine).append(RETURN);

        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            headers.append(entry.getKey()).append(": ");
            List<String> values = entry.getValue();
            if (values != null && !values.isEmpty()) {
                headers.append(values.get(0));
            }
            headers.append(RETURN);
        }

        headers.append(RETURN);
        return headers.toString().getBytes("utf-8");
    }

    public static boolean isSuccess(Map<String, List<String>> headerFields) {
        int status = getStatusCode(headerFields);
        // Codes 2xx and 3xx count as success. A missing or unparseable status gives 400, which
        // counts as failure.
        return status >= 200 && status < 400;
    }

    /**
     * Takes the token between the first and second space, so "HTTP/1.1 206 Partial Content" gives
     * "206" and then 206. If there is no second space, the rest of the line is used. If there is
     * no space at all, or the token will not parse, the result stays 400, which is also passed as
     * the default to Numbers.toInt.
     */
    public static int getStatusCode(Map<String, List<String>> headerFields) {
        String statusLine = getStatusLine(headerFields);
        int status = 400;
        if (statusLine != null) {
            int i = statusLine.indexOf(' ');
            if (i >= 0) {
                i++;
                int j = statusLine.indexOf(' ', i);
                String statusCodeStr = statusLine.substring(i, j == -1 ? statusLine.length() : j);
                status = Numbers.toInt(statusCodeStr, 400);
            }
        }
        return status;
    }

    private static String getStatusLine(Map<String, List<String>> headerFields) {
        List<String> statusLine = headerFields.get(null);
        if (statusLine == null || statusLine.isEmpty()) {
            return RESPONSE_ERROR;
        }
        return statusLine.get(0);
    }

    /**
     * For "bytes 100-199/1000" this gives start 100, end 199 and total 1000. Any part that is
     * missing keeps its default of 0, -1 or -1. The method returns null only when the header is
     * absent.
     */
    public static ResponseRange getContentRange(Map<String, List<String>> headerFields) {
        String firstContentRangeLine = getHeaderFirstContent(headerFields, RESPONSE_CONTENT_RANGE);
        if (firstContentRangeLine == null) {
            return null;
        }

        long totalStart = 0;
        long totalEnd = -1;
        long totalTotal = -1;
        int i = firstContentRangeLine.indexOf(' ');
        if (i >= 0) {
            ++i;
            int j = firstContentRangeLine.indexOf('-', i);
            if (j >= 0) {
                totalStart = Numbers.toLong(firstContentRangeLine.substring(i, j), 0);
                ++j;
                i = firstContentRangeLine.indexOf('/', j);
                if (i >= 0) {
                    totalEnd = Numbers.toLong(firstContentRangeLine.substring(j, i), -1);
                    ++i;
                    totalTotal = Numbers.toLong(firstContentRangeLine.substring(i), -1);
                }
            }
        }

        return new ResponseRange(totalStart, totalEnd, totalTotal);
    }

    /**
     * Only the presence of the header is checked, not its value.
     */
    public static boolean isAcceptRange(Map<String, List<String>> headerFields) {
        String firstAcceptRangeLine = getHeaderFirstContent(headerFields, RESPONSE_ACCEPT_RANGE);
        return firstAcceptRangeLine != null;
    }

    public static long getContentLength(Map<String, List<String>> headerFields) {
        String firstContentLengthLine = getHeaderFirstContent(headerFields, RESPONSE_CONTENT_LENGTH);
        return Numbers.toLong(firstContentLengthLine, -1);
    }

    /**
     * This is -1 without Accept-Ranges. With "bytes 0-99/1000" it gives 1000. If the total is not
     * positive and the start is non-zero, it gives -1, because Content-Length would then only
     * measure the tail. Otherwise the Content-Length value is used.
     */
    public static long getTotalContentLength(Map<String, List<String>> headerFields) {
        if (!isAcceptRange(headerFields)) {
            return -1;
        }

        ResponseRange range = getContentRange(headerFields);
        if (range != null && range.mTotal > 0) {
            return range.mTotal;
        } else if (range != null && range.mStart != 0) {
            return -1;
        } else {
            return getContentLength(headerFields);
        }
    }

    private static String getHeaderFirstContent(Map<String, List<String>> headerFields, String key) {
        List<String> contents = headerFields.get(key);
        if (contents == null || contents.isEmpty()) {
            return null;
        }
        return contents.get(0);
    }

    /**
     * Holds an immutable start, end and total. End and total are -1 when they are unknown.
     */
    public static final class ResponseRange {
        public final long mStart;
        public final long mEnd;
        public final long mTotal;

        public ResponseRange(long start, long end, long total) {
            mStart = start;
            mEnd = end;
            mTotal = total;
        }

        @Override
        public String toString() {
            return super.toString() + "[" + mStart + ", " + mEnd + ", " + mTotal + "]";
        }
    }
}
