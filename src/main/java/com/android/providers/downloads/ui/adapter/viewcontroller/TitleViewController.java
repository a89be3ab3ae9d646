/*
 * Binds the section header rows of the download list by comparing the row's title with the two
 * localized header strings that DownloadInfoLoader puts into its title items. The view's tag must
 * already hold a TitleViewHolder. A matching title is shown and the expand view is removed. Any
 * other title hides the header text but keeps the expand view's space. Long presses on a header
 * are consumed here.
 */
package com.android.providers.downloads.ui.adapter.viewcontroller;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.android.providers.downloads.ui.loader.DownloadInfo;
import com.miui.player.R;

public class TitleViewController extends ViewController {

    public TitleViewController(Context context, Fragment fragment, int viewType) {
        super(context, fragment, viewType);
    }

    @Override
    public void bindView(View view, Context context, DownloadInfo downloadInfo) {
        // Returning true marks the long press as handled, so it triggers no further long-click
        // behaviour.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // The cast throws ClassCastException if the tag holds a different type, and a null tag
        // fails on the first field access.
        TitleViewHolder tag = (TitleViewHolder) view.getTag();
        final String title = downloadInfo.mTitle;
        tag.mTvTitle.setVisibility(View.VISIBLE);
        if (context.getString(R.string.download_in_process).equals(title)) {
            tag.mTvTitle.setText(R.string.download_in_process);
            tag.mTvExpand.setVisibility(View.GONE);
        } else if (context.getString(R.string.download_manage_item_complete).equals(title)) {
            tag.mTvTitle.setText(R.string.download_manage_item_complete);
            tag.mTvExpand.setVisibility(View.GONE);
        } else {
            tag.mTvTitle.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the expand view's space in the layout.
            tag.mTvExpand.setVisibility(View.INVISIBLE);
        }
    }

    public static class TitleViewHolder {
        public TextView mTvTitle;
        public TextView mTvExpand;
    }

}
