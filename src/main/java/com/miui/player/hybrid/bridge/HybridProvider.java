/*
 * Resolves each openFile URI, after undoing any base64 encoding, to a command chosen by its first
 * path segment, and answers with a read-only descriptor or FileNotFoundException. parseConfig
 * binds the query parameters to a Data, or an Image for type=img, which set request priority,
 * caching and image processing. VolleyCommand downloads through the shared volley queue into a
 * temp file and waits for it; ResourceCommand decodes a named drawable. Images are decoded,
 * blurred, scaled when target sizes are set, and rewritten as PNG. Every result sits in a temp
 * file under the cache's hybrid folder, unlinked once opened.
 */
package com.miui.player.hybrid.bridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.ArrayMap;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.miui.player.content.HybridUriAdapter;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;
import com.xiaomi.music.volleywrapper.toolbox.FileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Serves the pages' content://com.miui.player.hybrid/&lt;scheme&gt;/&lt;rest&gt;?type=json|img&amp;...
 * URLs (the data of scheme://rest). http, https, file and playlist_icon come through the app's
 * volley queue and its cache; res/img/&lt;name&gt; is one of the app's drawables. The query's fields
 * of ProviderConstants.Data (Image for type=img) give the priority and the caching, and an image's
 * size and blur. A path that begins with base64 carries the rest of the URL encoded
 * (HybridUriAdapter).
 */
public class HybridProvider extends ContentProvider {
    static final String TAG = "HybridProvider";

    /**
     * Keyed by the first path segment; filled once in onCreate and only read afterwards.
     */
    private final Map<String, ProviderConstants.Command> mCommands = new ArrayMap<>();

    @Override
    public boolean onCreate() {
        // One instance serves four schemes because it reads the scheme back from the path itself.
        ProviderConstants.Command volley = new VolleyCommand();
        mCommands.put(ProviderConstants.SCHEME_HTTP, volley);
        mCommands.put(ProviderConstants.SCHEME_HTTPS, volley);
        mCommands.put(ProviderConstants.SCHEME_FILE, volley);
        mCommands.put(ProviderConstants.SCHEME_PLAYLIST_ICON, volley);
        mCommands.put(ProviderConstants.SCHEME_RESOURCE, new ResourceCommand());
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Decoded first so the segments, the config and the command all see the real URI.
        uri = HybridUriAdapter.decodeByBase64(uri);
        List<String> paths = uri.getPathSegments();
        // An empty path or an unknown scheme gives no command and so ends in
        // FileNotFoundException.
        ProviderConstants.Command command = paths.isEmpty() ? null : mCommands.get(paths.get(0));
        ParcelFileDescriptor fd = command != null ? command.execute(uri, parseConfig(uri), paths, mode) : null;
        if (fd == null) {
            throw new FileNotFoundException("no data, uri=" + uri);
        }
        return fd;
    }

    @Override
    public String getType(Uri uri) {
        // Decoded the same way as in openFile, so an encoded URI reports the same type; any other
        // type gives null.
        String type = HybridUriAdapter.decodeByBase64(uri).getQueryParameter(ProviderConstants.KEY_TYPE);
        if (ProviderConstants.TYPE_JSON.equals(type)) {
            return "application/json";
        }
        if (ProviderConstants.TYPE_IMAGE.equals(type)) {
            return "image/*";
        }
        return null;
    }

    private static ProviderConstants.Data parseConfig(Uri uri) {
        // Each query parameter is copied as a string; names matching fields of the chosen class
        // set them.
        JSONObject json = new JSONObject();
        for (String name : uri.getQueryParameterNames()) {
            json.put(name, uri.getQueryParameter(name));
        }
        Class<? extends ProviderConstants.Data> clz = ProviderConstants.TYPE_IMAGE.equals(
                uri.getQueryParameter(ProviderConstants.KEY_TYPE)) ? ProviderConstants.Image.class : ProviderConstants.Data.class;
        return JSON.parseObject(json, clz);
    }

    /**
     * A new file in the cache, not yet there.
     */
    private File newFile() throws IOException {
        File dir = new File(getContext().getCacheDir(), "hybrid");
        dir.mkdirs();
        // The unique name is kept but the file removed, so the writer that follows creates it
        // fresh.
        File file = File.createTempFile("data", null, dir);
        file.delete();
        return file;
    }

    /**
     * The file stays readable through the descriptor only.
     */
    private static ParcelFileDescriptor open(File file) throws FileNotFoundException {
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Unlinking after opening keeps the data readable through the descriptor while leaving
        // nothing behind in the cache.
        file.delete();
        return fd;
    }

    /**
     * The bitmap, blurred and scaled as the config asks, as PNG.
     */
    private ParcelFileDescriptor image(Bitmap bitmap, ProviderConstants.Data config) throws IOException {
        if (bitmap == null) {
            return null;
        }
        if (!config.justRawData()) {
            ProviderConstants.Image image = (ProviderConstants.Image) config;
            bitmap = MediaBitmapFactory.fastBlur(getContext(), bitmap, image.blurRadius);
            // Scaling needs both target sizes positive; otherwise the blurred bitmap keeps its
            // size.
            if (image.getTargetWidth() > 0 && image.getTargetHeight() > 0) {
                bitmap = MediaBitmapFactory.scaleBitmap(bitmap, image.getTargetWidth(), image.getTargetHeight());
            }
        }
        File file = newFile();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value does not change the output.
            out.write(MediaBitmapFactory.toByteArray(bitmap, Bitmap.CompressFormat.PNG, 100));
        } finally {
            StreamHelper.closeSafe(out);
        }
        return open(file);
    }

    final class VolleyCommand extends ProviderConstants.Command {
        @Override
        public ParcelFileDescriptor execute(Uri uri, ProviderConstants.Data config, List<String> paths, String method) {
            String scheme = paths.get(0);
            String url = scheme + "://" + uri.getEncodedPath().substring(scheme.length() + 2);
            // The whole query, including the provider's own type and config parameters, is
            // forwarded to the remote URL.
            if (uri.getEncodedQuery() != null) {
                url += "?" + uri.getEncodedQuery();
            }
            final Request.Priority priority = config.getPriority();
            try {
                File file = newFile();
                FileRequest request = new FileRequest(url, file, null, null) {
                    @Override
                    public Priority getPriority() {
                        return priority;
                    }
                };
                request.setShouldCache(config.cache);
                RequestQueue queue = VolleyHelper.get();
                if (config.forceUpdate) {
                    // A full expiry makes volley fetch again rather than answer from its cache.
                    queue.getCache().invalidate(request.getCacheKey(), true);
                }
                queue.add(request);
                // The calling thread blocks here until the request ends; a null result is logged
                // with the request's error and treated as no data.
                if (request.waitForResultSilently() == null) {
                    MusicLog.w(TAG, "fail to get, url=" + url + ", error=" + request.getError());
                    return null;
                }
                if (config.justRawData()) {
                    return open(file);
                }
                ProviderConstants.Image image = (ProviderConstants.Image) config;
                byte[] data;
                FileInputStream in = new FileInputStream(file);
                try {
                    // The temp file is deleted in finally, so it is gone whether or not reading
                    // succeeded.
                    data = StreamHelper.toByteArray(in);
                } finally {
                    StreamHelper.closeSafe(in);
                    file.delete();
                }
                // A bitmap that fails to decode gives null from image(), which openFile turns into
                // FileNotFoundException.
                return image(MediaBitmapFactory.decodeByteArray(data, image.getDecodeWidth(), image.getDecodeHeight()), config);
            } catch (IOException e) {
                MusicLog.e(TAG, "url=" + url, e);
                return null;
            }
        }
    }

    /**
     * res/img/&lt;name&gt;: the drawable of that name.
     */
    final class ResourceCommand extends ProviderConstants.Command {
        @Override
        public ParcelFileDescriptor execute(Uri uri, ProviderConstants.Data config, List<String> paths, String method) {
            // Only exactly three segments with RES_IMAGE_DIR second qualify; deeper or shorter
            // paths give no data.
            if (paths.size() != 3 || !ProviderConstants.RES_IMAGE_DIR.equals(paths.get(1))) {
                return null;
            }
            String name = paths.get(2);
            // Strips the extension, e.g. cover.png becomes cover; dot > 0 keeps a name that starts
            // with its only dot whole.
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                name = name.substring(0, dot);
            }
            int id = getContext().getResources().getIdentifier(name, "drawable", getContext().getPackageName());
            // getIdentifier gives 0 when the app has no drawable of that name.
            if (id == 0) {
                return null;
            }
            try {
                // A drawable BitmapFactory cannot decode yields null and therefore no data.
                return image(BitmapFactory.decodeResource(getContext().getResources(), id), config);
            } catch (IOException e) {
                MusicLog.e(TAG, "uri=" + uri, e);
                return null;
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only openFile and getType serve data; the table operations return nothing.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
