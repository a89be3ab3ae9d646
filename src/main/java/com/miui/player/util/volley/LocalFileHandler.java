/*
 * Serves "file" urls to the Volley wrapper. It reads the whole file into memory and wraps it in an
 * HTTP 200 response, so callers handle a local image like a downloaded one. One shared instance is
 * reached through get(), and getSchemes tells the wrapper which scheme to send here.
 */
package com.miui.player.util.volley;

import android.content.ContentResolver;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.xiaomi.music.util.StreamHelper;
import com.xiaomi.music.volleywrapper.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Serves "file" urls from local storage: the body is the file's content.
 */
public class LocalFileHandler implements RequestHandler {
    private static final Collection<String> SCHEMES =
            Collections.singletonList(ContentResolver.SCHEME_FILE);
    private static final LocalFileHandler sInstance = new LocalFileHandler();

    public static LocalFileHandler get() {
        return sInstance;
    }

    private LocalFileHandler() {
    }

    @Override
    public Collection<String> getSchemes() {
        return SCHEMES;
    }

    /**
     * Null for a file that does not exist, leaving the request to the next handler.
     */
    @Override
    public HttpResponse performRequest(Request<?> request, HurlStack.UrlRewriter rewriter,
                                       Map<String, String> additionalHeaders) throws IOException {
        String url = request.getUrl();
        if (rewriter != null) {
            // The rewriter runs before the path is taken, so a rewritten url decides which file is
            // read.
            url = rewriter.rewriteUrl(url);
        }
        File file = new File(Uri.parse(url).getPath());
        // isFile is also false for a folder, so a folder url falls through to the next handler as
        // well.
        if (!file.isFile()) {
            return null;
        }

        byte[] bytes;
        // The file is read completely before the response is built, so the stream is closed here
        // even when reading fails; an IOException still reaches the caller.
        InputStream in = new FileInputStream(file);
        try {
            bytes = StreamHelper.toByteArray(in);
        } finally {
            StreamHelper.closeSafe(in);
        }

        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(new ByteArrayInputStream(bytes));
        // The length is the exact byte count read, so the body size is known without reading the
        // stream.
        entity.setContentLength(bytes.length);

        // The response has a fixed status line and no headers, whatever the file holds.
        BasicHttpResponse response = new BasicHttpResponse(
                new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), 200, "OK"));
        response.setEntity(entity);
        return response;
    }
}
