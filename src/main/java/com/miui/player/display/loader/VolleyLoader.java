/*
 * Loads a paged DisplayItem list over Volley. It builds the first request URL from a display Uri,
 * then follows next_url for each further page and merges the pages into one root item. loadMore
 * enqueues at most one request at a time. ResponseListener turns each parsed response into a page,
 * or into an empty view, and putResult splices it into mItem, recording each page's child range as
 * a Section keyed by its request URL. A listener on the shared queue posts the end of the current
 * request to a Handler, which records the error code, clears mRequest and notifies the state
 * change. deliverResult reports only the span covered by dirty sections through notifyData.
 */
package com.miui.player.display.loader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.component.HybridUriParser;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.UIType;
import com.miui.player.display.view.LanguageUtil;
import com.miui.player.parser.OnlineParsers;
import com.miui.player.parser.PageableUrl;
import com.miui.player.util.QualityMonitor;
import com.miui.player.util.RequestUrlDef;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.network.AddressConstants;
import com.xiaomi.music.online.VolleyErrorParser;
import com.xiaomi.music.online.impl.hungama.HungamaRequest;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.FastJsonRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 基于网络模型，分页获取DisplayItem的Loader
 * Loader本质上，就是要记录next_url，然后在用户“加载更多”的时候去加载，并累积之前的结果
 */
public class VolleyLoader extends AbsLoader<DisplayItem> implements QualityMonitor.MonitorListener {
    protected DisplayItem mItem;    // the RootItem

    /**
     * Non-null while a page is in flight. getState treats that as loading, and loadMore will not
     * start another request.
     */
    protected FastJsonRequest<DisplayItem> mRequest;

    /**
     * Registered on the shared queue only while a request runs, and removed when the request
     * finishes or the loader stops.
     */
    protected RequestQueue.RequestFinishedListener<DisplayItem> mFinishListener = null;

    protected String mStartUrl;     // 对初始链接做了一些处理
    private Uri mOriginUri;         // 对初始链接解析结果
    private VolleyError mLastError; // 记录当前请求的错误信息

    private static final int MSG_REQUEST_FINISHED = 1;
    /**
     * Bound to the looper of the thread that creates the loader, so request-finished handling runs
     * there rather than on the thread that reports the finish.
     */
    private final Handler mHandler = new InnerHandler(this);

    /**
     * Child ranges of mItem, one per distinct request URL, kept in page order.
     */
    protected final ArrayList<Section> mSections;
    protected boolean mStarted = false;
    /**
     * A value of 1 means no error. Any other value comes from VolleyErrorParser and makes getState
     * report 3 instead of 2.
     */
    protected int mError = 1;
    private static class InnerHandler extends Handler {
        /**
         * A queued message holds only a weak link, so it does not keep the loader reachable.
         */
        WeakReference<VolleyLoader> loaderRef;

