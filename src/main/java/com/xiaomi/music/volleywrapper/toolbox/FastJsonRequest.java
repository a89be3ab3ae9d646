package com.xiaomi.music.volleywrapper.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.xiaomi.music.parser.Parser;

/**
 * A request whose response text is turned into T by a parser; a parser that throws gives a
 * ParseError.
 */
public class FastJsonRequest<T> extends FutureRequest<T> {
    private final byte[] mBody;
    private final String mBodyContentType;
    private final Parser<T, String> mParser;
    private boolean mRefreshNeeded;

    public FastJsonRequest(String url, boolean shouldCache, Parser<T, String> parser,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, null, null, shouldCache, parser, listener, errorListener);
    }

    /**
     * A null body sends the params (getParams) as the body; a null content type keeps volley's.
     */
    public FastJsonRequest(int method, String url, byte[] body, String bodyContentType,
            boolean shouldCache, Parser<T, String> parser, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mBody = body;
        mBodyContentType = bodyContentType;
        mParser = parser;
        setShouldCache(shouldCache);
    }

    /**
     * The response is cached as needing a refresh: a later request for it gets the cached data at
     * once and then the data from the network.
     */
    public void markRefreshNeeded() {
        mRefreshNeeded = true;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return mBody != null ? mBody : super.getBody();
    }

    @Override
    public String getBodyContentType() {
        return mBodyContentType != null ? mBodyContentType : super.getBodyContentType();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String text = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            T result = mParser.parse(text);
            Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
            if (mRefreshNeeded && entry != null) {
                entry.softTtl = 0;
            }
            return Response.success(result, entry);
        } catch (Throwable t) {
            return Response.error(new ParseError(t));
        }
    }
}
