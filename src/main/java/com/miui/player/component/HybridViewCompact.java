/*
 * Static helpers that run a hybrid web view through its life inside an inflated container. obtain
 * inflates the layout and sets up the web settings, and register ties the view to a hybrid
 * fragment and may show a loading image. resume, pause, reload and loadCompleted forward to the
 * view, and destroy unregisters, destroys and recycles it and drops its notify listener. Every
 * method finds the HybridView by id inside the container, so callers keep and pass the container
 * that obtain returns, not the HybridView itself.
 */
package com.miui.player.component;

import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.miui.player.R;
import com.miui.player.content.HybridUriAdapter;
import com.miui.player.content.HybridUriNotifyHistory;
import com.miui.player.hybrid.function.ReloadPage;
import com.miui.player.view.core.HybridFragmentLayout;
import com.xiaomi.music.hybrid.HybridFragment;
import com.xiaomi.music.hybrid.HybridView;

import java.util.List;

public final class HybridViewCompact {
    static final String TAG = "HybridViewCompact";

    /**
     * Returns the inflated container rather than the HybridView, because the other helpers all
     * expect that container and look the view up by id.
     */
    public static View obtain(LayoutInflater inflater, ViewGroup container, Uri content,
            boolean loadSkin) {
        // inflate hybrid view
        View hybridviewContainer = inflater.inflate(R.layout.hybrid_view, container, false);
        initWebView(getHybridView(hybridviewContainer));

        return hybridviewContainer;
    }

    public static void register(HybridFragment parent, View hybridViewContainer, String content) {
        HybridView hybridView = getHybridView(hybridViewContainer);
        // web pages don't show the loading view
        Uri uri = HybridUriAdapter.parseIndexContent(content);
        // The loading image is shown only when the content parses to a URI whose authority is not
        // "web". Content that fails to parse (null URI) also gets no loading image.
        if (uri != null && !"web".equals(uri.getAuthority())) {
            startLoading(hybridViewContainer);
        }
        // Registration with the fragment happens in every case, whether or not a loading view was
        // set.
        parent.registerHybridView(hybridView, R.xml.music_hybrid_config, content);

    }

    /**
     * Reuses the hybrid_state ImageView as the view's load view, giving it the loading icon.
     * Making it clickable lets it consume taps while it is visible.
     */
    public static void startLoading(View hybridViewContainer) {
        HybridView hybridView = getHybridView(hybridViewContainer);
        ImageView loadingView = (ImageView) hybridViewContainer.findViewById(R.id.hybrid_state);
        Resources res = loadingView.getResources();
        loadingView.setImageDrawable(res.getDrawable(R.drawable.hybrid_loading_icon));
        loadingView.setClickable(true);
        hybridView.setLoadView(loadingView);
    }

    public static void loadCompleted(View container) {
        HybridView hybridView = getHybridView(container);
        hybridView.loadCompleted();

    }

    /**
     * The fragment is told to drop the view before the view is destroyed. Recycling happens only
     * when an enclosing HybridFragmentLayout is found.
     */
    public static void destroy(HybridFragment parent, View hybridViewContainer) {
        HybridView hybridView = getHybridView(hybridViewContainer);
        parent.unregisterHybridView(hybridView);
        hybridView.destroy();

        HybridFragmentLayout hybridFragmentLayout = HybridFragmentLayout
                .findFragmentLayout(hybridViewContainer);
        if (hybridFragmentLayout != null) {
            hybridFragmentLayout.recycleHybridView(hybridView);
        }

        // The listener key is derived from the view instance, so this removes the entry for the
        // same view that was registered.
        HybridUriNotifyHistory.removeListener(HybridUriNotifyHistory.key(hybridView));
    }

    /**
     * Returns false only when the container holds no view with the hybrid id; otherwise the keys
     * are handed to ReloadPage and true is returned.
     */
    public static boolean reload(View container, List<String> keys) {
        HybridView hybridView = getHybridView(container);
        if (hybridView != null) {
            ReloadPage.call(hybridView, keys);
            return true;
        } else {
            return false;
        }
    }

    /**
     * findViewById returns null when no child has this id; only reload checks for that.
     */
    static HybridView getHybridView(View container) {
        return (HybridView) container.findViewById(R.id.hybrid);
    }

    static ProgressBar getProgressBar(View container) {
        return (ProgressBar) container.findViewById(android.R.id.progress);
    }

    public static void resume(View hybridViewContainer) {
        HybridView hybridView = getHybridView(hybridViewContainer);
        hybridView.onResume();
    }

    public static void pause(View hybridViewContainer) {
        HybridView hybridView = getHybridView(hybridViewContainer);
        hybridView.onPause();
    }

    /**
     * Enables JavaScript, DOM storage and database storage, and fits pages to the screen with a
     * wide viewport and overview mode. It blocks file URLs from reading other files or other
     * origins and sets WebErrorPage as the error page.
     */
    private static void initWebView(HybridView hybridView) {
        final WebSettings webSettings = hybridView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        hybridView.setErrorPage(new WebErrorPage());
    }

}
