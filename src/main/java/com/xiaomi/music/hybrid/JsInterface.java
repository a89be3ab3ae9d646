package com.xiaomi.music.hybrid;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.webkit.JavascriptInterface;

import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicLog;

import java.util.Map;
import java.util.Set;

/**
 * The object a HybridView gives its page's script, as window.MusicHybrid. The script calls
 * invoke(feature, params, callbackId): feature is the class name of a feature that the view's
 * configuration names, params its arguments as JSON text. Without a callback id the answer comes
 * back at once as JSON text ({"code", "content"}); with one, the feature answers later, once or
 * more, by a call of the page's MusicHybridCallback(callbackId, answer).
 */
public final class JsInterface {
    static final String TAG = "JsInterface";

    private final HybridView mView;
    private final HybridFragment mFragment;
    private final Set<String> mFeatureNames;
    private final Map<String, HybridFeature> mFeatures = new ArrayMap<>();
    /**
     * Held for the page's life: features that answer later may keep only a weak reference.
     */
    private final Map<String, Callback> mCallbacks = new ArrayMap<>();

    JsInterface(HybridView view, HybridFragment fragment, Set<String> featureNames) {
        mView = view;
        mFragment = fragment;
        mFeatureNames = featureNames;
    }

    @JavascriptInterface
    public String invoke(String feature, String params, String callbackId) {
        Callback callback = TextUtils.isEmpty(callbackId) ? null : getCallback(callbackId);
        HybridFeature target = getFeature(feature);
        Response response;
        if (target == null) {
            // 10301: no such target
            response = new Response(10301, "no feature, name=" + feature);
        } else {
            try {
                response = target.invoke(new Request(mFragment, mView, params, callback));
            } catch (RuntimeException e) {
                // arguments the feature can't read (bad JSON, missing fields): 10002, bad params
                MusicLog.e(TAG, "feature=" + feature + ", params=" + params, e);
                response = new Response(10002, "params=" + params);
            }
        }
        return response != null ? response.toString() : null;
    }

    private synchronized HybridFeature getFeature(String name) {
        if (!mFeatureNames.contains(name)) {
            return null;
        }
        HybridFeature feature = mFeatures.get(name);
        if (feature == null) {
            try {
                feature = (HybridFeature) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                MusicLog.e(TAG, "fail to create feature, name=" + name, e);
                return null;
            }
            mFeatures.put(name, feature);
        }
        return feature;
    }

    private synchronized Callback getCallback(String id) {
        Callback callback = mCallbacks.get(id);
        if (callback == null) {
            callback = new PageCallback(mView, id);
            mCallbacks.put(id, callback);
        }
        return callback;
    }

    /**
     * Hands each answer to the page's script on the main thread.
     */
    static final class PageCallback implements Callback {
        private final HybridView mView;
        private final String mId;

        PageCallback(HybridView view, String id) {
            mView = view;
            mId = id;
        }

        @Override
        public void callback(Response response) {
            final String script = HybridView.JS_CALLBACK + "(" + JSON.stringify(mId) + "," + response + ")";
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mView.evaluateJavascript(script, null);
                }
            });
        }
    }
}
