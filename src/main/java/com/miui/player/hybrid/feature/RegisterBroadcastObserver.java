/*
 * Lets a page listen for Android broadcasts. register turns the request params into an
 * IntentFilter and hands it, with a MyObserver, to the page's HybridFragmentLayout under
 * key(request). Each matching broadcast becomes a JsResult, with extras taken from ResultClassMap,
 * and is pushed back through the callback captured at registration. UnregisterObserver removes
 * entries by a key it builds from a class name, the params and the view.
 */
package com.miui.player.hybrid.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.miui.player.view.core.HybridFragmentLayout;
import com.xiaomi.music.hybrid.Callback;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicLog;

/**
 * 注册{@link android.content.BroadcastReceiver}, 当观察的广播有更新时, 会调用callback.
 * <p/>
 *
 * IntentFilter.addDataType only supports: [*]/* or [tag]/* or [tag]/[subtag] .
 * IntentFilter.addDataAuthority only supports: [host] or [host]:[port].
 * IntentFilter.addDataPath
 */
@JsFeature(
        APILevel = 1,
        mode = 4
)
public final class RegisterBroadcastObserver extends AbsRegisterFeature {
    static final String TAG = "RegisterBroadcastObserver";

    @Override
    protected void register(Request request, HybridFragmentLayout layout, View view) {
        // The action is always added to the filter. Category, scheme, type, path and authority are
        // each added only when they are non-empty.
        JsArgs args = JSON.parseObject(request.getRawParams(), JsArgs.class);
        IntentFilter filter = new IntentFilter();
        filter.addAction(args.action);
        if (!TextUtils.isEmpty(args.category)) {
            filter.addCategory(args.category);
        }
        if (!TextUtils.isEmpty(args.scheme)) {
            filter.addDataScheme(args.scheme);
        }
        if (!TextUtils.isEmpty(args.type)) {
            // A type that IntentFilter rejects as a malformed MIME type ends registration: the
            // page gets 10002 and no observer is added.
            try {
                filter.addDataType(args.type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                MusicLog.e(TAG, "bad type, type=" + args.type, e);
                callback(request.getCallback(), response(10002, "bad type, type=" + args.type));
                return;
            }
        }
        if (!TextUtils.isEmpty(args.path)) {
            // pathType goes straight to IntentFilter as a PatternMatcher kind. When the params
            // omit it, it stays 0, which is the literal match.
            filter.addDataPath(args.path, args.pathType);
        }
        if (!TextUtils.isEmpty(args.authority)) {
            // port may be null, in which case IntentFilter accepts any port for this authority.
            filter.addDataAuthority(args.authority, args.port);
        }
        // Reached only when every part of the filter was accepted.
        layout.addBroadcastObserver(key(request), view, filter, new MyObserver(request));
    }

    /**
     * Keeps the callback and raw params of the registering request, so each broadcast is reported
     * against the same registration.
     */
    static final class MyObserver extends BroadcastReceiver {
        private final Callback mCallback;
        private final String mParams;

        MyObserver(Request request) {
            mCallback = request.getCallback();
            mParams = request.getRawParams();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            JsResult result = new JsResult();
            result.action = intent.getAction();
            result.data = intent.getDataString();
            result.scheme = intent.getScheme();
            result.type = intent.getType();
            result.packageName = intent.getPackage();
            // This is null unless the action is one of the playback actions mapped in
            // ResultClassMap and the intent carries extras.
            result.extras = ResultClassMap.toJSONObject(intent);

            notifyChanged(mCallback, mParams, RegisterBroadcastObserver.class, true, result);
        }
    }

    @JsFeatureType
    static final class JsArgs {
        public String action;
        public String category;
        public String scheme;
        public String type;
        public String authority;
        /**
         * Kept as a string because IntentFilter.addDataAuthority takes the port as text.
         */
        public String port;
        public String path;
        public int pathType;
    }

    @JsFeatureType
    static final class JsResult {
        public String action;
        public String data;
        public String scheme;
        public String type;
        public String packageName;
        public JSONObject extras;
    }
}
