/*
 * Performs an HTTP GET or POST for a page through the shared Volley queue and gives back the
 * response body as a string. In synchronous mode the calling thread blocks on the returned
 * FutureRequest, and the body becomes the response. In callback mode the request is only queued,
 * and RequestListener delivers success or error 10201 to the page's callback. Both paths go
 * through doRequest, which always attaches the listener, so a synchronous call that carries a
 * callback also has it invoked.
 */
package com.miui.player.hybrid.feature;

import com.android.volley.VolleyError;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.hybrid.Callback;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.hybrid.Response;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.volleywrapper.toolbox.FutureRequest;
import com.xiaomi.music.volleywrapper.toolbox.StringRequest;

@JsFeature(
        APILevel = 1,
        mode = 5
)
public final class RequestNetwork extends AbsHybridFeature {

    @Override
    protected Response invokeSync(Request request) {
        JsArgs args = JSON.parseObject(request.getRawParams(), JsArgs.class);
        // Only a method equal to POST, in any letter case, selects POST. A missing or other value
        // falls back to GET.
        int method = "POST".equalsIgnoreCase(args.method)
                ? com.android.volley.Request.Method.POST : com.android.volley.Request.Method.GET;
        // Blocks this thread until the request completes. A null result is reported as a network
        // access error.
        String result = doRequest(args.url, args.scheme, method, args.serviceId, args.body, request.getCallback())
                .waitForResultSilently();
        return result != null ? success(result) : RESPONSE_NETWORK_ACCESS_ERROR;
    }

    @Override
    protected void invokeCallback(Request request) {
        JsArgs args = JSON.parseObject(request.getRawParams(), JsArgs.class);
        int method = "POST".equalsIgnoreCase(args.method)
                ? com.android.volley.Request.Method.POST : com.android.volley.Request.Method.GET;
        // The returned future is dropped; the listener answers the page.
        doRequest(args.url, args.scheme, method, args.serviceId, args.body, request.getCallback());
    }

    private FutureRequest<String> doRequest(String url,
                                            String scheme,
                                            int method,
                                            String serviceId,
                                            String body,
                                            Callback callback) {
        // One object serves as both the success and the error listener, so each request answers
        // its callback through whichever one Volley calls.
        RequestListener listener = new RequestListener(callback);
        return (FutureRequest<String>) VolleyHelper.get().add(new StringRequest(method, url, body, listener, listener));
    }

    static final class RequestListener implements com.android.volley.Response.ErrorListener,
            com.android.volley.Response.Listener<String> {

        private final Callback mCallback;

        public RequestListener(Callback callback) {
            mCallback = callback;
        }

        @Override
        public void onResponse(String response) {
            // The callback can be null, for a synchronous request without one. Then only the
            // future carries the result.
            if (mCallback != null) {
                mCallback.callback(success(response));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mCallback != null) {
                // The page receives the error's toString text after the fixed prefix.
                mCallback.callback(response(10201,
                        "volleyerror=" + error));
            }
        }
    }

    @JsFeatureType
    static final class JsArgs {
        public String url;
        public String scheme;
        public String method;
        public String serviceId;
        public String body;
    }
}
