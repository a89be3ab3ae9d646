package com.xiaomi.music.hybrid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.xiaomi.music.util.MusicLog;

import java.util.Set;

/**
 * A web view whose page calls the app's features through its script interface (JsInterface, put
 * in by HybridFragment.registerHybridView). While the page loads, the load view shows; a page that
 * fails to load is replaced by the error page; links into the app (miui-music://) open in the
 * app.
 */
public class HybridView extends WebView {
    static final String TAG = "HybridView";

    /**
     * The name of the interface object in the page's script.
     */
    public static final String JS_INTERFACE = "MusicHybrid";
    /**
     * The page's function that takes the later answers: (callbackId, answer).
     */
    static final String JS_CALLBACK = "MusicHybridCallback";

    private ImageView mLoadView;
    private ErrorPage mErrorPage;

    public HybridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new Client());
    }

    public void setLoadView(ImageView loadView) {
        mLoadView = loadView;
        loadView.setVisibility(VISIBLE);
    }

    /**
     * Hides the load view.
     */
    public void loadCompleted() {
        if (mLoadView != null) {
            mLoadView.setVisibility(GONE);
            mLoadView = null;
        }
    }

    public void setErrorPage(ErrorPage errorPage) {
        mErrorPage = errorPage;
    }

    void attach(HybridFragment fragment, Set<String> features) {
        addJavascriptInterface(new JsInterface(this, fragment, features), JS_INTERFACE);
    }

    void detach() {
        removeJavascriptInterface(JS_INTERFACE);
    }

    /**
     * What a hybrid view shows in place of a page that failed to load.
     */
    public interface ErrorPage {
        void show(HybridView view, String failingUrl);
    }

    private final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (!"miui-music".equals(uri.getScheme())) {
                return false;
            }
            Context context = getContext();
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName()));
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadCompleted();
        }

        /**
         * Reports the main frame only.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            MusicLog.w(TAG, "fail to load, url=" + failingUrl + ", error=" + errorCode + " " + description);
            loadCompleted();
            if (mErrorPage != null) {
                mErrorPage.show(HybridView.this, failingUrl);
            }
        }
    }
}
