/*
 * Defines a custom LocalJPEG URL scheme for local image files and reports that scheme to the
 * request dispatcher. buildUrl takes a file's URI, keeps its path, replaces the file scheme with
 * LocalJPEG and appends the width as w and the height as h; for example, width 100 and height 80
 * add w=100 and h=80.
 */
package com.xiaomi.music.volleywrapper.toolbox.handlers;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.xiaomi.music.volleywrapper.RequestHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class LocalJPEGHandler implements RequestHandler{
    /**
     * The same constant is used by buildUrl and by getSchemes, so every URL built here carries the
     * scheme this handler reports.
     */
    private static final String SCHEME = "LocalJPEG";

    private static final List<String> SCHEMES =
            Arrays.asList(SCHEME);

    public static String buildUrl(File file, int width, int height) {
        return Uri.fromFile(file).buildUpon()
                .scheme(SCHEME)
                .appendQueryParameter("w", String.valueOf(width))
                .appendQueryParameter("h", String.valueOf(height))
                .toString();
    }

    @Override
    public HttpResponse performRequest(Request<?> request,
                                       HurlStack.UrlRewriter rewriter,
                                       Map<String, String> additionalHeaders) {
        String url = request.getUrl();
        if (rewriter != null) {
            url = rewriter.rewriteUrl(url);
        }

        if (!TextUtils.equals(Uri.parse(url).getScheme(), SCHEME)) {
            return null;
        }

        return null;
    }

    @Override
    public Collection<String> getSchemes() {
        return SCHEMES;
    }
}
