/*
 * Lets a page ask the ViewPager that holds its view to hand touch control to it. The pager is
 * looked up from the request's view on the calling thread. If no pager is found, the call fails at
 * once with 10301. Otherwise requestTouchControl runs on the UI thread, and its boolean decides
 * between success and 10301.
 */
package com.miui.player.hybrid.feature;

import android.support.v4.app.FragmentActivity;

import com.miui.player.view.core.HybridFragmentLayout;
import com.miui.player.view.core.ViewPager;
import com.xiaomi.music.hybrid.Callback;
import com.xiaomi.music.hybrid.Request;

@JsFeature(
        APILevel = 1,
        mode = 4
)
public final class RequestPagerControl extends AbsHybridFeature {

    @Override
    protected void invokeCallback(final Request request) {
        FragmentActivity activity = request.getNativeInterface().getActivity();
        final ViewPager viewPager = HybridFragmentLayout.findViewPager(request.getView());
        final Callback callback = request.getCallback();
        // Answered straight away, without switching to the UI thread.
        if (viewPager == null) {
            callback(callback, response(10301,
                            null));
            return;
        }
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                if (viewPager.requestTouchControl()) {
                    callback(callback, success(null));
                } else {
                    callback(callback, response(10301,
                                    null));
                }
            }
        });
    }
}
