/*
 * Static helpers that run HTTP calls synchronously and return their outcome. requestRaw performs a
 * plain GET and returns the response stream, or null on failure. The GET and POST helpers build a
 * FastJsonRequest and pass it to request(queue, request, skipLogin). That method marks the request
 * anonymous if asked, adds it to the Volley queue, waits on the returned future and turns either
 * the parsed response or the Volley error into a Result.
 */
package com.xiaomi.music.online.impl;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.VolleyErrorParser;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.FastJsonRequest;
import com.xiaomi.music.volleywrapper.toolbox.FutureRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

final class OnlineNetworkUtils {

    private static final String TAG = "OnlineNetworkUtils";

    /**
     * 执行网络流获得http返回流
     * @param urlString url
     * @return InputStream
     */
    public static InputStream requestRaw(String urlString) {
        try {
            // Each caught failure is logged and the method falls through to return null, so
            // callers must check for a null stream.
            return NetworkUtil.doHttpGet(urlString);

        } catch (ClientProtocolException e) {
            MusicLog.e(TAG, "", e);
        } catch (URISyntaxException e) {
            MusicLog.e(TAG, "", e);
        } catch (IOException e) {
            MusicLog.e(TAG, "", e);
        } catch (AssertionError e) {
            MusicLog.e(TAG, "", e);
        }
        return null;
    }

    public static <T> Result<T> request(RequestQueue requestQueue,
            String urlString, Map<String, String> extraParams, Parser<T, String> parser,
            boolean skipLogin) {

        // extraParams are merged into the query string before the GET request is built.
        String url = NetworkUtil.concatQueryMap(urlString, extraParams);
        FastJsonRequest<T> request = new FastJsonRequest<>(Request.Method.GET, url, null,
                null, false, parser, null, null);
        return request(requestQueue, request, skipLogin);
    }

    public static <T> Result<T> request(RequestQueue requestQueue,
            FastJsonRequest<T> request, boolean skipLogin) {

        // Must be marked before add, since the queue takes the request as it is then.
        if (skipLogin) {
            request.markAnonymous();
        }
        // The cast relies on this queue returning a FutureRequest from add; another return type
        // throws ClassCastException.
        FutureRequest<T> future = (FutureRequest<T>) requestQueue.add(request);
        T response = future.waitForResultSilently();
        // A null response counts as failure, so a parser that yields null for a body leads to the
        // error branch.
        if (response != null) {
            return Result.create(OnlineErrorCode.OK, response);
        } else {
            VolleyError err = future.getError();
            // Maps the Volley error recorded on the future to a music error code.
            return Result.create(VolleyErrorParser.parse(err));
        }
    }

    public static <T> Result<T> requestByPost(RequestQueue requestQueue, String url,
            List<NameValuePair> postParams, final String boundary, Parser<T, String> parser, boolean skipLogin) {
        // Parameters are serialized into the body bytes, and the boundary is passed through to the
        // request unchanged.
        byte[] bytesPostBody = NetworkUtil.toPostBody(postParams);
        FastJsonRequest<T> request = new FastJsonRequest<>(Request.Method.POST, url,
                bytesPostBody, boundary, false, parser, null, null);
        return request(requestQueue, request, skipLogin);
    }
}
