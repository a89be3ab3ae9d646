package com.miui.player.hybrid.feature;

import android.app.Activity;

import com.xiaomi.music.hybrid.Callback;
import com.xiaomi.music.hybrid.HybridFeature;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.hybrid.Response;

/**
 * Base of the features a page's script calls. A call without a callback is answered by
 * invokeSync, one with a callback goes to invokeCallback, which answers through it. Codes: 0
 * success, 10002 bad params, 10201 network error, 10301 target not found.
 */
public abstract class AbsHybridFeature implements HybridFeature {
    public static final Response RESPONSE_SUCCESS = new Response(0, null);
    public static final Response RESPONSE_BAD_PARAMS = new Response(10002, "bad params");
    public static final Response RESPONSE_NETWORK_ACCESS_ERROR = new Response(10201, "network access error");

    @Override
    public final Response invoke(Request request) {
        if (request.getCallback() == null) {
            return invokeSync(request);
        }
        invokeCallback(request);
        return null;
    }

    /**
     * A feature that answers only through the callback keeps this: bad params.
     */
    protected Response invokeSync(Request request) {
        return response(10002, "callback needed, params=" + request.getRawParams());
    }

    /**
     * A feature that answers at once keeps this: its answer goes through the callback.
     */
    protected void invokeCallback(Request request) {
        callback(request.getCallback(), invokeSync(request));
    }

    protected static Response success(Object result) {
        return new Response(0, result);
    }

    protected static Response response(int code, Object content) {
        return new Response(code, content);
    }

    protected static void callback(Callback callback, Response response) {
        callback.callback(response);
    }

    protected static void runOnUiThread(Activity activity, Runnable runnable) {
        activity.runOnUiThread(runnable);
    }
}
