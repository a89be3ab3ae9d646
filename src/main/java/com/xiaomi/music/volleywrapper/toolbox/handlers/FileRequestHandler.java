/*
 * Base for handlers that encode an application object into a custom-scheme URL and later answer
 * that URL with a synthetic HTTP response. The body comes from a local file, a download or a
 * default URI. getUrlInternal packs the encoded data, size, flags and default URI into query
 * parameters. performRequest parses them back into a pooled RequestInfo, lets the subclass fill a
 * pooled ResultInfo through doRequest, then picks a status and builds the body as raw bytes, a
 * re-encoded JPEG, or the URI text itself. Both info objects come from static pools shared by all
 * instances and are reset on release, so neither may be kept past one request. The constructor
 * also prunes the per-process cache directory used for temporary downloads.
 */
package com.xiaomi.music.volleywrapper.toolbox.handlers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.Downloads;
import com.xiaomi.music.util.FileOperations;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Pools;
import com.xiaomi.music.util.StreamHelper;
import com.xiaomi.music.util.Threads;
import com.xiaomi.music.volleywrapper.RequestHandler;
import com.xiaomi.music.volleywrapper.toolbox.ImageRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public abstract class FileRequestHandler implements RequestHandler {

    static final String TAG = "FileRequestHandler";

    private static final String AUTHORITY = "com.miui.player";
    /**
     * These query keys are written by getUrlInternal and read back by parse, so a key renamed in
     * one place must be renamed in the other.
     */
    private static final String KEY_DATA = "data";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_LOCAL_ONLY = "localOnly";
    private static final String KEY_DEFAULT_URI = "default_uri";
    private static final String KEY_EXTRA = "extra";
    private static final String KEY_CACHE_IN_LOCAL = "cache_in_local";

    /**
     * The value is in seconds and is written as Cache-Control max-age for byte responses unless
     * doRequest stores another mMaxAge.
     */
    private static final int MAX_AGE = 60;//1 min.

    /**
     * This is a per-process subdirectory of the app cache dir; a download is staged here when its
     * target has no parent directory.
     */
    private final File mCacheDir;
    /**
     * The counter is shared by all instances and names temp download files ".0", ".1" and so on,
     * so concurrent downloads in one process never reuse a name.
     */
    private static final AtomicLong sIDGenerator = new AtomicLong(0);

    /**
     * release resets each instance before handing it back, so a later acquire never sees the
     * fields of a previous request.
     */
    private static final Pools.Pool<RequestInfo> sRequestInfoPool =
            new Pools.SynchronizedPool<RequestInfo>(4) {
        @Override
        public RequestInfo createObject() {
            return new RequestInfo();
        }

        @Override
        public boolean release(RequestInfo instance) {
            instance.reset();
            return super.release(instance);
        }
    };

    /**
     * Resetting on release also restores mMaxAge to MAX_AGE, so a subclass that does not set it
     * gets the default.
     */
    private static final Pools.Pool<ResultInfo> sResultInfoPool =
            new Pools.SynchronizedPool<ResultInfo>(4) {
        @Override
        public ResultInfo createObject() {
            return new ResultInfo();
        }

        @Override
        public boolean release(ResultInfo instance) {
            instance.reset();
            return super.release(instance);
        }
    };

    /**
     * getContext is abstract and runs here before any subclass constructor body, so an
     * implementation must not depend on fields the subclass constructor sets.
     */
    public FileRequestHandler() {
        Context context = getContext();
        mCacheDir = new File(context.getCacheDir(), Threads.getProcessName(context));
        if (FileOperations.ensureDirExists(mCacheDir)) {
            // listFiles returns null on an I/O error, hence the check; File.delete fails silently
            // on a non-empty directory.
            File[] files = mCacheDir.listFiles();
            if (files != null) {
                long now = System.currentTimeMillis();
                for (File file : files) {
                    long time = file.lastModified();
                    //大于当前时间或者超过一天
                    if (now < time || now - time > 86400000L) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Convenience overload that caches downloads locally and sends no extra value.
     */
    protected final String getUrlInternal(Object data, boolean localOnly,
                                          Uri defaultUri, int width, int height) {
        return getUrlInternal(data, localOnly, defaultUri, width, height, true, null);
    }

    protected final String getUrlInternal(Object data, boolean localOnly, Uri defaultUri,
                                          int width, int height, String extra) {
        return getUrlInternal(data, localOnly, defaultUri, width, height, true, extra);
    }

    /**
     * Returns null when encodeData gives null or an empty string, so callers must handle a missing
     * URL. Example: width 200, height 120, localOnly false gives query keys data, width=200,
     * height=120, localOnly=false, cache_in_local=true and extra, plus default_uri when one is
     * given.
     */
    protected final String getUrlInternal(Object data, boolean localOnly, Uri defaultUri,
                                          int width, int height, boolean cacheInLocal, String extra) {
        String encoded = encodeData(data);
        if (TextUtils.isEmpty(encoded)) {
            return null;
        }

        // The encoded data is escaped once by NetworkUtil and again by the builder; parse undoes
        // this with getQueryParameter followed by NetworkUtil.decode.
        Uri.Builder builder = new Uri.Builder().scheme(getScheme(data))
                .authority(AUTHORITY)
                .appendQueryParameter(KEY_DATA, NetworkUtil.encode(encoded))
                .appendQueryParameter(KEY_WIDTH, String.valueOf(width))
                .appendQueryParameter(KEY_HEIGHT, String.valueOf(height))
                .appendQueryParameter(KEY_LOCAL_ONLY, String.valueOf(localOnly))
                .appendQueryParameter(KEY_CACHE_IN_LOCAL, String.valueOf(cacheInLocal))
                .appendQueryParameter(KEY_EXTRA, extra);

        // Without default_uri, parse leaves mDefaultUri null, and a failed lookup then throws
        // instead of falling back to a 200.
        if (defaultUri != null) {
            builder.appendQueryParameter(KEY_DEFAULT_URI, defaultUri.toString());
        }

        return builder.build().toString();
    }

    /**
     * The context is used by the constructor, by downloads, by bitmap decoding and for reading
     * URIs.
     */
    protected abstract Context getContext();

    /**
     * Inverse of encodeData; returning null makes parse fail, and performRequestInternal then
     * throws an IOException.
     */
    protected abstract Object decodeData(String data);

    protected abstract String encodeData(Object data);

    protected abstract String getScheme(Object data);

    /**
     * The subclass fills mLocalUri, mLocalExist and mRemoteUrl, and optionally mKey and mMaxAge,
     * from request.mData. mLocalUri is read whenever a body or ETag is built. Returning false
     * yields 404 unless a default URI exists.
     */
    protected abstract boolean doRequest(RequestInfo request, ResultInfo response);

    @Override
    public final HttpResponse performRequest(Request<?> request,
                                             HurlStack.UrlRewriter rewriter,
                                             Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // uptimeMillis measures the cost without being affected by wall-clock changes.
        long start = SystemClock.uptimeMillis();
        RequestInfo requestInfo = sRequestInfoPool.acquire();
        ResultInfo resultInfo = sResultInfoPool.acquire();
        HttpResponse response = null;

        // The finally block returns both pooled objects even when an exception escapes, and logs
        // "null" in that case because response was never assigned.
        try {
            response = performRequestInternal(request, rewriter, additionalHeaders,
                    requestInfo, resultInfo);
        } finally {
            sRequestInfoPool.release(requestInfo);
            sResultInfoPool.release(resultInfo);

            String msg = response != null ? response.getStatusLine().toString() : "null";
            MusicLog.p(TAG, "perform request response=" + msg
                    + ", cost " + (SystemClock.uptimeMillis() - start));
        }
        return response;
    }

    /**
     * The status comes from the first matching case. A local file gives 304 or 200. With
     * local-only or no remote URL the result is 404. With local caching the file is downloaded to
     * mLocalUri; otherwise the remote body is held in memory. A null URL skips parse, so doRequest
     * sees the reset defaults.
     */
    public final HttpResponse performRequestInternal(Request<?> request,
                                                     HurlStack.UrlRewriter rewriter,
                                                     Map<String, String> additionalHeaders,
                                                     RequestInfo requestInfo,
                                                     ResultInfo resultInfo)
            throws IOException {
        int status;
        String reason;
        byte[] bytes = null;

        String url = request.getUrl();
        if (rewriter != null) {
            url = rewriter.rewriteUrl(url);
        }

        if (url == null || parse(url, requestInfo)) {
            if (doRequest(requestInfo, resultInfo)) {
                // 0) get from local
                Uri localUri = resultInfo.mLocalUri;
                String remoteUrl = resultInfo.mRemoteUrl;

                // The ETag is compared with the caller's If-None-Match header; additionalHeaders
                // must therefore be non-null here. A match means the caller already holds this
                // version, so no body is sent.
                if (resultInfo.mLocalExist) {
                    String etag = getETag(resultInfo);
                    String ifNoneMatch = additionalHeaders.get("If-None-Match");
                    //相等的话本地有
                    if (TextUtils.equals(etag, ifNoneMatch)) {
                        reason = "OK: No change";
                        status = 304;
                    } else {
                        reason = "OK: Get from local";
                        status = 200;
                    }

                } else if (requestInfo.mLocalOnly || TextUtils.isEmpty(remoteUrl)) {
                    //本地不存在 只寻找本地 没找到
                    reason = "ERROR: No source found";
                    // Reached when nothing exists locally and either only local data was requested
                    // or there is no remote URL to fetch.
                    status = 404;
                } else if (requestInfo.mCacheInLocal) {
                    //下载到本地
                    if (downloadFile(getContext(), localUri, remoteUrl)) {
                        // The download lands at mLocalUri and bytes stays null, so the body is
                        // later read from that URI just like a local hit.
                        reason = "OK: Get from remote";
                        status = 200;
                    } else {
                        reason = "ERROR: Download failed";
                        status = 400;
                    }
                } else {
                    // The remote body is kept only in memory; a null or zero-length result counts
                    // as a failure.
                    bytes = getBytesFromUrl(remoteUrl);
                    if (bytes != null && bytes.length > 0) {
                        reason = "OK: Get from remote";
                        status = 200;
                    } else {
                        reason = "ERROR: Get from failed";
                        status = 400;
                    }
                }
            } else {
                reason = "ERROR: No source found 2";
                status = 404;
            }
        } else {
            MusicLog.e(TAG, "bad url, url=" + url);
            throw new IOException("Fail to get request information!");
        }

        // Any status outside 200 to 299 becomes a 200 served from the default URI when one was
        // given; for example, a 404 for a missing cover turns into the default image.
        boolean useDefault = false;
        if ((status < 200 || status >= 300) && requestInfo.mDefaultUri != null) {
            useDefault = true;
            reason = "OK: Use default uri";
            status = 200;
        }

        MusicLog.i(TAG, "result: code=" + status + ", msg=" + reason + ", url=" + url);

        ProtocolVersion protocolVersion = new ProtocolVersion("HTTP", 1, 1);
        StatusLine statusLine = new BasicStatusLine(protocolVersion, status, reason);
        //请求进来 status = 200 表示有数据
        BasicHttpResponse response = new BasicHttpResponse(statusLine);

        if (status == 200) {
            if (bytes != null) {
                //有数据则压入响应
                generateResponseByBytes(bytes, request, resultInfo, requestInfo, response);
            } else {
                // If the request is cached, the URI content itself is put in the body. Otherwise
                // only the URI text is sent, and the receiver opens it.
                Uri uri = useDefault ? requestInfo.mDefaultUri : resultInfo.mLocalUri;
                if (request.shouldCache()) {
                    generateResponseByBytes(uri, request, resultInfo, requestInfo, response);
                } else {
                    generateResponseByPath(uri, request, resultInfo, requestInfo, response);
                }
            }

            // The ETag comes from ResultInfo even when the body came from the default URI.
            BasicHeader eTagHeader = new BasicHeader("ETag", getETag(resultInfo));
            response.addHeader(eTagHeader);
        } else if (status != 304) {
            String msg="status code=" + status + ", url=" + url;
            MusicLog.e(TAG, msg);
            throw new IOException(msg);
        }

        return response;
    }

    private void generateResponseByPath(Uri uri, Request<?> request, ResultInfo resultInfo,
                                        RequestInfo requestInfo, BasicHttpResponse response)
            throws UnsupportedEncodingException {
        Uri.Builder builder = uri.buildUpon();

        builder.appendQueryParameter("response_width", String.valueOf(requestInfo.mWidth));
        builder.appendQueryParameter("response_height", String.valueOf(requestInfo.mHeight));

        byte[] bytes = builder.build().toString().getBytes("utf-8");

        BasicHttpEntity entity = new BasicHttpEntity();

        entity.setContent(new ByteArrayInputStream(bytes));
        entity.setContentLength(bytes.length);
        entity.setContentType("text/plain");

        response.setEntity(entity);
        response.addHeader(new BasicHeader("response_type", "response_type_uri"));
        response.addHeader(new BasicHeader("Cache-Control",
                "no-cache"));
    }

    private void generateResponseByBytes(Uri uri, Request<?> request, ResultInfo resultInfo,
                                         RequestInfo requestInfo, BasicHttpResponse response)
            throws IOException {
        // Decoding as a bitmap happens only for an ImageRequest with both sizes positive; a width
        // or height of 0 sends the raw file bytes.
        boolean isImage = request instanceof ImageRequest &&
                requestInfo.mWidth > 0 && requestInfo.mHeight > 0;
        if (isImage) {
            generateResponseByBytesForBitmap(uri, resultInfo, requestInfo, response);
        } else {
            generateResponseByBytesForFile(uri, resultInfo, response);
        }
    }

    private void generateResponseByBytes(byte[] bytes, Request<?> request, ResultInfo resultInfo,
                                         RequestInfo requestInfo, BasicHttpResponse response)
            throws IOException {
        boolean isImage = request instanceof ImageRequest &&
                requestInfo.mWidth > 0 && requestInfo.mHeight > 0;
        if (isImage) {
            generateResponseByBytesForBitmap(bytes, resultInfo, requestInfo, response);
        } else {
            generateResponseByBytesForFile(bytes, resultInfo, response);
        }
    }

    private void generateResponseByBytesForBitmap(byte[] bytes,
                                                  ResultInfo resultInfo, RequestInfo requestInfo,
                                                  BasicHttpResponse response)
            throws IOException {
        MediaBitmapFactory.BitmapExtraOptions extraOptions =
                MediaBitmapFactory.BitmapExtraOptions.Pool.acquire();
        extraOptions.mSuggestWidth = requestInfo.mWidth;
        extraOptions.mSuggestHeight = requestInfo.mHeight;

        // The options go back to their pool right after decoding. A null bitmap, meaning
        // undecodable data, is reported as an IOException.
        Bitmap bitmap = MediaBitmapFactory.decodeByteArrayBySuggest(bytes, extraOptions);

        MediaBitmapFactory.BitmapExtraOptions.Pool.release(extraOptions);

        if (bitmap != null) {
            generateResponseByBytesForBitmap(bitmap, resultInfo, response);
        } else {
            throw new IOException();
        }
    }

    private void generateResponseByBytesForBitmap(Uri path,
                                                  ResultInfo resultInfo, RequestInfo requestInfo,
                                                  BasicHttpResponse response)
            throws IOException {
        MediaBitmapFactory.BitmapExtraOptions extraOptions =
                MediaBitmapFactory.BitmapExtraOptions.Pool.acquire();
        extraOptions.mSuggestWidth = requestInfo.mWidth;
        extraOptions.mSuggestHeight = requestInfo.mHeight;

        Bitmap bitmap = MediaBitmapFactory.decodeUriBySuggest(getContext(), path, extraOptions);

        MediaBitmapFactory.BitmapExtraOptions.Pool.release(extraOptions);

        if (bitmap != null) {
            generateResponseByBytesForBitmap(bitmap, resultInfo, response);
        } else {
            throw new IOException("path=" + path);
        }
    }

    /**
     * Every decoded image is sent as a JPEG at quality 100, whatever the source format was.
     */
    private void generateResponseByBytesForBitmap(Bitmap bitmap,
                                                  ResultInfo resultInfo, BasicHttpResponse response)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

        byte[] bytes = out.toByteArray();

        out.close();

        BasicHttpEntity entity = new BasicHttpEntity();

        entity.setContent(new ByteArrayInputStream(bytes));
        entity.setContentLength(bytes.length);
        entity.setContentType("image/jpeg");

        response.setEntity(entity);
        response.addHeader(new BasicHeader("response_type", "response_type_bytes"));
        response.addHeader(new BasicHeader("Cache-Control",
                "max-age=" + resultInfo.mMaxAge));
        response.addHeader(new BasicHeader("ETag", getETag(resultInfo)));
    }

    /**
     * The whole URI content is read into memory, and the stream is closed even when reading
     * throws.
     */
    private void generateResponseByBytesForFile(Uri uri, ResultInfo resultInfo,
                                                BasicHttpResponse response) throws IOException {
        byte[] buffer;
        InputStream in = null;
        ContentResolver resolver = getContext().getContentResolver();

        try {
            in = resolver.openInputStream(uri);
            buffer = StreamHelper.toByteArray(in);
        } finally {
            StreamHelper.closeSafe(in);
        }
        generateResponseByBytesForFile(buffer, resultInfo, response);
    }

    /**
     * Raw bytes are sent as application/octet-stream with the result's max-age and ETag.
     */
    private void generateResponseByBytesForFile(byte[] buffer,
                                                ResultInfo resultInfo, BasicHttpResponse response) {
        BasicHttpEntity entity = new BasicHttpEntity();

        entity.setContent(new ByteArrayInputStream(buffer));
        entity.setContentLength(buffer.length);
        entity.setContentType("application/octet-stream");

        response.setEntity(entity);
        response.addHeader(new BasicHeader("response_type", "response_type_bytes"));
        response.addHeader(new BasicHeader("Cache-Control",
                "max-age=" + resultInfo.mMaxAge));
        response.addHeader(new BasicHeader("ETag", getETag(resultInfo)));
    }

    /**
     * Returns false only when the data key is absent or decodeData rejects it. Width and height
     * must be present integers, or Integer.valueOf throws an unchecked NumberFormatException. The
     * defaults for missing flags match RequestInfo.reset.
     */
    private boolean parse(String url, RequestInfo outRequest) {
        Uri uri = Uri.parse(url);

        String encoded = uri.getQueryParameter(KEY_DATA);
        if (encoded == null) {
            return false;
        }

        Object data = decodeData(NetworkUtil.decode(encoded));
        if (data == null) {
            return false;
        }

        int width = Integer.valueOf(uri.getQueryParameter(KEY_WIDTH));
        int height = Integer.valueOf(uri.getQueryParameter(KEY_HEIGHT));
        boolean localOnly = uri.getBooleanQueryParameter(KEY_LOCAL_ONLY, false);
        String stringUri = uri.getQueryParameter(KEY_DEFAULT_URI);
        Uri defaultUri = stringUri != null ? Uri.parse(stringUri) : null;
        boolean cacheInLocal = uri.getBooleanQueryParameter(KEY_CACHE_IN_LOCAL, true);

        outRequest.mData = data;
        outRequest.mWidth = width;
        outRequest.mHeight = height;
        outRequest.mLocalOnly = localOnly;
        outRequest.mDefaultUri = defaultUri;
        outRequest.mCacheInLocal = cacheInLocal;

        return true;
    }

    /**
     * @return true if 下载成功并且重命名或拷贝成功。
     */
    private boolean downloadFile(Context context, Uri uri, String remoteUrl) throws IOException {
        // A target file exists only for file-scheme URIs, and its parent directories are created
        // first; other schemes are written through the ContentResolver after the download.
        File target = null;

        if (uri != null && uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            target = new File(uri.getPath());
            if (!FileOperations.ensureParentExists(target)) {
                return false;
            }
        }
        // The hidden temp file sits beside the target when possible, so renameTo stays within one
        // directory; otherwise it goes in mCacheDir.
        String name = "." + sIDGenerator.getAndIncrement();
        File tmpFile;
        if (target != null && target.getParent() != null) {
            tmpFile = new File(target.getParentFile(), name);
        } else {
            tmpFile = new File(mCacheDir, name);
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            // Any stale temp file is removed before downloading. The finally block deletes it
            // again, which does nothing after a successful rename.
            tmpFile.delete();
            MusicLog.w(TAG, "DOWNLOAD START: " + ", url=" + remoteUrl);
            if (Downloads.download(tmpFile, remoteUrl, null)) {
                MusicLog.w(TAG, "DOWNLOAD SUCCESS: " + ", url=" + remoteUrl);
                boolean success = target != null && tmpFile.renameTo(target);
                if (success) {
                    MusicLog.i(TAG, "rename success, uri=" + uri
                            + ", url=" + remoteUrl);
                    return true;
                } else {
                    // A failed rename, or a missing target for a non-file URI, falls back to
                    // copying the temp file through openOutputStream in "rw" mode.
                    MusicLog.w(TAG, "rename fail, try copy, uri="
                            + uri + ", url=" + remoteUrl);
                    out = context.getContentResolver().openOutputStream(uri, "rw");
                    //拿到临时文件的数据
                    in = new FileInputStream(tmpFile);

                    return FileOperations.copyFile(in, out);
                }
            } else {
                MusicLog.w(TAG, "DOWNLOAD ERROR, uri=" + uri
                        + ", url=" + remoteUrl);
            }
        } finally {
            StreamHelper.closeSafe(in);
            StreamHelper.closeSafe(out);
            tmpFile.delete();
        }

        return false;
    }

    /**
     * Returns null when the URL is malformed, when no stream is returned or when the copy fails;
     * other IOExceptions reach the caller.
     */
    private static byte[] getBytesFromUrl(String url) throws IOException {
        InputStream in = null;
        ByteArrayOutputStream out;

        out = new ByteArrayOutputStream();
        try {
            in = NetworkUtil.doHttpGet(url);
            if (in != null && FileOperations.copyFile(in, out)) {
                return out.toByteArray();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } finally {
            StreamHelper.closeSafe(in);
            StreamHelper.closeSafe(out);
        }

        return null;
    }

    /**
     * A subclass key wins. For a file URI the value is the modification time in whole seconds, so
     * 1700000123456 ms gives "1700000123", and a missing file gives "0". Other URIs only tell
     * whether the data exists: Long.MAX_VALUE or "0".
     */
    protected static String getETag(ResultInfo resultInfo) {
        String flag;
        if (resultInfo.mKey != null) {
            flag = resultInfo.mKey;
        } else {
            if (ContentResolver.SCHEME_FILE.equals(resultInfo.mLocalUri.getScheme())) {
                // only uri for file scheme can be used to invalidate cache
                flag = String.valueOf(new File(resultInfo.mLocalUri.getPath()).lastModified() / 1000);
            } else {
                flag = resultInfo.mLocalExist ? String.valueOf(Long.MAX_VALUE) : String.valueOf(0);
            }
        }
        return flag;
    }

    /**
     * Holds the parsed URL parameters for one request. The defaults in reset match the defaults
     * parse uses for absent flags.
     */
    public static final class RequestInfo {
        public int mWidth;
        public int mHeight;
        public boolean mLocalOnly;
        public Uri mDefaultUri;
        public Object mData;
        public boolean mCacheInLocal;

        RequestInfo() {
            reset();
        }

        public void reset() {
            mWidth = 0;
            mHeight = 0;
            mLocalOnly = false;
            mDefaultUri = null;
            mData = null;
            mCacheInLocal = true;
        }
    }

    /**
     * Filled by doRequest and read when the status, body and ETag are chosen.
     */
    public static final class ResultInfo {
        public Uri mLocalUri;
        public String mRemoteUrl;
        public boolean mLocalExist;
        public long mMaxAge;
        public String mKey;

        ResultInfo() {
            reset();
        }

        public void reset() {
            mKey = null;
            mLocalUri = null;
            mRemoteUrl = null;
            mLocalExist = false;
            mMaxAge = MAX_AGE;
        }
    }
}
