/*
 * Gives the app's network layer its shared helpers: it reports connectivity (Wi-Fi versus 2G/3G/4G
 * mobile, metered, local IPv4), builds URLs and form bodies, and runs blocking HTTP GET and POST
 * requests over connections opened by HttpConnectionHelper. Each request method first checks that
 * the URL is http or https, then opens a connection and sets timeouts and headers before the
 * response code is read. A non-2xx code becomes an exception, a null, false, zero or a Result with
 * no body, depending on the method. On success the response stream is wrapped together with its
 * connection and handed to the caller; otherwise a finally block disconnects. ConnectionWriter
 * objects from the from* factories serialise a POST body into the connection's output stream.
 */
package com.xiaomi.music.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.RegionUtil;
import com.xiaomi.music.util.SecurityGuardian;
import com.xiaomi.music.util.StreamHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.NameValuePair;
import org.apache.http.conn.util.InetAddressUtils;

public class NetworkUtil {
    static final String TAG = "NetworkUtil";
    private static Object sNetWorkPermissionLock = new Object();

    public static int getActiveNetworkType(Context context) {
        return SecurityGuardian.getActiveNetworkType(context);
    }

    public static String getActiveNetworkTypeName(Context context) {
        return SecurityGuardian.getActiveNetworkTypeName(context);
    }

