package com.miui.player.view.core;

import android.os.Bundle;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter over a fixed list of {@link PageConfig}s. The state of a page is kept when its view is
 * dropped, under the owner's ref and the page position, so that a later adapter for the same owner
 * (the card bound again) brings the page back as it was.
 */
public class PageConfigAdapter extends PagerAdapter {
    private static final int MAX_SAVED_PAGES = 32;
    private static final LruCache<String, Bundle> sSavedStates = new LruCache<String, Bundle>(MAX_SAVED_PAGES);

    private final String mRef;
    private final PageConfig[] mConfigs;
    private PageConfigAdapterListener mListener;

    /**
     * @param ref names the owner of the pages, e.g. the ref of the display item
     */
    public PageConfigAdapter(String ref, PageConfig[] configs) {
        mRef = ref;
        mConfigs = configs;
    }

    public void setListener(PageConfigAdapterListener listener) {
        mListener = listener;
    }

    private String getStateKey(int position) {
        return mRef + "#" + position;
    }

    @Override
    public int getCount() {
        return mConfigs.length;
    }

    /**
     * The object of a page is its PageConfig.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageConfig config = mConfigs[position];
        Bundle state = sSavedStates.get(getStateKey(position));
        View view = config.attach(container, state);
        config.restoreHierarchyState(state);
        if (mListener != null) {
            mListener.onObtainView(position, view);
        }
        return config;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PageConfig config = (PageConfig) object;
        View view = config.getView();
        Bundle state = config.saveHierarchyState();
        if (state != null) {
            sSavedStates.put(getStateKey(position), state);
        }
        config.detach(container);
        if (mListener != null) {
            mListener.onDestroyView(position, view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((PageConfig) object).getView() == view;
    }

    public interface PageConfigAdapterListener {
        void onObtainView(int position, View view);

        void onDestroyView(int position, View view);
    }
}
