/*
 * Base class for list row binders. It keeps the context, fragment, view type and a LayoutInflater,
 * and each subclass fills one row's views from one DownloadInfo in bindView.
 */
package com.android.providers.downloads.ui.adapter.viewcontroller;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.android.providers.downloads.ui.loader.DownloadInfo;

public abstract class ViewController {
    protected int mViewType;
    protected Context mContext;
    protected Fragment mFragment;
    protected LayoutInflater mInflater;

    protected ViewController(Context context, Fragment fragment, int viewType) {
        mContext = context;
        mFragment = fragment;
        // The inflater comes from the application context, so it does not carry the activity's
        // theme.
        mInflater = (LayoutInflater) context.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViewType = viewType;
    }

    public abstract void bindView(View view, Context context, DownloadInfo downloadInfo);
}
