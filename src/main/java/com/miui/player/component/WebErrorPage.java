package com.miui.player.component;

import android.text.TextUtils;

import com.miui.player.R;
import com.xiaomi.music.hybrid.HybridView;

/**
 * Shown in a hybrid view whose page failed to load: the network error text, which loads the page
 * again when tapped.
 */
public class WebErrorPage implements HybridView.ErrorPage {

    @Override
    public void show(HybridView view, String failingUrl) {
        String text = TextUtils.htmlEncode(view.getContext().getString(R.string.network_error_and_retry));
        String html = "<html><body style=\"text-align:center;margin-top:40%\"><a href=\""
                + TextUtils.htmlEncode(failingUrl) + "\">" + text + "</a></body></html>";
        view.loadDataWithBaseURL(failingUrl, html, "text/html", "utf-8", null);
    }
}
