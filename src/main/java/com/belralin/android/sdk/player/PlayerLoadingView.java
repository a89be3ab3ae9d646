/*
 * Loading overlay holding two progress bars from one layout: initView fetches both, and
 * onFullScreenChanged keeps exactly one of them visible.
 */
package com.belralin.android.sdk.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.miui.player.R;

/**
 * 加载进度View, 全屏时用ProgressBarLandscape， 小屏时用ProgressBarPortrait
 */
public class PlayerLoadingView extends OverlayViewWrapper {
    private ProgressBar mProgressBarPortrait;
    private ProgressBar mProgressBarLandscape;

    public PlayerLoadingView(ViewGroup viewGroup, boolean fullScreen) {
        super(viewGroup,fullScreen);
    }

    @Override
    protected View initView(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // The inflated views join viewGroup, which is what is returned, so both ids are looked up
        // across the parent.
        View v = inflater.inflate(R.layout.video_player_loading, viewGroup);
        mProgressBarPortrait = (ProgressBar) v.findViewById(R.id.progress_bar_portrait);
        mProgressBarLandscape = (ProgressBar) v.findViewById(R.id.progress_bar_landscape);
        return v;
    }


    @Override
    public void onFullScreenChanged(boolean fullScreenChanged) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space; both bars are null
        // until initView runs.
        if (fullScreenChanged) {
            mProgressBarLandscape.setVisibility(View.VISIBLE);
            mProgressBarPortrait.setVisibility(View.GONE);
        } else {
            mProgressBarLandscape.setVisibility(View.GONE);
            mProgressBarPortrait.setVisibility(View.VISIBLE);
        }
    }

}
