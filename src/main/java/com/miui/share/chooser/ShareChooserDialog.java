/*
 * Dialog fragment that shows share targets in a grid and runs the chosen one. The caller sets a
 * title and the entry list before show; onCreateDialog inflates the layout, and initialize binds
 * the adapter, sizes the grid and registers a package monitor. When installed packages change, the
 * adapter rebuilds the list, from the host ShareChooserActivity if there is one and otherwise from
 * the MiuiShare sharer, and dismisses the dialog once the list is empty. A click checks the
 * network, notifies the deprecated listener, runs the entry's click listener and dismisses. The
 * monitor is unregistered in onDestroy, and cancelling finishes a ShareChooserActivity host.
 */
package com.miui.share.chooser;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.player.R;
import com.miui.player.component.dialog.AlertDialogBuilder;
import com.miui.share.MiuiShare;
import com.miui.share.PackageMonitor;
import com.miui.share.ShareUtils;

import java.util.ArrayList;

public final class ShareChooserDialog extends DialogFragment {
    private ShareListAdapter mAdapter;
    private GridView mGrid;
    /**
     * Must be the same list the adapter shows, because onItemClick looks up the clicked entry here
     * by grid position.
     */
    private ArrayList<ShareInfo> mShareInfos;

    private String mTitle;

    // Deprecated, use ShareInfo.onClickListener instead
    @Deprecated
    private ShareChooserListener mShareChooserListener;

    private OnItemClickListener mShareItemListener = new OnItemClickListener();
    /**
     * Set only after initialize registers the monitor, so onDestroy unregisters only what was
     * registered.
     */
    private boolean mRegistered = false;

    private final PackageMonitor mPackageMonitor = new PackageMonitor() {
        @Override
        public void onSomePackagesChanged() {
            // Runs on the main looper given at registration, so the adapter and grid are touched
            // on the UI thread.
            mAdapter.handlePackagesChanged();
        }
    };

    public static ShareChooserDialog newInstance() {
        return new ShareChooserDialog();
    }

    /**
     * Upright rotations (0 and 180) allow 4 columns and sideways ones (90 and 270) allow 6.
     */
    private static int getMaxColumns(Context context) {
        WindowManager winMgr =
                (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = winMgr.getDefaultDisplay().getRotation();
        int columns;
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            columns = 4;
        } else {
            columns = 6;
        }
        return columns;
    }

    /**
     * Columns never exceed the entry count. For example, 3 entries in portrait give 3 columns, and
     * 10 entries in landscape give 6.
     */
    private void resizeGrid() {
        final int count = mAdapter.getCount();
        mGrid.setNumColumns(Math.min(count, getMaxColumns(getActivity())));
    }

    /**
     * mShareInfos is replaced together with the adapter list so that click positions keep indexing
     * the entries on screen.
     */
    private void rebuildList() {
        if (getActivity() instanceof ShareChooserActivity) {
            mShareInfos = ((ShareChooserActivity) getActivity()).prepareShareList();
        } else {
            mShareInfos = MiuiShare.getSharer().prepareShareList(getActivity());
        }
        mAdapter.setShareList(mShareInfos);
    }

