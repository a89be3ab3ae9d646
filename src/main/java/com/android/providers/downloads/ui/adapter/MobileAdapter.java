/*
 * Feeds a ListView with mixed rows held as DownloadInfo entries: section titles, empty
 * placeholders and download items. changeData replaces the whole list and recounts running and
 * finished downloads. getCount uses those counts to cut the list short while it is collapsed, and
 * setIsSpread switches between collapsed and full. getView builds a row through newView when no
 * recycled view is given and stores a view holder as its tag. It then hands the row to the
 * ViewController registered for its view type, which fills it from the DownloadInfo.
 */
package com.android.providers.downloads.ui.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.providers.downloads.ui.adapter.viewcontroller.DownloadViewController;
import com.android.providers.downloads.ui.adapter.viewcontroller.EmptyViewController;
import com.android.providers.downloads.ui.adapter.viewcontroller.TitleViewController;
import com.android.providers.downloads.ui.adapter.viewcontroller.ViewController;
import com.android.providers.downloads.ui.fragment.MobileFragment;
import com.android.providers.downloads.ui.loader.DownloadInfo;
import com.android.providers.downloads.ui.view.HoloDownloadProgressBar;
import com.miui.player.R;

import java.util.List;

public class MobileAdapter extends ArrayAdapter<DownloadInfo> {
    public static final int DEFAULT_DOWNLOADED_COUNT = 2;
    public static final int DEFAULT_ALL_COUNT = 5;

    private Context mContext;
    private int[] viewTypes;
    /**
     * Maps each DownloadInfo view type to the controller that binds rows of that type; getView
     * looks controllers up here by mViewType.
     */
    private SparseArray<ViewController> mViewContorlArray;
    private LayoutInflater mInflater;
    /**
     * False means collapsed; getCount decides when collapsing actually removes rows.
     */
    private boolean mIsSpread = false;
    private int mDownloadingCount = 0;
    private int mDownloadedCount = 0;
    /**
     * Indexes into the list last passed to changeData, found by matching title text; an empty list
     * leaves both at their previous values.
     */
    private int mDownloadingTitlePos;
    private int mDownloadedTitlePos;
    private MobileFragment mMobileFragment;

    public MobileAdapter(Context context,MobileFragment mobileFragment) {
        // Resource id 0 is passed because getView is overridden and inflates rows itself.
        super(context, 0);
        mMobileFragment = mobileFragment;
        init(context);

    }

    private void init(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // title, all empty, downloading empty, downloaded empty, download item
        viewTypes = new int[]{
                DownloadInfo.VIEW_TYPE_TITLE, DownloadInfo.VIEW_TYPE_ALL_EMPTY,
                DownloadInfo.VIEW_TYPE_DOWNLOADING_EMPTY, DownloadInfo.VIEW_TYPE_DOWNLOADED_EMPTY,
                DownloadInfo.VIEW_TYPE_DOWNLOAD
        };

        mViewContorlArray = new SparseArray<ViewController>();
        for (int i = 0; i < viewTypes.length; i++) {
            mViewContorlArray.put(DownloadInfo.VIEW_TYPE_TITLE,
                    new TitleViewController(mContext, mMobileFragment, DownloadInfo.VIEW_TYPE_TITLE));
            mViewContorlArray.put(DownloadInfo.VIEW_TYPE_ALL_EMPTY,
                    new EmptyViewController(mContext, mMobileFragment, DownloadInfo.VIEW_TYPE_ALL_EMPTY));
            mViewContorlArray.put(DownloadInfo.VIEW_TYPE_DOWNLOADING_EMPTY,
                    new EmptyViewController(mContext, mMobileFragment, DownloadInfo.VIEW_TYPE_DOWNLOADING_EMPTY));
            mViewContorlArray.put(DownloadInfo.VIEW_TYPE_DOWNLOADED_EMPTY,
                    new EmptyViewController(mContext, mMobileFragment, DownloadInfo.VIEW_TYPE_DOWNLOADED_EMPTY));
            mViewContorlArray.put(DownloadInfo.VIEW_TYPE_DOWNLOAD,
                    new DownloadViewController(mContext, mMobileFragment, DownloadInfo.VIEW_TYPE_DOWNLOAD));

            // EmptyViewController takes the fragment as its RecommendViewHeightI, so the all-empty
            // row can be sized to the height the fragment reports.
            if (null != mMobileFragment) {
                ((EmptyViewController) mViewContorlArray.get(DownloadInfo.VIEW_TYPE_ALL_EMPTY)).setmRecViewHeightI(mMobileFragment);
            }
        }
    }