    /**
     * Classifies the active network as Wi-Fi when its type is TYPE_WIFI, and otherwise by mobile
     * generation from its subtype. A missing or disconnected network, any exception and an
     * unmapped subtype all yield NONE, so the result is never null.
     */
    public static NetState getNetState(Context context) {
        // Get the connectivity manager
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // isConnectedOrConnecting counts a network that is still being set up as usable.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return NetState.WIFI;
                } else {
                    return getNetworkClass(activeNetwork.getSubtype());
                }
            } else {
                return NetState.NONE;
            }
        } catch (Exception e) {
            return NetState.NONE;
        }
    }

    /**
     * Maps a TelephonyManager subtype to a generation bucket; any subtype not named in a case
     * label falls through to NONE even though getNetState has found a connected network. For
     * example NETWORK_TYPE_HSPAP gives MN3G and NETWORK_TYPE_EDGE gives MN2G.
     */
    private static NetState getNetworkClass(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetState.MN4G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NetState.MN3G;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetState.MN2G;
        }
        return NetState.NONE;
    }

    /**
     * Walks each interface and its addresses in enumeration order and returns the first
     * non-loopback address whose text is an IPv4 literal, so IPv6 addresses are skipped. Returns
     * null when none is found or when enumeration throws; the exception is logged, not rethrown.
     */
    public static String getLocalIpAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (isIPv4)
                            return sAddr;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getLocalIpAddress ex.", e);
        }
        return null;
    }

    /**
     * Active means getActiveNetworkType returned zero or more; a negative value is read as no
     * active network.
     */
    public static boolean isActive(Context context) {
        return getActiveNetworkType(context) >= 0;
    }

    public static boolean isActiveNetworkMetered(Context context) {
        return SecurityGuardian.isActiveNetworkMetered(context);
    }

    /**
     * True only for the three mobile buckets; Wi-Fi, NONE and a mobile link with an unmapped
     * subtype (which getNetState reports as NONE) all give false.
     */
    public static boolean isDataNetwork(Context context) {
        NetState state = getNetState(context);
        switch (state) {
            case MN2G:
            case MN3G:
            case MN4G:
                return true;
            default:
                return false;
        }
    }

    /**
     * Form-encodes with UTF-8 through URLEncoder, so a space becomes '+' and reserved characters
     * become %XX: "a b&c" gives "a+b%26c". Null input and the UnsupportedEncodingException case
     * give an empty string rather than null.
     */
    public static String encode(String inputString) {
        try {
            return inputString == null ? "" : URLEncoder.encode(inputString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Reverses encode: "a+b%26c" gives "a b&c". Null gives an empty string; a malformed escape
     * such as "%G1" makes URLDecoder throw IllegalArgumentException, which is not caught here.
     */
    public static String decode(String inputString) {
        try {
            return inputString == null ? "" : URLDecoder.decode(inputString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Appends the connector after every item, then deletes the last connector's length from the
     * end. Null items add nothing but keep their separator: "," with [a, null, b] gives "a,,b". A
     * null or empty collection gives "". The connector must not be null, since its length is read.
     */
    public static String concat(String connector, Collection<String> collection) {
        StringBuilder builder = new StringBuilder();
        if (collection != null && !collection.isEmpty()) {
            for (String item : collection) {
                if (item != null) {
                    builder.append(item);
                }

                builder.append(connector);
            }

            int lenBuilder = builder.length();
            builder.delete(lenBuilder - connector.length(), lenBuilder);
        }

        return builder.toString();
    }

    /**
     * Same join over varargs, using each object's toString: "-" with 1 and 2 gives "1-2".
     */
    public static String concat(String connector, Object... objects) {
        StringBuilder builder = new StringBuilder();
        if (objects != null && objects.length > 0) {
            for (Object item : objects) {
                if (item != null) {
                    builder.append(item);
                }

                builder.append(connector);
            }

            int lenBuilder = builder.length();
            builder.delete(lenBuilder - connector.length(), lenBuilder);
        }

        return builder.toString();
    }

    public static String concatQueryMap(String baseUrl, Map<String, String> queryMap) {
        if (queryMap != null && !queryMap.isEmpty()) {
            Uri uri = Uri.parse(baseUrl);
            Uri.Builder builder = uri.buildUpon();

            for (Map.Entry<String, String> entry : queryMap.entrySet()) {
                builder.appendQueryParameter(String.valueOf(entry.getKey()), entry.getValue());
            }

            return builder.build().toString();
        } else {
            return baseUrl;
        }
    }

    /**
     * Returns baseUrl as is when no segments are given; otherwise defers to the collection form.
     */
    public static String concatPath(String baseUrl, String... paths) {
        if (paths == null || paths.length == 0) return baseUrl;
        return concatPath(baseUrl, Arrays.asList(paths));
    }

    public static String concatPath(String baseUrl, Collection<String> paths) {
        if (paths != null && !paths.isEmpty()) {
            Uri uri = Uri.parse(baseUrl);
            Uri.Builder builder = uri.buildUpon();

            for (Object path : paths) {
                builder.appendPath(String.valueOf(path));
            }

            return builder.build().toString();
        } else {
            return baseUrl;
        }
    }

    /**
     * Takes alternating names and values: "k1", "v1", "k2", "v2" appends k1=v1&k2=v2. The count
     * must be even, because the loop reads index i + 1 for each even i, and an odd count runs past
     * the end with ArrayIndexOutOfBoundsException. Null names or values become the text "null".
     */
    public static String concatQuery(String baseUrl, String... nameValuePairsList) {
        if (nameValuePairsList != null && nameValuePairsList.length != 0) {
            Uri uri = Uri.parse(baseUrl);
            Uri.Builder builder = uri.buildUpon();

            for (int i = 0; i < nameValuePairsList.length; i += 2) {
                builder.appendQueryParameter(String.valueOf(nameValuePairsList[i]), String.valueOf(nameValuePairsList[i + 1]));
            }

            return builder.build().toString();
        } else {
            return baseUrl;
        }
    }

    public static InputStream doHttpGet(String url) throws URISyntaxException, IOException {
        return doHttpGet(url, null);
    }

    /**
     * Wraps a single optional header in a list. Passing -1 for both timeouts keeps the
     * connection's defaults, since the full overload only applies values above zero.
     */
    public static InputStream doHttpGet(String url, NameValuePair headerItem) throws URISyntaxException, IOException {
        if (headerItem == null) {
            return doHttpGet(url, -1, -1, null, null, null);
        }
        List<NameValuePair> headerItems = new ArrayList<NameValuePair>();
        headerItems.add(headerItem);
        return doHttpGet(url, -1, -1, null, null, headerItems);
    }

    /**
     * Adds no extra headers; the carriers are optional one-element out-parameters filled by the
     * full overload.
     */
    public static InputStream doHttpGet(String url, int connTimeout, int readTimeout, long[] contentLenCarrier, boolean[] transEncodingCarrier) throws URISyntaxException, IOException {
        return doHttpGet(url, connTimeout, readTimeout, contentLenCarrier, transEncodingCarrier, null);
    }

    /**
     * Reads the whole body as a string and closes the stream even if reading throws. Returns null
     * only when doHttpGet returns null; a non-2xx status propagates as BadStatusCodeException.
     */
    public static String doHttpGetForString(String url) throws URISyntaxException, IOException {
        InputStream input = doHttpGet(url);
        if (input != null) {
            try {
                return StreamHelper.toString(input);
            } finally {
                StreamHelper.closeSafe(input);
            }
        }
        return null;
    }

    /**
     * Runs a GET and returns the body stream, which the caller then owns and must close. Timeouts
     * and headers are set first because reading the response code sends the request, after which
     * request properties cannot change. Non-http(s) URLs return null without opening anything, and
     * a status outside 200..299 throws BadStatusCodeException. Non-null carriers get the content
     * length and whether Transfer-Encoding is chunked in element 0, so each needs length one or
     * more.
     */
    public static InputStream doHttpGet(String url, int connTimeout, int readTimeout, long[] contentLenCarrier, boolean[] transEncodingCarrier, List<NameValuePair> headerItems) throws URISyntaxException, IOException {
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            return null;
        } else {
            HttpURLConnection conn = HttpConnectionHelper.openURL(url);
            InputStream retInput = null;

            try {
                if (connTimeout > 0) {
                	conn.setConnectTimeout(connTimeout);
                }

                if (readTimeout > 0) {
                	conn.setReadTimeout(readTimeout);
                }

                conn.addRequestProperty("Accept-Encoding", "gzip");
                if (headerItems != null) {
                    for (NameValuePair item : headerItems) {
                    	conn.addRequestProperty(item.getName(), item.getValue());
					}
                }
                final int respCode = SecurityGuardian.getResponseCode(conn);
                MusicLog.d(TAG, "Http GET Response Code: " + respCode + ", URL=" + url);
                // For example 204 passes, while 304 and 404 throw; the finally block then
                // disconnects because retInput is still null.
                if (respCode < 200 || respCode >= 300) {
                    throw new BadStatusCodeException(respCode);
                }

                if (contentLenCarrier != null) {
                	contentLenCarrier[0] = HttpConnectionHelper.getContentLength(conn);
                }

                if (transEncodingCarrier != null) {
                	transEncodingCarrier[0] = TextUtils.equals(HttpConnectionHelper.getTransferEncoding(conn), "chunked");
                }
                // A null stream leaves retInput null, so the method returns null and the finally
                // block disconnects.
                final InputStream input = SecurityGuardian.getInputStream(conn);
                if (input != null) {
                    InputStream input2 = input;
                    // Decompresses only when the server answers with Content-Encoding gzip, which
                    // the Accept-Encoding header above invites; other encodings are passed through
                    // as received.
                    if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                        try {
                            // If the gzip header cannot be read, the request fails with the
                            // IOException.
                            input2 = new GZIPInputStream (input);
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }
                    }
                    // Once retInput is set the finally block leaves the connection open;
                    // HttpConnectionHelper.wrap receives both the stream and the connection.
                    retInput = HttpConnectionHelper.wrap(input2, conn);
                }
            } finally {
                // Disconnects on each path that produced no stream, including thrown exceptions,
                // so a failed request does not keep its connection.
                if (retInput == null) {
                    conn.disconnect();
                }
            }

            return retInput;
        }
    }

    /**
     * Builds a WebResourceResponse for a WebView from a GET that accepts gzip, with no timeouts or
     * extra headers; like doHttpGet, a non-2xx status throws. Returns null for non-http(s) URLs or
     * when the connection yields no stream; once built, the response holds the open stream.
     */
    public static WebResourceResponse doHttpGetForWebResource(String url) throws URISyntaxException, IOException {
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            return null;
        }

        HttpURLConnection conn = HttpConnectionHelper.openURL(url);
        InputStream responseInput = null;
        WebResourceResponse response = null;
        try {
            conn.addRequestProperty("Accept-Encoding", "gzip");
            final int respCode = SecurityGuardian.getResponseCode(conn);
            MusicLog.d(TAG, "Http GET Response Code: " + respCode + ", URL=" + url);
            if (respCode < 200 || respCode >= 300) {
                throw new BadStatusCodeException(respCode);
            }
            final InputStream input = SecurityGuardian.getInputStream(conn);
            if (input != null) {
                InputStream input2 = input;
                if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                    try {
                        input2 = new GZIPInputStream (input);
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
                responseInput = HttpConnectionHelper.wrap(input2, conn);
                String contentType = conn.getContentType();

                String mimeType = null;
                String charset = null;

                // Splits Content-Type on ';' into a mime type and an optional charset parameter:
                // "text/html; charset=utf-8" gives mime "text/html" and charset "utf-8". With no
                // parameter, or with three or more parts, charset stays null; a null Content-Type
                // leaves both null.
                if (contentType != null) {
                    String[] arr = contentType.trim().split(";");
                    mimeType = arr[0];
                    if (arr.length == 2) {
                        arr = arr[1].trim().split("=");
                        if (arr.length >= 2) {
                            charset = arr[1];
                        }
                    }
                }

                MusicLog.d(TAG, "mimeType=" + mimeType + ", charset=" + charset);
                if (responseInput != null) {
                    response = new WebResourceResponse(mimeType, charset, responseInput);
                    // setResponseHeaders is looked up by reflection and only from API 21. The four
                    // reflective failures caught below are logged, and the response is still
                    // returned, just without headers.
                    if (Build.VERSION.SDK_INT >= 21) {
                        try {
                            Class<?> cls = response.getClass();
                            Method method = cls.getMethod("setResponseHeaders", java.util.Map.class);
                            method.invoke(response, getResponseHeaders(conn));
                        } catch (NoSuchMethodException e) {
                            MusicLog.e(TAG, "", e);
                        } catch (IllegalArgumentException e) {
                            MusicLog.e(TAG, "", e);
                        } catch (IllegalAccessException e) {
                            MusicLog.e(TAG, "", e);
                        } catch (InvocationTargetException e) {
                            MusicLog.e(TAG, "", e);
                        }
                    }
                }
            }

        } finally {
            // Same ownership rule as doHttpGet: the connection stays open only once a wrapped
            // stream exists.
            if (responseInput == null) {
                conn.disconnect();
            }
        }

        return response;
    }

    /**
     * Copies headers by index until getHeaderField returns null, keeping server order in a
     * LinkedHashMap. Index 0 may be the status line with a null key, which LinkedHashMap accepts.
     * A repeated header name keeps only its last value, since each put replaces the one before. A
     * null connection gives an empty map.
     */
    public static Map<String, String> getResponseHeaders(HttpURLConnection conn) {
        Map<String, String> responseHeaders = new LinkedHashMap<String, String>();

        if (conn != null) {
            for (int i = 0; ; ++i) {
                String headerValue = conn.getHeaderField(i);
                if (headerValue == null) {
                    break;
                }
                responseHeaders.put(conn.getHeaderFieldKey(i), headerValue);
            }
        }

        return responseHeaders;
    }

    public static long getTime(InputStream input) {
        return HttpConnectionHelper.getTime(input);
    }

    /**
     * Posts the pairs as a form body and returns the response text for 2xx, otherwise null. Null
     * also comes back for a non-http(s) URL and when reading hits ArrayIndexOutOfBoundsException;
     * once a 2xx Result exists its content stream is closed in any case. A null list sends no
     * body, because fromNameValuePairs then returns a null writer.
     */
    public static String doHttpPost(String url, List<NameValuePair> nameValuePairs) throws IOException {
        Result result = doHttpPost(url, NetworkUtil.fromNameValuePairs(nameValuePairs));
        if (result == null) {
            return null;
        }
        if (result.mStatus < 200 || result.mStatus >= 300) {
            return null;
        }
        try {
            return StreamHelper.toString(result.mContent);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } finally {
            StreamHelper.closeSafe(result.mContent);
        }
        return null;
    }

    /**
     * Writes the string's UTF-8 bytes as the whole body, then closes the output stream itself. A
     * null string gives a null writer, which the POST methods treat as no body.
     */
    public static ConnectionWriter fromString(final String str) {
        if (str == null) {
        	return null;
        }

        return new ConnectionWriter() {
            public void write(OutputStream output) throws IOException {
            	try {
	                output.write(str.getBytes("UTF-8"));
            	} finally {
            		StreamHelper.closeSafe(output);
            	}
            }
        };
    }

    /**
     * Writes entries as key=value joined by '&' in map iteration order: {a=1, b=null} gives
     * "a=1&b=". Keys and values go out as given, without URL-encoding, so callers must encode them
     * first, for example with encode. The finally block closes the writer and then the raw output.
     */
    public static ConnectionWriter fromMap(final Map<String, String> data) {
        if (data == null) {
        	return null;
        }

        return new ConnectionWriter() {
            public void write(OutputStream output) throws IOException {
                // The OutputStreamWriter over a BufferedOutputStream turns characters into UTF-8
                // bytes; each flush pushes both buffers through to output.
                OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(output), "UTF-8");
                // notFirst puts '&' before every entry except the first.
                boolean notFirst = false;
                try {
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        if (notFirst) {
                            writer.write("&");
                        } else {
                            notFirst = true;
                        }

                        writer.write(entry.getKey());
                        writer.write("=");
                        String value = entry.getValue();
                        if (value != null) {
                            writer.write(value);
                        }
                        writer.flush();
                    }
                } finally {
                	// A failure while closing the writer is only logged, so the raw output below
                	// is still closed.
                	try {
            			StreamHelper.closeSafe(writer);
                	} catch (Throwable t) {
                		MusicLog.e(TAG, "write error", t);
                	}
                    StreamHelper.closeSafe(output);
                }
            }
        };
    }

    /**
     * Same encoding rules as fromMap, but over a list, so list order and repeated names are kept:
     * [a=1, a=2] gives "a=1&a=2".
     */
    public static ConnectionWriter fromNameValuePairs(final List<NameValuePair> data) {
        if (data == null) {
            return null;
        }

        return new ConnectionWriter() {
            public void write(OutputStream output) throws IOException {
                OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(output), "UTF-8");
                boolean notFirst = false;
                try {
                    for (NameValuePair entry : data) {
                        if (notFirst) {
                            writer.write("&");
                        } else {
                            notFirst = true;
                        }

                        writer.write(entry.getName());
                        writer.write("=");
                        String value = entry.getValue();
                        if (value != null) {
                            writer.write(value);
                        }
                        writer.flush();
                    }
                } finally {
                    try {
                        StreamHelper.closeSafe(writer);
                    } catch (Throwable t) {
                        MusicLog.e(TAG, "write error", t);
                    }
                    StreamHelper.closeSafe(output);
                }
            }
        };
    }

    /**
     * Produces a request body into the given stream. The factories in this class close the stream
     * themselves, and doHttpPost also closes it after write returns or throws.
     */
    public interface ConnectionWriter {
        public void write(OutputStream output) throws IOException;
    }

    /**
     * Outcome of a POST. For 2xx, mContent is the caller-owned body stream and mHeaders holds the
     * response headers; otherwise both are null and mContentLength is 0. On success mContentLength
     * comes from getContentLength, which is -1 when the length is unknown.
     */
    public static final class Result {

        public final int mStatus;

        public final InputStream mContent;

        public final Map<String, List<String>> mHeaders;

        public final int mContentLength;

        /**
         * Argument order differs from field order: status, headers, body, content length.
         */
        public Result(int si, Map<String, List<String>> map, InputStream input, int cl) {
            mStatus = si;
            mContent = input;
            mHeaders = map;
            mContentLength = cl;
        }
    }

    /**
     * Same as the two-argument doHttpPost, except that the given headers are set first. Headers
     * must go on before the output stream is opened, since request properties cannot change once
     * the connection is connected.
     */
    public static Result doHttpPost(String url, ConnectionWriter writer, Map<String,String> headers) throws IOException {
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            return null;
        }

        HttpURLConnection conn = HttpConnectionHelper.openURL(url);

        if (null != headers && headers.size() > 0) {
            addHeader(conn, headers);
        }

        InputStream input = null;
        try {
            if (writer != null) {
                // setDoOutput must come before getOutputStream or no body stream can be opened; in
                // HttpURLConnection it also turns a default GET into POST.
                conn.setDoOutput(true);

                OutputStream output = conn.getOutputStream();
                try {
                    writer.write(output);
                } finally {
                    StreamHelper.closeSafe(output);
                }
            }

            final int respCode = SecurityGuardian.getResponseCode(conn);
            MusicLog.d(TAG, "Http POST Response Code: " + respCode + ", URL=" + url);
            // Only a 2xx status keeps the connection and body; other codes return a bare Result
            // and the finally block disconnects, so callers must check mStatus before reading
            // mContent.
            if (respCode >= 200 && respCode < 300) {
                input = HttpConnectionHelper.wrap(SecurityGuardian.getInputStream(conn), conn);
                return new Result(respCode, conn.getHeaderFields(), input, conn.getContentLength());
            } else {
                return new Result(respCode, null, null, 0);
            }
        } finally {
            if (input == null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Uses setRequestProperty, which replaces any value already set for the same name rather than
     * adding a second one.
     */
    private static void addHeader(HttpURLConnection conn, Map<String,String> headers) {
        Iterator<String> keys = headers.keySet().iterator();

        while (keys.hasNext()) {
            String key = keys.next();
            conn.setRequestProperty(key, headers.get(key));
        }
    }

    /**
     * POSTs the body that writer produces, or no body when writer is null. Returns null for
     * non-http(s) URLs; otherwise each response code, 2xx or not, yields a Result.
     */
    public static Result doHttpPost(String url, ConnectionWriter writer) throws IOException {
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            return null;
        }

        HttpURLConnection conn = HttpConnectionHelper.openURL(url);

        InputStream input = null;
        try {
            if (writer != null) {
                conn.setDoOutput(true);

                OutputStream output = conn.getOutputStream();
                try {
                    writer.write(output);
                } finally {
                    StreamHelper.closeSafe(output);
                }
            }

            final int respCode = SecurityGuardian.getResponseCode(conn);
            MusicLog.d(TAG, "Http POST Response Code: " + respCode + ", URL=" + url);
            if (respCode >= 200 && respCode < 300) {
                input = HttpConnectionHelper.wrap(SecurityGuardian.getInputStream(conn), conn);
                return new Result(respCode, conn.getHeaderFields(), input, conn.getContentLength());
            } else {
                return new Result(respCode, null, null, 0);
            }
        } finally {
            if (input == null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Thrown by the GET helpers for a status outside 200..299. As an IOException subtype it is
     * caught by plain IOException handlers, and getStatusCode exposes the code, such as 404.
     */
    public static final class BadStatusCodeException extends IOException {
        private static final long serialVersionUID = 1L;
        private final int mStatusCode;

        public BadStatusCodeException(int code) {
            mStatusCode = code;
        }

        public int getStatusCode() {
            return mStatusCode;
        }
    }

    /**
     * Sends a GET only for its status: true for 200..299, false for non-http(s) URLs or other
     * codes. Unlike doHttpGet it adds no Accept-Encoding header, never reads the body and always
     * disconnects in finally. Timeouts apply only when above zero.
     */
    public static boolean doHttpGetRequestNothing(String url, int connTimeout, int readTimeout, List<NameValuePair> headerItems) throws URISyntaxException, IOException {
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            return false;
        } else {
            HttpURLConnection conn = HttpConnectionHelper.openURL(url);
            try {
                if (connTimeout > 0) {
                    conn.setConnectTimeout(connTimeout);
                }

                if (readTimeout > 0) {
                    conn.setReadTimeout(readTimeout);
                }

                if (headerItems != null) {
                    for (NameValuePair item : headerItems) {
                        conn.addRequestProperty(item.getName(), item.getValue());
                    }
                }
                final int respCode = SecurityGuardian.getResponseCode(conn);
                MusicLog.d(TAG, "Http GET Response Code: " + respCode + ", URL=" + url);
                return respCode >= 200 && respCode < 300;

            } finally {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns the connection as opened by HttpConnectionHelper.openURL; the caller configures it
     * and disconnects it.
     */
    public static HttpURLConnection openConnection(URL url) throws MalformedURLException, IOException {
        return HttpConnectionHelper.openURL(url);
    }

    /**
     * Result of getNetState: WIFI for a Wi-Fi transport, MN2G, MN3G and MN4G for the mobile
     * subtypes grouped in getNetworkClass, and NONE for no network, errors and unmapped subtypes.
     */
    public enum NetState {
        WIFI,
        MN2G,
        MN3G,
        MN4G,
        NONE
    }

    static final String NAME_PREF = "preference_multi_process_network";
    public static final String PREF_NETWORK_ALLOW = "network_allow";

    /**
     * Depends only on region, not connectivity: false exactly when RegionUtil reports the EU
     * region, and true elsewhere even with no network.
     */
    public static boolean isNetworkAllow() {
        return !RegionUtil.isInEURegion();
    }

    /**
     * Returns the server's Date header in milliseconds since the epoch, read from a GET. The
     * result is 0 when the URL is not http(s), the status is outside 200..299, the response has no
     * Date header, or an IOException occurs (which is logged). Once opened, the connection is
     * disconnected in finally.
     */
    public static long doGetHostTime(String url) {
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            return 0;
        }
        HttpURLConnection conn = null;
        long time = 0;
        try {
            conn = HttpConnectionHelper.openURL(url);
            final int respCode = SecurityGuardian.getResponseCode(conn);
            MusicLog.d(TAG, "Http GET Response Code: " + respCode + ", URL=" + url);
            if (respCode >= 200 && respCode < 300) {
                time = conn.getDate();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return time;
    }

    /**
     * Renders in memory the same form body that fromNameValuePairs would send: [a=1, b=2] gives
     * the UTF-8 bytes of "a=1&b=2". Returns null if writing throws IOException. The list must not
     * be null, because a null list yields a null writer that is then called.
     */
    public static byte[] toPostBody(List<NameValuePair> nameValuePairs) {
        ConnectionWriter connectionWriter = NetworkUtil.fromNameValuePairs(nameValuePairs);
        StreamHelper.DirectlyOutputStream memoryOutputStream =
                new StreamHelper.DirectlyOutputStream();
        byte[] postBody = null;
        try {
            connectionWriter.write(memoryOutputStream);
            postBody = memoryOutputStream.toByteArray();
        } catch (IOException e) {
        }
        return postBody;
    }

    private static final String ENCODING_VALUES = "gzip,deflate,sdch";
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * Exposes the User-Agent string kept in HttpConnectionHelper.USER_AGENT.
     */
    public static String getUserAgent() {
        return HttpConnectionHelper.USER_AGENT;
    }
}