    /**
     * Must be called before the dialog is created, since initialize hands this list to the
     * adapter.
     */
    public void setShareInfos(ArrayList<ShareInfo> shareInfoList) {
        mShareInfos = shareInfoList;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Deprecated
    public void setShareChooserListener(ShareChooserListener listener) {
        mShareChooserListener = listener;
    }

    private void initialize(View view) {
        final Activity activity = getActivity();
        mGrid = view.findViewById(R.id.share_gird);

        // The adapter is created here, so handlePackagesChanged can only fire after this point;
        // the monitor is registered below.
        mAdapter = new ShareListAdapter(activity);
        mAdapter.setShareList(mShareInfos);

        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(mShareItemListener);
        resizeGrid();

        final ActivityManager am = (ActivityManager) activity.getSystemService(
                Context.ACTIVITY_SERVICE);
        // The icon size is read when a row is first inflated in getView. Setting it here, before
        // the grid lays out, makes it apply to the first rows.
        mAdapter.setIconSize(am.getLauncherLargeIconSize());

        // Register package monitor
        mPackageMonitor.register(getActivity().getApplicationContext(), Looper.getMainLooper(),
                false);
        mRegistered = true;
    }

    private final class ShareListAdapter extends BaseAdapter {
        /**
         * A null list is mapped to this empty list, so getCount returns 0 and never dereferences
         * null.
         */
        private final ArrayList<ShareInfo> EMPTY_LIST = new ArrayList<ShareInfo>();
        private ArrayList<ShareInfo> mList = EMPTY_LIST;

        private int mIconSize;

        private LayoutInflater mInflater;

        public ShareListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setShareList(ArrayList<ShareInfo> list) {
            mList = (list == null ? EMPTY_LIST : list);
        }

        public void setIconSize(int iconSize) {
            mIconSize = iconSize;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.share_list_item, parent, false);
                final ViewHolder holder = new ViewHolder(view);
                view.setTag(holder);

                // Icon dimensions are fixed only on freshly inflated rows. Recycled rows keep the
                // size they already have.
                ViewGroup.LayoutParams lp = holder.icon.getLayoutParams();
                lp.width = lp.height = mIconSize;
            } else {
                view = convertView;
            }

            bindView(view, mList.get(position));

            return view;
        }

        private void bindView(View view, ShareInfo item) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            holder.icon.setImageDrawable(item.icon);
            holder.text.setText(item.title);
        }

        public void handlePackagesChanged() {
            // The old count is captured before the rebuild so the grid is resized only when the
            // number of entries changes.
            final int oldCount = getCount();
            rebuildList();
            notifyDataSetChanged();
            final int count = getCount();
            // Once no targets remain, the dialog closes. The state-loss variant avoids an
            // exception if the package change arrives after the host saved its state.
            if (count == 0) {
                ShareChooserDialog.this.dismissAllowingStateLoss();
            }
            if (count != oldCount) {
                resizeGrid();
            }
        }

        private class ViewHolder {
            public TextView text;
            public ImageView icon;

            public ViewHolder(View view) {
                text = view.findViewById(android.R.id.text1);
                icon = view.findViewById(android.R.id.icon);
            }
        }
    }

    private class OnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Activity activity = getActivity();
            // Without a network, the click only shows a toast. The dialog stays open and no
            // listener runs.
            if (!ShareUtils.isConnected(activity)) {
                ShareUtils.showToast(activity, getString(R.string.miuishare_no_network),
                        Toast.LENGTH_SHORT);
                return;
            }

            final ShareInfo shareInfo = mShareInfos.get(position);

            // The deprecated listener is told about the choice even when the entry has no click
            // listener of its own.
            if (mShareChooserListener != null) {
                mShareChooserListener.onShareChosen(shareInfo);
            }

            final View.OnClickListener listener = shareInfo.onClickListener;
            // A successful action dismisses the dialog. An entry without a listener is only
            // logged, and the dialog stays open.
            if (listener != null) {
                listener.onClick(view);
                ShareChooserDialog.this.dismissAllowingStateLoss();
            } else {
                Log.e("MiuiShareChooserDialog", "Can NOT share via this invalid sharer.");
            }
        }
    }

    @Deprecated
    public interface ShareChooserListener {
        void onShareChosen(ShareInfo info);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This finishes the host only when it is a ShareChooserActivity, so an ordinary host
        // activity survives a cancel.
        ShareChooserManager.finishShareChooserActivity(getActivity());
        super.onCancel(dialog);
    }

    @Override
    public void onDestroy() {
        // The monitor is registered on the application context, so it has to be unregistered here
        // or it would outlive the fragment.
        if (mRegistered) {
            mPackageMonitor.unregister();
            mRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.share_chooser, null);

        initialize(view);

        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(mTitle).setCancelable(true).setView(view);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called in onStart, after the dialog created in onCreateDialog exists, so getDialog()
        // returns it.
        AlertDialogBuilder.layoutDialog(getDialog());
    }
}
