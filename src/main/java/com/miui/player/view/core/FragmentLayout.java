package com.miui.player.view.core;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.miui.player.view.ActivityLayout;

/**
 * Root view of a fragment. The fragment hands its lifecycle to the layout (resume, pause, stop,
 * recycle), and the layout passes it on to its content through the on* hooks. Subclasses may
 * detach their content to free it and attach it again later.
 */
public class FragmentLayout extends FrameLayout {
    private FragmentActivity mActivity;
    private Fragment mFragment;
    private boolean mResumed;
    private boolean mFullActivity;
    /**
     * Whether the fragment is the activity's home page.
     */
    private boolean mHomePage;

    public FragmentLayout(Context context) {
        this(context, null);
    }

    public FragmentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDisplayContext(FragmentActivity activity, Fragment fragment) {
        mActivity = activity;
        mFragment = fragment;
        onSetDisplayContext();
    }

    public FragmentActivity getActivity() {
        return mActivity;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public boolean isResumed() {
        return mResumed;
    }

    /**
     * Repeated calls resume once.
     */
    public void resume() {
        if (!mResumed) {
            mResumed = true;
            onResume();
        }
    }

    public void pause() {
        if (mResumed) {
            mResumed = false;
            onPause();
        }
    }

    public void stop() {
        onStop();
    }

    public void recycle() {
        onRecycle();
    }

    /**
     * True when the fragment fills the activity (the now-playing bar is hidden over it).
     */
    public void setFullActivity(boolean fullActivity) {
        mFullActivity = fullActivity;
    }

    public boolean isFullActivity() {
        return mFullActivity;
    }

    public void setHomePage(boolean homePage) {
        mHomePage = homePage;
    }

    /**
     * Unregisters the callback from the activity's root layout, if this layout is inside one.
     */
    public void removeActionModeListener(ActivityLayout.ActionModeCallback callback) {
        ViewParent parent = getParent();
        while (parent instanceof View) {
            if (parent instanceof ActivityLayout) {
                ((ActivityLayout) parent).removeActionModeCallBack(callback);
                return;
            }
            parent = parent.getParent();
        }
    }

    /**
     * Puts the content back after detachContent; nothing to do here.
     */
    public void attachContent() {
    }

    /**
     * Frees the content, keeping what is needed to attach it again; nothing to do here.
     */
    public void detachContent() {
    }

    /**
     * @param state the fragment's animator state (resume, pause or destroy)
     */
    public void onFragmentAnimatorStarted(int state) {
    }

    public void onFragmentAnimatorFinished(int state) {
    }

    /**
     * A fragment made while hidden gets this a while later, to lay out what it held back.
     */
    public void onDelayLayout() {
    }

    protected void onSetDisplayContext() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onStop() {
    }

    protected void onRecycle() {
    }
}
