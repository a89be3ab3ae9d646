// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils, not fetched): a plain HTTP request
// over HttpURLConnection, its answer handed to a callback on the calling thread.
package com.xiaomi.utils;

import com.xiaomi.miglobaladsdk.RequestError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HttpUtils {
    private static final int TIMEOUT_MS = 10000;

    public interface Callback {
        /**
         * @param errcode  the HTTP status (2xx)
         * @param headers  the first value of each response header
         * @param encoding the charset of the content type, UTF-8 when none is named
         * @param msg      the content length, -1 when not known
         */
        void onSuccess(int errcode, HashMap<String, String> headers, InputStream in, String encoding, int msg);

        /** @param errorType the HTTP status of a non-2xx answer, or 0 when none came */
        void onFailure(int errorType, RequestError error);
    }

    /**
     * A GET, or a POST of {@code body} when there is one; {@code headers} may be null. The
     * response stream is closed once onSuccess returns.
     */
    public static void request(String url, Map<String, String> headers, byte[] body, Callback callback) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                callback.onFailure(code, new RequestError(code, conn.getResponseMessage()));
                return;
            }
            HashMap<String, String> responseHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                if (h.getKey() != null && !h.getValue().isEmpty()) {
                    responseHeaders.put(h.getKey(), h.getValue().get(0));
                }
            }
            try (InputStream in = conn.getInputStream()) {
                callback.onSuccess(code, responseHeaders, in, charset(conn.getContentType()), conn.getContentLength());
            }
        } catch (IOException e) {
            callback.onFailure(0, new RequestError(0, e.toString()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The whole stream as text; null when it can't be read. */
    public static String readString(InputStream in, String encoding) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(encoding);
        } catch (IOException e) {
            return null;
        }
    }

    private static String charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    return part.substring(8).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }
}
