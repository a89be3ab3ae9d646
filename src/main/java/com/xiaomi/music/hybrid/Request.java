package com.xiaomi.music.hybrid;

import android.view.View;

/**
 * One call of a page's script: its JSON arguments, the view of the page, the fragment that hosts
 * it (whose getActivity() the features work in) and, for a call that is answered later, the
 * callback; null for a call that is answered at once.
 */
public class Request {
    private final HybridFragment mNativeInterface;
    private final View mView;
    private final String mRawParams;
    private final Callback mCallback;

    Request(HybridFragment nativeInterface, View view, String rawParams, Callback callback) {
        mNativeInterface = nativeInterface;
        mView = view;
        mRawParams = rawParams;
        mCallback = callback;
    }

    public HybridFragment getNativeInterface() {
        return mNativeInterface;
    }

    public View getView() {
        return mView;
    }

    public String getRawParams() {
        return mRawParams;
    }

    public Callback getCallback() {
        return mCallback;
    }
}
