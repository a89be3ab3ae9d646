/*
 * Volley request for Hungama endpoints that parses the body with fastjson and signs each call with
 * Hungama headers. The constructors choose POST with form params or GET without them, and all of
 * them set an 8-second timeout with default retries. getHeaders derives the API key from the
 * shared HungamaRemoteProxy user id and any cached lastModified value, so building the headers may
 * trigger an account sync.
 */
package com.xiaomi.music.online.impl.hungama;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.xiaomi.music.network.AddressConstants;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MD5;
import com.xiaomi.music.volleywrapper.toolbox.FastJsonRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class HungamaRequest<T> extends FastJsonRequest<T> {
    private final String SECRET_KEY = "HUNGAMA_SECRET_KEY_PLACEHOLDER";
    private final int TIMEOUT_VALUE = 8000;
    private Map<String, String> mParams;
    private final Context mContext;
    /**
     * Marker-file state: -1 means not checked yet, 1 means present, 0 means absent; because the
     * field is static, the file is checked once per process.
     */
    public static int IS_TEST_INSIDE = -1;

    public HungamaRequest(Context context, int method, String url, byte[] requestBody, String contentType,
                        boolean shouldCache,
                        Parser<T, String> parser, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, contentType, shouldCache, parser, listener, errorListener);
        // Keeps the application context, so a queued request does not hold on to an activity.
        mContext = context.getApplicationContext();
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_VALUE,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * POST form: the params are handed to Volley through getParams.
     */
    public HungamaRequest(Context context, String url, Map<String, String> params, boolean needCache, Parser<T, String> parser, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(context, Method.POST, url, null, null, needCache, parser, listener, errorListener);
        mParams = params;
    }

    /**
     * GET form: mParams stays null, so getParams returns null.
     */
    public HungamaRequest(Context context, String url, boolean needCache, Parser<T, String> parser, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(context, Method.GET, url, null, null, needCache, parser, listener, errorListener);
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>(3);
        // API key is the MD5 of the secret, the user id and the cached timestamp, if any
        String tmp = SECRET_KEY + HungamaRemoteProxy.getInstance().getHungamaUserId(mContext);
        Cache.Entry entry = getCacheEntry();

        // Appending lastModified makes the key differ for each cached version, and the same value
        // is sent in LAST-CACHE. For example, user id u and lastModified 1000 give the MD5 of the
        // secret followed by "u1000".
        if (entry != null && entry.lastModified != 0) {
            tmp += entry.lastModified;
            headers.put("LAST-CACHE", String.valueOf(entry.lastModified));
        }

        // A marker file in the download directory turns on the IND header
        if (IS_TEST_INSIDE == -1) {
            // The file is read only once; later calls reuse the cached flag even if the file
            // appears or disappears.
            IS_TEST_INSIDE = new File(AddressConstants.DOWNLOAD_PATH + File.separator + "global_music_ind").exists() ?  1 : 0;
        }
        if (IS_TEST_INSIDE == 1) {
            headers.put("IND", "1");
        }
        headers.put("API-KEY", MD5.MD5_32(tmp));
        headers.put("PRODUCT", "MIMUSIC");
        return headers;
    }
}
