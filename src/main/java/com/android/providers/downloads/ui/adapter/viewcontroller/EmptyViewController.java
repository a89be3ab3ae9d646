/*
 * Fills placeholder rows shown when the list, or one of its sections, has no downloads. The view
 * type given at construction picks which holder the tag is cast to and which text is set. The
 * whole-list placeholder can take its height from a RecommendViewHeightI.
 */
package com.android.providers.downloads.ui.adapter.viewcontroller;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.downloads.ui.loader.DownloadInfo;
import com.miui.player.R;

public class EmptyViewController extends ViewController{

    RecommendViewHeightI mRecViewHeightI;

    public void setmRecViewHeightI(RecommendViewHeightI mViewHeightI) {
        this.mRecViewHeightI = mViewHeightI;
    }

    public EmptyViewController(Context mContext, Fragment mFragment, int mViewType) {
        super(mContext, mFragment, mViewType);
    }


    @Override
    public void bindView(View view, Context context, DownloadInfo downloadInfo) {
        // Returning true consumes the long press, so holding a placeholder row starts nothing
        // further.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });
        switch (mViewType) {
            case DownloadInfo.VIEW_TYPE_ALL_EMPTY:
                AllEmptyViewHolder viewHolder = (AllEmptyViewHolder) view.getTag();
                viewHolder.text.setVisibility(View.VISIBLE);
                // Without a height provider the row keeps the layout params it was inflated with.
                if(null != mRecViewHeightI) {
                    int height = mRecViewHeightI.getRecommendViewHeight();
                    // The reported height is applied as a fixed height at full width on each bind.
                    view.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, height));
                }
                break;
            case DownloadInfo.VIEW_TYPE_DOWNLOADING_EMPTY:
                DownloadEmptyViewHolder holder = (DownloadEmptyViewHolder) view.getTag();
                holder.text.setText(R.string.downloading_empty);
                break;
            case DownloadInfo.VIEW_TYPE_DOWNLOADED_EMPTY:
                DownloadEmptyViewHolder holder2 = (DownloadEmptyViewHolder) view.getTag();
                holder2.text.setText(R.string.downloaded_empty);
                break;
            default:
                break;
        }
    }

    /**
     * Supplies the height for the whole-list placeholder; MobileAdapter passes its MobileFragment
     * here.
     */
    public static interface RecommendViewHeightI {
        public int getRecommendViewHeight();
    }

    public static class DownloadEmptyViewHolder {
        public TextView text;
    }

    public static class AllEmptyViewHolder {
        public TextView text;
    }

}
