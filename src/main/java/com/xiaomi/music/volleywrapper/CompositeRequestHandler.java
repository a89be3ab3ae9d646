/*
 * Routes a Volley request to one of several RequestHandler instances according to the scheme of
 * its URL. The constructor copies the handler list and merges every handler's schemes into one
 * read-only set, which getSchemes reports. performRequest walks the handlers in list order, asks
 * each one that lists the URL's scheme, and returns the first non-null response.
 */
package com.xiaomi.music.volleywrapper;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.xiaomi.music.util.MusicLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * 组合式Request分发
 */
public final class CompositeRequestHandler implements RequestHandler {
    static final String TAG = "CompositeRequestHandler";

    private final List<RequestHandler> mHandlers = new ArrayList<RequestHandler>();
    /**
     * Union of all handlers' schemes, computed once in the constructor, so later changes to a
     * handler's getSchemes are not reflected here.
     */
    private final Collection<String> mSchemes;

    public CompositeRequestHandler(final List<RequestHandler> handlers) {
        mHandlers.addAll(handlers);

        final Set<String> schemes = new HashSet<String>();
        for (final RequestHandler handler : handlers) {
            schemes.addAll(handler.getSchemes());
        }
        mSchemes = Collections.unmodifiableSet(schemes);
    }

    @Override
    public HttpResponse performRequest(final Request<?> request, final HurlStack.UrlRewriter urlRewriter,
            final Map<String, String> httpParams) throws IOException, AuthFailureError {
        try {
            final String scheme = Uri.parse(request.getUrl()).getScheme();

            // List order matters: a handler that returns null lets the next matching handler try,
            // and if none answers the method falls through to return null.
            for (final RequestHandler handler : mHandlers) {
                if (handler.getSchemes().contains(scheme)) {
                    final HttpResponse response = handler.performRequest(request, urlRewriter,
                            httpParams);
                    if (response != null) {
                        return response;
                    }
                }
            }
        } catch (final IOException e) {
            MusicLog.e(TAG, "url=" + request.getUrl(), e);
            throw e;
        } catch (final AuthFailureError e) {
            MusicLog.e(TAG, "url=" + request.getUrl(), e);
            throw e;
        }

        return null;
    }

    @Override
    public Collection<String> getSchemes() {
        return mSchemes;
    }
}
