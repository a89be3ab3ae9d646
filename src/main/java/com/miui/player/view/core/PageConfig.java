package com.miui.player.view.core;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of a {@link PageConfigAdapter}: makes the page's view when the pager needs it and
 * drops it when the pager lets it go, saving its state in between.
 */
public abstract class PageConfig {
    /**
     * The page's view while it is in the pager, else null.
     */
    protected View mView;

    public View getView() {
        return mView;
    }

    /**
     * Makes the view; savedState is what saveHierarchyState returned last time, or null.
     */
    protected abstract View obtainView(ViewGroup parent, Bundle savedState);

    protected abstract void destroyView(View view, ViewGroup parent);

    /**
     * The state of the view to give back when the page is made again; null for none.
     */
    public abstract Bundle saveHierarchyState();

    public abstract void restoreHierarchyState(Bundle state);

    View attach(ViewGroup parent, Bundle savedState) {
        mView = obtainView(parent, savedState);
        parent.addView(mView);
        return mView;
    }

    void detach(ViewGroup parent) {
        View view = mView;
        parent.removeView(view);
        destroyView(view, parent);
        mView = null;
    }
}
