/*
 * Builds a volley RequestQueue with a LazyLoadDiskCache as its disk cache and a BasicNetwork,
 * wrapped for result tracking, as its network. HandlerStack sits under BasicNetwork and picks a
 * source for each request. It parses the scheme from the request url and offers the request to the
 * RequestHandler when that handler lists the scheme. It turns a non-null Apache response into
 * volley's HttpResponse. In every other case it falls back to a HurlStack built with the same
 * rewriter.
 */
package com.xiaomi.music.volleywrapper;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TrackNetworkResultUtils;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.xiaomi.music.volleywrapper.toolbox.FutureRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

public final class RequestQueues {

    /**
     * A queue (not started) with a disk cache of cacheSize bytes in cacheDir. A url whose scheme
     * the handler claims goes to the handler; the rest goes over HTTP, with urls passed through
     * rewriter. Each request's result goes to TrackNetworkResultUtils' listener.
     */
    public static RequestQueue newRequstQueue(Context context, File cacheDir, int cacheSize,
            RequestHandler handler, HurlStack.UrlRewriter rewriter) {
        // The cache gets the same KEY_WRAPPER that FutureRequest.getCacheKey uses to build keys,
        // so requests and the disk cache agree on the anonymous prefix.
        LazyLoadDiskCache cache = new LazyLoadDiskCache(cacheDir, cacheSize, FutureRequest.KEY_WRAPPER);
        return new RequestQueue(cache, new TrackNetworkResultUtils.TrackedNetwork(
                new BasicNetwork(new HandlerStack(handler, rewriter))));
    }

    private static final class HandlerStack extends BaseHttpStack {
        private final RequestHandler mHandler;
        private final HurlStack.UrlRewriter mRewriter;
        private final HurlStack mHttpStack;

        HandlerStack(RequestHandler handler, HurlStack.UrlRewriter rewriter) {
            mHandler = handler;
            mRewriter = rewriter;
            // The HTTP fallback is built with the rewriter that is also handed to the handler.
            mHttpStack = new HurlStack(rewriter);
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            String scheme = Uri.parse(request.getUrl()).getScheme();
            // With a null handler, every request goes over HTTP.
            if (mHandler != null && mHandler.getSchemes().contains(scheme)) {
                org.apache.http.HttpResponse response =
                        mHandler.performRequest(request, mRewriter, additionalHeaders);
                // A null response means the handler declined, so control falls through to the HTTP
                // stack.
                if (response != null) {
                    return convert(response);
                }
            }
            return mHttpStack.executeRequest(request, additionalHeaders);
        }

        /**
         * Copies each header's name and value, in order, along with the status code. The entity's
         * content stream is handed over unread, so the body is read later by BasicNetwork.
         */
        private static HttpResponse convert(org.apache.http.HttpResponse response)
                throws IOException {
            List<Header> headers = new ArrayList<Header>();
            for (org.apache.http.Header header : response.getAllHeaders()) {
                headers.add(new Header(header.getName(), header.getValue()));
            }
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // A response without an entity becomes a volley response with no body.
            if (entity == null) {
                return new HttpResponse(status, headers);
            }
            return new HttpResponse(status, headers, (int) entity.getContentLength(),
                    entity.getContent());
        }
    }
}