    public void changeData(List<DownloadInfo> listInfo) {
        // Turning automatic notification off stops clear and addAll from each redrawing the list.
        // The single notifyDataSetChanged at the end publishes the final state, and in
        // ArrayAdapter it also turns automatic notification back on, so every call has to disable
        // it again.
        setNotifyOnChange(false);
        clear();
        if (listInfo == null || listInfo.isEmpty()) {
            // Null and empty input both leave an empty adapter with zero counts, so getCount
            // returns 0 and no collapsing applies.
            mDownloadedCount = 0;
            mDownloadingCount = 0;
            notifyDataSetChanged();
            return;
        }
        addAll(listInfo);
        // Counts must be recomputed before notifying, because getCount reads them during the
        // redraw.
        refreshDownloadCountAndTitlePosition(listInfo);
        notifyDataSetChanged();
    }

    public int getEditableCount(){
        int editableCount = 0;
        // Loops only up to getCount rather than the full size, so rows hidden by collapsing are
        // not counted; only download rows count, not titles or placeholders.
        for (int i =0 ; i < getCount(); i ++){
            DownloadInfo downloadInfo = getItem(i);
            if (downloadInfo.mViewType == DownloadInfo.VIEW_TYPE_DOWNLOAD){
                editableCount++;
            }
        }
        return editableCount;
    }
    public int getDownloadingTitlePos() {
        return mDownloadingTitlePos;
    }

    public int getDownloadedTitlePos() {
        return mDownloadedTitlePos;
    }

    public boolean isSpread() {
        return mIsSpread;
    }

