/*
 * Removes an observer that a page registered earlier, such as a broadcast or download-state
 * observer. The page names the feature class and the params it registered with, and a key is built
 * from them and the request view. On the UI thread the view's HybridFragmentLayout is asked to
 * remove the observer under that key. The page gets the key back either way, with success only
 * when the layout reports removing that exact key.
 */
package com.miui.player.hybrid.feature;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.miui.player.view.core.HybridFragmentLayout;
import com.miui.player.view.core.HybridObservable;
import com.xiaomi.music.hybrid.Callback;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.parser.JSON;

/**
 * 解注册已经被注册的{@link com.miui.player.view.core.HybridObservable}, 比如
 * {@link RegisterBroadcastObserver}.
 */
@JsFeature(
        APILevel = 1,
        mode = 4
)
public final class UnregisterObserver extends AbsHybridFeature  {

    @Override
    public void invokeCallback(Request request) {
        final Callback callback = request.getCallback();
        String raw = request.getRawParams();
        final View view = request.getView();
        JsArgs args = JSON.parseObject(raw, JsArgs.class);
        // Both fields are needed to build the key. The failure carries an empty result with no
        // key.
        if (args.clz == null || args.params == null) {
            callback(callback, response(10002,
                    new JsResult()));
            return;
        }
        // Built before the hop to the UI thread, so the runnable only needs the final key and
        // view.
        final String key = HybridObservable.key(args.clz, args.params, view);
        FragmentActivity activity = request.getNativeInterface().getActivity();
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                HybridFragmentLayout layout = HybridFragmentLayout.findFragmentLayout(view);
                if (layout == null) {
                    callback(callback, response(10301, "fail to find " + HybridFragmentLayout.class));
                    return ;
                }

                // The returned key is compared with the requested one. Any other value, null
                // included, is answered with 10002.
                String ret = layout.removeObserver(key, view);

                JsResult result = new JsResult();
                result.key = key;
                if (TextUtils.equals(key, ret)) {
                    callback(callback, success(result));
                } else {
                    callback(callback, response(10002, result));
                }
            }
        });
    }

    @JsFeatureType
    static final class JsResult {
        public String key;
    }

    @JsFeatureType
    static final class JsArgs {
        public String clz;
        public String params;
    }
}
