/*
 * Fetches one DisplayItem over the network for a display URL and hands it to a callback. The
 * constructor maps the URL to a request URL and keeps the original query string. start queues a
 * single request on the shared Volley queue, and the inner listener reports either the parsed item
 * or the error. stop cancels the request and drops the callback, so responses that arrive later
 * are ignored.
 */
package com.miui.player.display.loader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.parser.OnlineParsers;
import com.miui.player.util.RequestUrlDef;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.online.impl.hungama.HungamaRequest;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MusicLog;

public class DisplayItemFetcher {
    private static String TAG = "DispatchItemFetcher";

    protected Uri mOriginUri;
    protected String mStartUrl;
    DisplayItemFetcherCallback mCallback;
    protected boolean mStarted = false;
    protected HungamaRequest<DisplayItem> mRequest;

    public DisplayItemFetcher(String url) {
        mOriginUri = Uri.parse(url);
        String requestUrl = RequestUrlDef.find(mOriginUri);
        // The original query string is carried over still encoded; when no request URL is found,
        // the result is just that query on an empty URI.
        mStartUrl = Uri.parse(TextUtils.isEmpty(requestUrl) ? "" : requestUrl).buildUpon()
                .encodedQuery(mOriginUri.getQuery()).toString();
    }

    public void setCallback(DisplayItemFetcherCallback callback) {
        mCallback = callback;
    }

    public void start() {
        MusicLog.i(TAG, "start");
        // Repeated starts are ignored until stop clears the flag, so each fetcher has at most one
        // request in flight.
        if (mStarted) {
            return;
        }

        mStarted = true;
        Parser parser = OnlineParsers.find(mOriginUri);
        ResponseListener listener = new ResponseListener();
        Context context = ApplicationHelper.instance().getContext();
        mRequest = new HungamaRequest<DisplayItem>(context, mStartUrl,
                true, parser, listener, listener);
        VolleyHelper.get().add(mRequest);
    }

    public void stop() {
        MusicLog.i(TAG, "stop");
        mStarted = false;
        // With the callback cleared, a response delivered after stop reaches no one.
        mCallback = null;

        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }

    final class ResponseListener implements Response.Listener<DisplayItem>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError e) {
            if (mCallback != null) {
                // Errors reach the callback with a null result and successes with a null error, so
                // the two arguments tell the outcomes apart.
                mCallback.onResponse(null, e, DisplayItemFetcher.this);
            }
        }

        @Override
        public void onResponse(DisplayItem result) {
            // Links are built before the callback sees the item.
            result.buildLink(true);

            if (mCallback != null) {
                mCallback.onResponse(result, null, DisplayItemFetcher.this);
            }
        }
    }

    public static interface DisplayItemFetcherCallback {
        public void onResponse(DisplayItem result, VolleyError e, DisplayItemFetcher request);
    }
}