    /**
     * Notifying is required because the flag changes what getCount returns.
     */
    public void setIsSpread(boolean mIsSpread) {
        this.mIsSpread = mIsSpread;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Collapsing only shortens the count, so the rows removed are the last (mDownloadedCount -
        // 2) entries; these are downloaded rows only when such rows sit at the end of the list.
        // Example: 2 titles, 3 downloading and 4 downloaded give 9 entries; the total 7 is at
        // least 5 and 4 exceeds 2, so count becomes 9 - 4 + 2 = 7. With 1 downloading and 3
        // downloaded the total is 4, so nothing is hidden.
        int count = super.getCount();
        if (!mIsSpread) {
            if (mDownloadedCount > DEFAULT_DOWNLOADED_COUNT) {
                if (mDownloadedCount + mDownloadingCount >= DEFAULT_ALL_COUNT) {
                    // collapsed: keep only the first two downloaded items
                    count = count - mDownloadedCount + DEFAULT_DOWNLOADED_COUNT;
                }
            }
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).mDownloadId;
    }

    @Override
    public int getViewTypeCount() {
        // One type per entry of viewTypes, so ListView keeps a separate recycling pool for each.
        return viewTypes.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns -1, which ListView treats as AdapterView.ITEM_VIEW_TYPE_IGNORE, for an empty
        // adapter or a null entry. Otherwise matching types let ListView pass getView only a
        // recycled view of the same type, whose tag holder the controller can then cast.
        if (getCount() > 0 && getItem(position) != null) {
            return getItem(position).mViewType;
        }
        return -1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        DownloadInfo downloadInfo = getItem(position);
        if (v == null) {
            v = newView(downloadInfo);
        }
        // newView returns null for an unrecognised view type; such a row is not bound and null is
        // returned.
        if (v != null) {
            mViewContorlArray.get(downloadInfo.mViewType).bindView(v, getContext(), downloadInfo);
        }
        return v;
    }

    public View newView(DownloadInfo downloadInfo) {
        View view = null;

        // Each branch inflates a layout and tags it with the holder type that the matching
        // controller casts view.getTag() to in bindView.
        switch (downloadInfo.mViewType) {
            case DownloadInfo.VIEW_TYPE_ALL_EMPTY:
                view = createAllEmptyView();
                break;
            case DownloadInfo.VIEW_TYPE_DOWNLOAD:
                view = createDownloadView();
                break;
            case DownloadInfo.VIEW_TYPE_DOWNLOADING_EMPTY:
            case DownloadInfo.VIEW_TYPE_DOWNLOADED_EMPTY:
                view = createDownloadEmptyView();
                break;
            case DownloadInfo.VIEW_TYPE_TITLE:
                view = createTitleView();
                break;
            default:
                break;
        }
        return view;
    }

    private View createAllEmptyView() {
        // Inflated without a parent, so the row starts with no layout params; EmptyViewController
        // may replace them with a fixed height.
        View view = mInflater.inflate(R.layout.downloadmanagerui_download_list_allempty, null);
        EmptyViewController.AllEmptyViewHolder viewHolder = new EmptyViewController.AllEmptyViewHolder();
        viewHolder.text = (TextView) view.findViewById(R.id.tv_allempty);
        view.setTag(viewHolder);
        return view;
    }

    private View createTitleView() {
        View view = mInflater.inflate(R.layout.downloadmanagerui_download_list_item_title, null);
        TitleViewController.TitleViewHolder viewHolder = new TitleViewController.TitleViewHolder();
        viewHolder.mTvTitle = (TextView) view.findViewById(R.id.title);
        viewHolder.mTvExpand = (TextView) view.findViewById(R.id.extend);
        view.setTag(viewHolder);
        return view;
    }

    private View createDownloadEmptyView() {
        View view = mInflater.inflate(R.layout.downloadmanagerui_download_list_item_empty, null);
        EmptyViewController.DownloadEmptyViewHolder viewHolder = new EmptyViewController.DownloadEmptyViewHolder();
        viewHolder.text = (TextView) view.findViewById(R.id.content);
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Fills every holder field that DownloadViewController.bindView reads; the checkbox is found
     * by the platform id android.R.id.checkbox.
     */
    public View createDownloadView() {
        View view = mInflater.inflate(R.layout.downloadmanagerui_download_list_item, null);
        DownloadViewController.DownloadViewholder viewHolder = new DownloadViewController.DownloadViewholder();

        viewHolder.mIvApp = (ImageView) view.findViewById(R.id.download_icon);
        viewHolder.mTvdownloadingTitle = (TextView) view.findViewById(R.id.downloading_title);
        viewHolder.mTvdownloadedTitle = (TextView) view.findViewById(R.id.downloaded_title);
        viewHolder.mTvsize = (TextView) view.findViewById(R.id.size_info);
        viewHolder.mCheckBox = (CheckBox)view.findViewById(android.R.id.checkbox);
        viewHolder.newDate = (TextView) view.findViewById(R.id.date_status_info_new);
        viewHolder.mTvdate = (TextView) view.findViewById(R.id.date_status_info);

        viewHolder.mProgressBar = (HoloDownloadProgressBar) view.findViewById(R.id.action_button);
        view.setTag(viewHolder);
        return view;
    }

    private void refreshDownloadCountAndTitlePosition(List<DownloadInfo> listInfo) {
        mDownloadedCount = 0;
        mDownloadingCount = 0;
        // Titles are recognised by comparing their text with these localized strings, so section
        // titles must use exactly these resources.
        String downloadingTitle = mContext.getString(R.string.download_in_process);
        String downloadedTitle = mContext.getString(R.string.download_manage_item_complete);
        for (int i = 0; i < listInfo.size(); i++) {
            DownloadInfo downloadInfo = listInfo.get(i);
            if (downloadInfo.mViewType == DownloadInfo.VIEW_TYPE_DOWNLOAD) {
                // Only STATUS_SUCCESSFUL counts as downloaded; pending, running, paused and failed
                // items all count as downloading.
                if (downloadInfo.mStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    ++mDownloadedCount;
                } else {
                    ++mDownloadingCount;
                }
            } else if (downloadInfo.mViewType == DownloadInfo.VIEW_TYPE_TITLE){
                if (downloadingTitle.equals(downloadInfo.mTitle)){
                    mDownloadingTitlePos = i;
                } else if (downloadedTitle.equals(downloadInfo.mTitle)){
                    mDownloadedTitlePos = i;
                }
            }
        }
    }

    public int getDownloadingCount() {
        return mDownloadingCount;
    }

    public int getDownloadedCount() {
        return mDownloadedCount;
    }

}
