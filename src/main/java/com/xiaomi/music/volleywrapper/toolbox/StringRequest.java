/*
 * Fetches a URL as text through Volley. The constructors store an optional body, and getBody sends
 * that body as UTF-8 or falls back to the superclass's params. parseNetworkResponse decodes the
 * reply bytes with the charset named in the response headers and attaches cache data taken from
 * the same headers.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A request for the response as text, in the charset the response names (UTF-8 if none).
 */
public class StringRequest extends FutureRequest<String> {
    private final String mBody;

    public StringRequest(String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        // A plain GET with a null body, so getBody falls through to super.getBody.
        this(Method.GET, url, null, listener, errorListener);
    }

    /**
     * body is sent as UTF-8; a null body sends the params (getParams).
     */
    public StringRequest(int method, String url, String body, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mBody = body;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mBody == null) {
            return super.getBody();
        }
        try {
            // Every Java platform must support UTF-8, so the catch below, which leaves the request
            // with no body, is not expected to run.
            return mBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset uses utf-8 when Content-Type names no charset; a charset name the
            // platform doesn't know throws here and becomes a ParseError.
            String text = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The cache entry comes from the response headers, so Volley caches the text according
            // to them.
            return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}
