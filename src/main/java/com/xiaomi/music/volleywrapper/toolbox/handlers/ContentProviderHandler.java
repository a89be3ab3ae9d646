/*
 * Serves Volley requests for content and file URIs by reading the whole target through the
 * Context's ContentResolver and wrapping the bytes in a synthetic HTTP/1.1 response. getSchemes
 * tells the dispatcher which schemes to route here. performRequest applies the optional URL
 * rewriter first, so the rewritten string is the one parsed as a Uri. The additional headers are
 * not used.
 */
package com.xiaomi.music.volleywrapper.toolbox.handlers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.xiaomi.music.util.StreamHelper;
import com.xiaomi.music.volleywrapper.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * 内容提供者请求处理器
 */
public class ContentProviderHandler implements RequestHandler {

    private final Context mContext;

    /**
     * Both schemes are accepted by ContentResolver.openInputStream, so one code path covers
     * provider URIs and plain file paths.
     */
    private static final List<String> SCHEMES = Arrays.asList(
            ContentResolver.SCHEME_CONTENT,
            ContentResolver.SCHEME_FILE);

    public ContentProviderHandler(Context context) {
        mContext = context;
    }

    @Override
    public Collection<String> getSchemes() {
        return SCHEMES;
    }

    @Override
    public HttpResponse performRequest(Request<?> request,
                                       HurlStack.UrlRewriter rewriter,
                                       Map<String, String> additionalHeaders) throws IOException {
        String url = request.getUrl();
        if (rewriter != null) {
            url = rewriter.rewriteUrl(url);
        }

        // If the source cannot be opened, openInputStream throws FileNotFoundException, which
        // reaches the caller as an IOException rather than as an error status.
        InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(url));
        byte[] buffer;

        try {
            // The body is buffered fully in memory so the stream can be closed before the response
            // is returned; the finally block closes it even when reading throws.
            buffer = StreamHelper.toByteArray(in);
        } finally {
            StreamHelper.closeSafe(in);
        }

        BasicHttpEntity entity = new BasicHttpEntity();

        entity.setContent(new ByteArrayInputStream(buffer));
        entity.setContentLength(buffer.length);

        ProtocolVersion protocolVersion = new ProtocolVersion("HTTP", 1, 1);
        // Once reading succeeds the status is fixed at 200, and no Cache-Control or ETag header is
        // added.
        StatusLine statusLine = new BasicStatusLine(protocolVersion, 200, "OK");

        BasicHttpResponse response = new BasicHttpResponse(statusLine);

        response.setEntity(entity);

        return response;
    }
}
