package com.xiaomi.music.volleywrapper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Answers volley requests whose url has one of its schemes, in place of the HTTP stack. A null
 * response leaves the request to the next handler, or to HTTP.
 */
public interface RequestHandler {

    Collection<String> getSchemes();

    HttpResponse performRequest(Request<?> request, HurlStack.UrlRewriter rewriter,
            Map<String, String> additionalHeaders) throws IOException, AuthFailureError;
}