        InnerHandler(VolleyLoader loader) {
            loaderRef = new WeakReference<>(loader);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_FINISHED:
                    if (loaderRef.get() != null) {
                        loaderRef.get().handleRequestFinished((Request<DisplayItem>) msg.obj);
                    }
                    break;
            }
        }
    }

    VolleyLoader(String fullPath, String startUrl) {
        super(fullPath);
        mSections = new ArrayList<>();

        transformUrl(startUrl);

        MusicLog.d("Loader", String.format("[startUrl=%s], [Uri=%s], [mStartUrl=%s]", startUrl, mOriginUri, mStartUrl));
    }

    @Override
    public boolean isStarted() {
        return mStarted;
    }

    @Override
    public int getState() {
        // 0: idle, 1: loading, 2: paused, 3: error, 4: completed
        if (!mStarted) {
            return 0;
        }
        // The checks run in order: a request in flight counts as loading, completion is checked
        // next, and the error code decides between paused and error last.
        if (mRequest != null) {
            return 1;
        }
        if (isLoadCompleted()) {
            return 4;
        }
        return mError == 1 ? 2 : 3;
    }

    @Override
    public int getError() {
        return mError;
    }

    @Override
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        // Sections still dirty from before a stop, or after resetDirty, are delivered before a new
        // page is requested.
        if (hasDirty()) {
            deliverResult();
        }
        notifyStateChanged();
        loadMore();
    }

    @Override
    public void stop() {
        mStarted = false;
        notifyStateChanged();

        if (mFinishListener != null) {
            VolleyHelper.get().removeRequestFinishedListener(mFinishListener);
            mFinishListener = null;
        }

        // Drops any queued finish message, so handleRequestFinished never runs for the cancelled
        // request.
        mHandler.removeMessages(MSG_REQUEST_FINISHED);
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }

    @Override
    public void reset() {
        // Clearing the root and the sections makes the next start begin again from mStartUrl.
        stop();
        mItem = null;
        mSections.clear();
    }

    @Override
    public void resetDirty() {
        // Marking every section dirty makes the next start redeliver the whole list.
        for (Section section : mSections) {
            section.isDirty = true;
        }
    }

    /**
     * Receives each response's child count. It does nothing here.
     */
    protected void setHaveMoreData(int count) {

    }

    @Override
    public void loadMore() {
        // With nothing left to fetch, this only flushes dirty sections.
        if (isLoadCompleted()) {
            deliverResult();
            return;
        }

        // Without a root item, the first page is requested. After that, the root's next_url is
        // used, which putResult keeps updated.
        String loadUrl = null;
        if (mItem != null) {
            loadUrl = mItem.next_url;
        } else {
            // start url
            loadUrl = mStartUrl;
        }
        // A second loadMore while a request is in flight does nothing.
        if (mRequest == null) {
            if (mFinishListener == null) {
                mFinishListener = new RequestFinishListener();
                VolleyHelper.get().addRequestFinishedListener(mFinishListener);
            }
            mRequest = createRequest(loadUrl);
            // Every URL other than the start URL is flagged with markRefreshNeeded; the first page
            // is not.
            if (!TextUtils.equals(loadUrl, mStartUrl)) {
                mRequest.markRefreshNeeded();
            }
            // Resets the error so getState reports loading or paused rather than a stale error.
            mError = 1;
            notifyStateChanged();
            VolleyHelper.get().add(mRequest);
        }
    }

    protected FastJsonRequest<DisplayItem> createRequest(String loadUrl) {
        Parser parser = OnlineParsers.find(mOriginUri);
        if (parser instanceof PageableUrl) {
            ((PageableUrl) parser).setStartUrl(mStartUrl);
        }
        // The load URL becomes the tag that putResult uses to find or create this page's section.
        // Fetching the same URL again therefore replaces that page.
        ResponseListener listener = new ResponseListener(loadUrl);
        Context context = ApplicationHelper.instance().getContext();
        return new HungamaRequest<>(context, loadUrl, true, parser, listener, listener);
    }

    void onResponse(DisplayItem result, String tag) {
        // Responses arriving after stop are dropped.
        if (!mStarted) {
            return;
        }
        if (putResult(result, tag)) {
            deliverResult();
        }
    }

    private void handleRequestFinished(Request<DisplayItem> request) {

        FastJsonRequest<DisplayItem> displayItemFastJsonRequest = (FastJsonRequest<DisplayItem>) request;
        // A null item means the request produced no result. In that case, the error saved by
        // onErrorResponse is parsed into mError and then cleared.
        DisplayItem item = displayItemFastJsonRequest.waitForResultSilently();
        if (mFinishListener != null) {
            VolleyHelper.get().removeRequestFinishedListener(mFinishListener);
            mFinishListener = null;
        }
        if (mStarted) {
            if (item == null) {
                mError = VolleyErrorParser.parse(mLastError);
                MusicLog.w("Loader", "error code=" + mError + " error=" + mLastError);
                mLastError = null;
            }
            // monitorTrack runs before mRequest is cleared because it reads the retry count from
            // that request.
            monitorTrack();
            mRequest = null;
            notifyStateChanged();
        }
    }

    protected boolean isLoadCompleted() {
        // Loading is complete once a root exists, nothing is in flight and the root has no
        // next_url.
        return mRequest == null && mItem != null && TextUtils.isEmpty(mItem.next_url);
    }

    /**
     * 累积结果
     *
     * @param result 新的结果
     * @param tag    对照的标识
     */
    private boolean putResult(DisplayItem result, String tag) {
        // With no usable root yet, the response becomes the root and its children form the only
        // section, starting at 0.
        if (mItem == null || mItem.children == null || mItem.children.size() == 0) {
            mItem = result;
            mSections.clear();
            VolleyLoader.Section section = new VolleyLoader.Section();
            section.tag = tag;
            section.start = 0;
            section.len = result.children == null ? 0 : result.children.size();
            mSections.add(section);
        } else {
            // Searches from the newest section for one with the same tag, that is, the same
            // request URL.
            int index = -1;
            for (int i = mSections.size() - 1; i >= 0; i--) {
                if (TextUtils.equals(mSections.get(i).tag, tag)) {
                    index = i;
                    break;
                }
            }
            // A known tag means that page was fetched again, so its old range is replaced and
            // later sections shift. For example, with sections A(0,10) and B(10,10), a new A with
            // 8 children gives A(0,8) and B(8,10), with 18 children in all and both sections
            // marked dirty.
            if (index >= 0) {
                VolleyLoader.Section section = mSections.get(index);
                ArrayList<DisplayItem> items = new ArrayList<>();
                items.addAll(mItem.children.subList(0, section.start));
                if (result.children != null)
                    items.addAll(result.children);
                items.addAll(mItem.children.subList(section.start + section.len, mItem.children.size()));
                mItem.children = items;
                section.len = result.children == null ? 0 : result.children.size();
                section.isDirty = true;
                for (int i = index + 1; i < mSections.size(); i++) {
                    VolleyLoader.Section preSection = mSections.get(i - 1);
                    mSections.get(i).start = preSection.start + preSection.len;
                    mSections.get(i).isDirty = true;
                }
            } else {
                // A new tag appends its children at the end as a new section.
                VolleyLoader.Section section = new VolleyLoader.Section();
                section.tag = tag;
                section.len = result.children == null ? 0 : result.children.size();
                section.start = mItem.children.size();
                mSections.add(section);
                if (result.children != null) {
                    mItem.children.addAll(result.children);
                }
            }
            mItem.buildLink(false);
            // The root's next_url is taken from this response, so the following loadMore continues
            // from it.
            mItem.next_url = result.next_url;
        }
        // Always true, so every response that reaches here is delivered.
        return true;
    }

    private boolean hasDirty() {
        for (VolleyLoader.Section section : mSections) {
            if (section.isDirty) {
                return true;
            }
        }
        return false;
    }

    protected void deliverResult() {
        // Reports one span, from the first dirty section's start to the last dirty section's end,
        // including any clean sections between them. For example, with A(0,10) clean and B(10,5)
        // and C(15,5) dirty, it calls notifyData(mItem, 10, 10). Dirty flags are cleared as they
        // are read.
        int start = -1;
        int end = -1;
        for (VolleyLoader.Section mSection : mSections) {
            if (mSection.isDirty) {
                mSection.isDirty = false;
                if (start == -1) {
                    start = mSection.start;
                }
                end = mSection.start + mSection.len;
            }
        }
        if (start != -1 && end != -1) {
            notifyData(this.mItem, start, end - start);
        }
    }

    private void transformUrl(String startUrl) {
        mOriginUri = Uri.parse(startUrl);
        // A Uri whose authority is not display is converted by HybridUriParser first.
        // RequestUrlDef then maps the display Uri to the request URL.
        if (!"display".equals(mOriginUri.getAuthority())) {
            mOriginUri = HybridUriParser.getDisplayUriFromUrl(startUrl);
        }
        String requestUrl = RequestUrlDef.find(mOriginUri);

        // A missing request URL parses as an empty Uri.
        Uri parse = Uri.parse(TextUtils.isEmpty(requestUrl) ? "" : requestUrl);

        // The request URL's query comes first, followed by the display Uri's own query.
        String mergedQuery = mergeQuery(parse, mOriginUri);
        Uri.Builder builder = parse.buildUpon().encodedQuery(mergedQuery);

        // The language check compares the URL without its query.
        String cleanUrl = parse.buildUpon().clearQuery().build().toString();
        if (AddressConstants.API_NEED_LANGUAGE.contains(cleanUrl)) {
            builder.appendQueryParameter("language", LanguageUtil.getCurrentLanguage());
        }

        mStartUrl = builder.toString();
        MusicLog.d("Loader", String.format("[startUrl=%s], [Uri=%s], [mStartUrl=%s]", startUrl, mOriginUri, mStartUrl));
    }

    /**
     * 合并两个URI的query参数
     *
     * @param paramUri 查询参数来源1
     * @param urlInUri 查询参数来源2
     * @return 合并后的query字符串
     */
    private String mergeQuery(Uri paramUri, Uri urlInUri) {
        String query1 = paramUri != null ? paramUri.getQuery() : null;
        String query2 = urlInUri != null ? urlInUri.getQuery() : null;

        String ret;
        // For example, a=1 and b=2 give a=1&b=2. If only one query is non-empty, it is used alone.
        // If both are empty, null is returned, and encodedQuery then leaves no query.
        if (!TextUtils.isEmpty(query1) && !TextUtils.isEmpty(query2)) {
            ret = query1 + "&" + query2;
        } else if (!TextUtils.isEmpty(query1)) {
            ret = query1;
        } else if (!TextUtils.isEmpty(query2)) {
            ret = query2;
        } else {
            ret = null;
        }
        return ret;
    }

    class RequestFinishListener implements RequestQueue.RequestFinishedListener<DisplayItem> {
        @Override
        public void onRequestFinished(Request<DisplayItem> request) {
            // The queue is shared, so finishes of other requests, including an older request of
            // this loader, are ignored.
            if (request != mRequest) {
                return;
            }

            MusicLog.i("Loader", "finish request, url=" + request.getUrl());

            // Finish handling is posted to the handler's thread instead of running here.
            mHandler.sendMessage(Message.obtain(mHandler, MSG_REQUEST_FINISHED, request));
        }
    }

    final class ResponseListener implements Response.ErrorListener, Response.Listener<DisplayItem> {
        final String mRequestTag;

        ResponseListener(String requestTag) {
            this.mRequestTag = requestTag;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The error is only stored here. handleRequestFinished turns it into mError when the
            // request ends without a result.
            mLastError = error;
            MusicLog.i("Loader", "volley error, error=" + error, error);
        }

        @Override
        public void onResponse(DisplayItem response) {

            response.buildLink(true);

            MusicLog.d("Loader", "deliver result, tag=" + mRequestTag);
            // A response with no type, or a dynamic list or grid with no children, is shown as an
            // empty view.
            boolean replaceWithEmpty = response.uiType == null || TextUtils.isEmpty(response.uiType.type)
                    || ((response.uiType.type.startsWith("list_dynamic")
                    || response.uiType.type.startsWith("grid_dynamic")) && (response.children == null || response.children.size() == 0));
            // The child count is reported before any switch to the empty view.
            VolleyLoader.this.setHaveMoreData(response.children != null ? response.children.size() : 0);
            if (replaceWithEmpty) {
                // empty view
                response.uiType = new UIType();
                response.uiType.type = "emptyview";
            }
            VolleyLoader.this.onResponse(response, mRequestTag);
        }
    }

    @Override
    public String toString() {
        return super.toString()+ "[url="+ mStartUrl+ "]";
    }

    @Override
    public void changeUrl(String startUrl) {
        transformUrl(startUrl);
        reset();
        start();
    }

    @Override
    public void monitorStart() {
        QualityMonitor.startUrlRequest(mStartUrl);
    }

    @Override
    public void monitorTrack() {
        if (mRequest != null) {
            // Tracking happens only while a request exists, because the retry count comes from
            // that request's retry policy.
            QualityMonitor.track(mStartUrl, mError, mRequest.getRetryPolicy().getCurrentRetryCount());
        }
    }

    @Override
    public void monitorClear() {
        QualityMonitor.clearTrackLoadingTime(mStartUrl);
    }

    @Override
    public void markChanged() {

    }

    final static class Section {
        public String tag;
        public int start;
        public int len;
        /**
         * New sections start dirty, so the next deliverResult includes them.
         */
        public boolean isDirty = true;
    }
}
