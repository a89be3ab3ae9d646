/*
 * Groups stub DisplayItems and fetches their real content, then reports once to a callback. create
 * pulls the first stub out of the caller's list, plus, when batching is on, every other stub with
 * the same args_type. start copies the stubs into a running list and, when exactly one remains,
 * loads its next_url through a DisplayItemFetcher. The fetched item is stored in mResult keyed by
 * that URL and any VolleyError is kept; the callback receives the fetcher itself to read both.
 * stop clears the callback, stops the work and resets the started flag, so start can run again.
 */
package com.miui.player.display.loader;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.android.volley.VolleyError;
import com.miui.player.display.model.DisplayItem;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.FastJsonRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 类似于Loader， 但是仅仅是want-get-send-forget
 * 用于应对stub的批量转换
 */
public class StubBatchFetcher {

    private static String TAG = "StubBatchFetcher";
    /**
     * The list passed in is held as is, not copied.
     */
    private List<DisplayItem> mStubs;

    public List<DisplayItem> getStubs() {
        return mStubs;
    }

    public StubBatchFetcher(List<DisplayItem> stubs) {
        mStubs = stubs;
    }

    StubBatchFetcherCallback mCallback;

    public void setCallback(StubBatchFetcherCallback callback) {
        mCallback = callback;
    }

    /**
     * Maps a request URL to its fetched item. It stays null until a result arrives, so readers
     * must handle null.
     */
    private Map<String, DisplayItem> mResult;

    public Map<String, DisplayItem> getResult() {
        return mResult;
    }

    private VolleyError mVolleyError;

    public VolleyError getVolleyError() {
        return mVolleyError;
    }

    private List<DisplayItem> mRunningStubs;            // 去掉了已经被过滤掉的stub

    private void filterStubs() {
        // Copies every stub, so nothing is filtered out at this step.
        mRunningStubs = new ArrayList<>();
        mRunningStubs.addAll(mStubs);
    }

    protected boolean mStarted = false;
    protected FastJsonRequest<Map> mRequest;
    protected DisplayItemFetcher mOneItemFetcher;

    /**
     * 这里仅仅处理了请求一个的情况
     */
    public void start() {
        MusicLog.i(TAG, "start");
        // Runs once per start/stop cycle; a second call before stop is ignored.
        if (mStarted) {
            return;
        }
        mStarted = true;

        // 过滤掉不需要转换的stub
        filterStubs();
        // With nothing to fetch, the callback fires at once with a null result and no error.
        if (mRunningStubs == null || mRunningStubs.isEmpty()) {
            MusicLog.i(TAG, "start  filter out all the stub, just callback");
            if (mCallback != null) {
                mCallback.onResponse(this);
            }
            return;
        }

        // 仅有一个stub，用DisplayItemFetcher完成加载动作
        if (mRunningStubs.size() == 1) {
            MusicLog.i(TAG, "start  there is only one stub, use DisplayItemFetcher");
            // The URL is captured as the key for mResult. It is the same next_url that the
            // single-item fetcher loads.
            final String url = mRunningStubs.get(0).next_url;
            String adUrl = mRunningStubs.get(0).next_url;
            mOneItemFetcher = new DisplayItemFetcher(adUrl);
            mOneItemFetcher.setCallback(new DisplayItemFetcher.DisplayItemFetcherCallback() {
                @Override
                public void onResponse(DisplayItem result, VolleyError error, DisplayItemFetcher fetcher) {
                    // Error and result are recorded independently, so the callback may see an
                    // error, a result, both, or neither.
                    if (error != null) {
                        mVolleyError = error;
                    }
                    if (result != null) {
                        if (mResult == null) {
                            mResult = new ArrayMap<>();
                        }
                        mResult.put(url, result);
                    }
                    if (mCallback != null) {
                        mCallback.onResponse(StubBatchFetcher.this);
                    }
                }
            });
            mOneItemFetcher.start();
        }

    }

    /**
     * Clearing the callback means a response arriving after stop reaches no one.
     */
    public void stop() {
        MusicLog.i(TAG, "stop");
        mStarted = false;
        mCallback = null;
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
        if (mOneItemFetcher != null) {
            mOneItemFetcher.stop();
            mOneItemFetcher = null;
        }
    }

    public interface StubBatchFetcherCallback {
        void onResponse(StubBatchFetcher fetcher);
    }

    private static final String AD_TAG_ID = "tagId";
    private static final String TYPE_AD = "ad";

    /**
     * When false, create wraps only the first stub.
     */
    private static boolean sUseBatch = true;

    public static StubBatchFetcher create(List<DisplayItem> stubs) {
        if (stubs == null || stubs.isEmpty()) {
            MusicLog.e(TAG, "create  the pass-in stubs is invalid");
            return null;
        }
        List<DisplayItem> stubItems = new ArrayList<>();

        // This mutates the caller's list. The first stub and every stub batched with it are
        // removed, which leaves the rest for later create calls.
        DisplayItem removed = stubs.remove(0);
        stubItems.add(removed);

        if (sUseBatch) {
            String type = removed.uiType.getParamString("args_type");
            int startLine = 0;
            // After a match, startLine steps back so the element shifted into that slot is checked
            // next. For example, with remaining types [b, a, c] and type a, index 1 matches and is
            // removed, and index 1 then holds c. TextUtils.equals treats two null types as equal,
            // so stubs without args_type batch together.
            while(startLine < stubs.size()) {
                DisplayItem candidate = stubs.get(startLine);
                String candType = candidate.uiType.getParamString("args_type");
                if (TextUtils.equals(type, candType)) {
                    stubItems.add(candidate);
                    stubs.remove(startLine);
                    --startLine;
                }
                ++startLine;
            }
        }
        MusicLog.i(TAG, "create  the stub list size is "+ stubItems.size());

        return new StubBatchFetcher(stubItems);
    }
}
