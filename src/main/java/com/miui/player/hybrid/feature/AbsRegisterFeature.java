package com.miui.player.hybrid.feature;

import android.view.View;

import com.miui.player.view.core.HybridFragmentLayout;
import com.miui.player.view.core.HybridObservable;
import com.xiaomi.music.hybrid.Callback;
import com.xiaomi.music.hybrid.Request;

/**
 * A feature that registers, in the HybridFragmentLayout around the page, something the page
 * hears about until it unregisters it (UnregisterObserver, with the clz and params of the
 * answers) or goes away. Each change is answered through the call's callback.
 */
public abstract class AbsRegisterFeature extends AbsHybridFeature {

    @Override
    protected void invokeCallback(final Request request) {
        final View view = request.getView();
        runOnUiThread(request.getNativeInterface().getActivity(), new Runnable() {
            @Override
            public void run() {
                HybridFragmentLayout layout = HybridFragmentLayout.findFragmentLayout(view);
                if (layout == null) {
                    callback(request.getCallback(), response(10301, "fail to find " + HybridFragmentLayout.class));
                    return;
                }
                register(request, layout, view);
            }
        });
    }

    protected abstract void register(Request request, HybridFragmentLayout layout, View view);

    /**
     * The key of the registration: UnregisterObserver builds the same from the page's clz and
     * params.
     */
    protected String key(Request request) {
        return HybridObservable.key(getClass().getName(), request.getRawParams(), request.getView());
    }

    /**
     * Answers a change: the feature and the parameters it was registered with, and the result.
     */
    protected static void notifyChanged(Callback callback, String params, Class<?> feature,
                                        boolean success, Object result) {
        JsResult changed = new JsResult();
        changed.clz = feature.getName();
        changed.params = params;
        changed.result = result;
        callback(callback, success ? success(changed) : response(10002, changed));
    }

    @JsFeatureType
    static final class JsResult {
        public String clz;
        public String params;
        public Object result;
    }
}
