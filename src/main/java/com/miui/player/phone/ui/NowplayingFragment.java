/*
 * Hosts the now-playing page as a full-screen display fragment. It preloads the large album bitmap
 * on attach and keeps a reference to the NowplayingPage content view through the layout's
 * content-state listener. It forwards action-mode start and finish from the enclosing
 * ActivityLayout to that page. The callback is registered after the view is created and removed
 * before it is destroyed, and each resume/pause pair reports the time spent on the page in whole
 * seconds.
 */
package com.miui.player.phone.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.miui.player.component.DisplayFragment;
import com.miui.player.component.MusicBaseActivity;
import com.miui.player.display.view.DisplayFragmentLayout;
import com.miui.player.display.view.IDisplay;
import com.miui.player.display.view.NowplayingPage;
import com.miui.player.view.ActivityLayout;
import com.xiaomi.music.util.MusicTrackEvent;

public class NowplayingFragment extends DisplayFragment implements
        ActivityLayout.ActionModeCallback {
    static final String TAG = "NowplayingFragment";

    /**
     * Current page view; it is replaced when content reattaches and is null after detach or view
     * destruction, so every use checks for null.
     */
    private NowplayingPage mRootView;
    /**
     * Wall-clock time of the last resume, read back in onPauseView.
     */
    private long mStartTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullActivity(true);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The bitmap preload only happens when the host is a MusicBaseActivity; other contexts are
        // ignored.
        if (activity instanceof MusicBaseActivity) {
            MusicBaseActivity musicBaseActivity = (MusicBaseActivity) activity;
            musicBaseActivity.getAlbumObservable().preloadBigBitmap();
        }
    }

    @Override
    protected void onResumeView() {
        super.onResumeView();
        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected View onObtainView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onObtainView(inflater, container, savedInstanceState);
        // Requires the container to be a DisplayFragmentLayout whose display view is a
        // NowplayingPage; any other type throws ClassCastException.
        DisplayFragmentLayout frameLayout = (DisplayFragmentLayout) container;
        mRootView = (NowplayingPage) frameLayout.getDisplayView();
        // Keeps mRootView in step with content swapped in after this call, so action-mode events
        // reach the page that is currently attached.
        frameLayout.setContentStateListener(new IContentStateListener() {
            @Override
            public void onContentAttached(IDisplay rootView) {
                mRootView = (NowplayingPage) rootView;
            }

            @Override
            public void onContentDetached() {
                mRootView = null;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActivityLayout layout = findActivityLayout(getRootView());
        if(layout != null){
            layout.addActionModeCallBack(this);
        }
    }



    @Override
    public void onDestroyView() {
        ActivityLayout layout = findActivityLayout(getRootView());
        if(layout != null){
            layout.removeActionModeCallBack(this);
        }
        // Cleared before super so a late action-mode callback finds null rather than a destroyed
        // page.
        mRootView = null;
        super.onDestroyView();
    }

    /**
     * Walks up the parent chain from the given view and returns the first ActivityLayout. Returns
     * null when the view is null or the chain ends at a parent that is not a View.
     */
    private ActivityLayout findActivityLayout(View view){
        if(view == null){
            return null;
        }
        if(view instanceof ActivityLayout){
            return (ActivityLayout)view;
        }
        ViewParent parent = view.getParent();
        if(parent instanceof View){
            return findActivityLayout((View)parent);
        }
        return null;
    }


    @Override
    public void onActionModeStart(ActionMode mode) {
        if(mRootView != null){
            mRootView.onActionModeStart(mode);
        }
    }

    @Override
    public void onActionModeFinish(ActionMode mode) {
        if(mRootView != null){
            mRootView.onActionModeFinish(mode);
        }
    }


    @Override
    protected void onPauseView() {
        super.onPauseView();
        long stopTime = System.currentTimeMillis();
        // Integer division truncates: resumed at 10000 ms and paused at 72500 ms gives 62 seconds.
        long duration = (stopTime-mStartTime)/1000;
        MusicTrackEvent.buildCount("player_page_duration", MusicTrackEvent.TO_FIREBASE)
                    .put("duration", duration)
                    .apply();
    }

    @Override
    protected boolean isWhiteStatusBar() {
        return false;
    }
}
