/*
 * Resolves a DisplayItem for this fragment from its URI and builds the page view from it. onCreate
 * first parses the "item" query parameter as JSON, falls back to DisplayItemPreset.parse, and
 * throws if both give nothing; the item then picks the theme and status-bar style. onObtainView
 * hands the item to the DisplayFragmentLayout root, which builds the view and takes a state
 * bundle. That bundle comes from the saved instance state if present, otherwise from mViewBundle,
 * which onDestroyView fills so state survives a view teardown while the fragment lives. Back
 * presses go to the layout.
 */
package com.miui.player.component;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONException;
import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemPreset;
import com.miui.player.display.view.DisplayFragmentLayout;
import com.miui.player.display.view.IDisplay;
import com.miui.player.view.core.FragmentLayout;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;

public class DisplayFragment extends MusicBaseFragment implements IBackKeyConsumer {
    private static final String TAG = "DisplayFragment";

    public static final String BUNDLE_DISPLAY_INSTANCE_STATE = "display_instance_state";

    private DisplayItem mDisplayItem;
    /**
     * View state kept between onDestroyView and the next onObtainView; it is used once and then
     * cleared.
     */
    private Bundle mViewBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MusicTrace.beginTrace(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        final Uri uri = getUri();
        String itemJson = uri.getQueryParameter("item");
        if (!TextUtils.isEmpty(itemJson)) {
            try {
                mDisplayItem = JSON.parseObject(itemJson, DisplayItem.class);
            } catch (JSONException e) {
                // Bad JSON is only logged, so mDisplayItem stays null and the preset parser below
                // still gets a chance.
                MusicLog.w(TAG, "bad json, str=" + itemJson, e);
            }
        }
        boolean fullActivity = uri.getBooleanQueryParameter("fullActivity", false);
        // The flag can also sit inside the nested "url" parameter, e.g. ...?url=<encoded uri with
        // fullActivity=true> yields true when the outer URI lacks it.
        if (!fullActivity) {
            final String urlStr = uri.getQueryParameter("url");
            if (!TextUtils.isEmpty(urlStr)) {
                fullActivity = Uri.parse(urlStr).getBooleanQueryParameter("fullActivity", false);
            }
        }
        setFullActivity(fullActivity);
        // Prefix match, so a home URI with extra query parameters still counts as the home page.
        setHomePage(uri.toString().startsWith(HybridUriParser.URI_HOME.toString()));
        if (mDisplayItem == null && getUri() != null) {
            MusicTrace.beginTrace(TAG, "parse DisplayItem");
            mDisplayItem = DisplayItemPreset.parse(getActivity(),
                    getUri(),
                    isFullActivity());
            MusicTrace.endTrace();
        }

        if (mDisplayItem == null) {
            // The fragment cannot work without an item, so creation fails here rather than later
            // in onObtainView.
            throw new IllegalArgumentException("fail to get DisplayItem, uri=" + getUri());
        }

        final int theme = mDisplayItem.uiType.getTheme();
        // A theme of 0 means the UI type has none, and the default theme stays.
        if (theme != 0) {
            setThemeRes(theme);
        }
        MusicTrace.endTrace();
    }

    @Override
    protected boolean isWhiteStatusBar() {
        if(mDisplayItem == null){
            return false;
        }
        return mDisplayItem.uiType.isWhiteStatusBar();
    }

    @Override
    protected View onObtainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast depends on the inflated root layout being a DisplayFragmentLayout.
        final DisplayFragmentLayout root = (DisplayFragmentLayout) container;
        root.setDisplayItem(mDisplayItem);
        Bundle viewBundle = savedInstanceState == null ? null : savedInstanceState.getBundle(BUNDLE_DISPLAY_INSTANCE_STATE);
        // A saved instance bundle wins; mViewBundle is nulled after use so stale state is not
        // applied twice.
        if (viewBundle == null && mViewBundle != null) {
            viewBundle = mViewBundle;
            mViewBundle = null;
        }
        return root.createView(getActivity(), this, inflater, viewBundle);
    }

    @Override
    public boolean handleBackKey() {
        final FragmentLayout root = getRootView();
        // Gives false while there is no root or the root is another layout type.
        return root instanceof DisplayFragmentLayout && ((DisplayFragmentLayout) root).handleBackKey();
    }

    @Override
    protected int getRootLayoutRes() {
        return R.layout.display_fragment_layout;
    }

    @Override
    public void onDestroyView() {
        // Saved before super runs, while getRootView still returns the layout.
        mViewBundle = saveDisplayState();
        super.onDestroyView();
    }

    private Bundle saveDisplayState() {
        DisplayFragmentLayout root = (DisplayFragmentLayout) getRootView();
        // Null when no view exists, so callers skip storing state.
        return root == null ? null : root.saveDisplayState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle displayInstanceState = saveDisplayState();
        if (displayInstanceState != null) {
            outState.putBundle(BUNDLE_DISPLAY_INSTANCE_STATE, displayInstanceState);
        }
    }

    public interface IContentStateListener {
        void onContentAttached(IDisplay content);

        void onContentDetached();
    }
}
