/*
 * Builds single-choice dialogs for picking an audio quality for streaming or downloading, listing
 * every value in QualityUtils.QUALITY_ARR. QualityAdapter draws the rows and also records which
 * row was tapped. QualityAlertListener reads that row when OK is pressed and reports it to an
 * OnQualitySelectedListener. On the download path, QualitySelectedListenerWrap may first save the
 * choice under "download_quality_v2". showForFavorite chains these for auto-download after
 * favoriting, using preference flags to show an explanation only once and to skip the picker when
 * a valid quality is stored.
 */
package com.miui.player.vip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.component.dialog.AlertDialogBuilder;
import com.miui.player.content.cache.FileStatus;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.download.MusicDownloadInfo;
import com.miui.player.util.Configuration;
import com.miui.player.util.QualityUtils;
import com.miui.player.util.UIHelper;

import java.util.List;

@Deprecated
public class QualityAlert {
    static final String TAG = "QualityAlert";

    /**
     * The preselected row is the index of `quality` in QUALITY_ARR, or -1 if it is absent, which
     * leaves no row checked.
     */
    public static void showForStream(Activity activity, int quality, final OnQualitySelectedListener listener) {
        List<QualityItem> items = Lists.newArrayList();
        int selection = -1;
        for (int i = 0; i < QualityUtils.QUALITY_ARR.length; i++) {
            int q = QualityUtils.QUALITY_ARR[i];
            if (q == quality) {
                // Read before the add, items.size() equals the index the matching item is about to
                // get.
                selection = items.size();
            }
            items.add(new QualityItem(q, 0));
        }
        QualityAdapter adapter = new QualityAdapter(items, selection);
        QualityAlertListener l = new QualityAlertListener(activity, 1, null, adapter, listener);
        // The adapter is both the list and its click listener, so each tap updates its selected
        // position before OK reads it. The stream dialog has no cancel callback; cancel only
        // closes it.
        new AlertDialogBuilder(activity)
                .setTitle(R.string.choose_stream_quality)
                .setSingleChoiceItems(adapter, selection, adapter)
                .setPositiveButton(R.string.ok, l)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Returns with no callback at all when the feature is unsupported or auto-download is switched
     * off.
     */
    public static void showForFavorite(final Activity activity, final OnQualitySelectedListener confirmListener,
                                       final DialogInterface.OnClickListener cancelListener) {
        if (!Configuration.isSupportDownloadAfterFavorite()) {
            return;
        }
        // The wrappers below write their preferences through the application context.
        final Context context = activity.getApplicationContext();
        boolean enabled = PreferenceCache.getBoolean(activity, "download_auto_after_favorite");
        if (!enabled) {
            return;
        }
        final boolean hasAlerted = PreferenceCache.getBoolean(activity, "download_auto_has_alert");
        boolean needSelectQuality = false;
        // Example: once the explanation has been shown and a stored quality is valid,
        // confirmListener gets (quality, true) and no dialog appears. If the stored quality is
        // invalid, the flow falls through to the picker.
        if (hasAlerted) {
            int quality = PreferenceCache.getInt(activity, "download_quality_v2");
            if (QualityUtils.isValid(quality)) {
                if (confirmListener != null) {
                    confirmListener.onSelected(quality, true);
                }
                return;
            } else {
                needSelectQuality = true;
            }
        }
        // A confirmed choice turns auto-download back on before the caller's listener runs.
        final OnQualitySelectedListener selectWrapper = new OnQualitySelectedListener() {
            @Override
            public void onSelected(int quality, boolean success) {
                PreferenceCache.setBoolean(context, "download_auto_after_favorite", true);
                if (confirmListener != null) {
                    confirmListener.onSelected(quality, success);
                }
            }
        };
        // A cancel turns auto-download off, then forwards to the caller's listener and shows a
        // toast.
        final DialogInterface.OnClickListener cancelWrapper = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceCache.setBoolean(context, "download_auto_after_favorite", false);
                if (cancelListener != null) {
                    cancelListener.onClick(dialog, which);
                }
                UIHelper.toastSafe(R.string.download_auto_cancel);
            }
        };
        // The "has alert" flag is set before the dialog appears, so even if the explanation is
        // dismissed it is never shown again.
        if (!hasAlerted) {
            PreferenceCache.setBoolean(activity, "download_auto_has_alert", true);
            final boolean needSelectQualityFinal = needSelectQuality;
            new AlertDialogBuilder(activity)
                    .setTitle(R.string.download_auto_after_favorite_title)
                    .setMessage(R.string.download_auto_message)
                    .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showForSelectQuality(activity, needSelectQualityFinal, selectWrapper, cancelWrapper);
                        }
                    })
                    .show()
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Cancelling with back or a tap outside counts as a cancel and is passed
                        // on with `which` set to -1.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelWrapper.onClick(dialog, -1);
                        }
                    });
        } else {
            // Reached only when the explanation was shown before but the stored quality is
            // invalid, so the user picks again.
            showForSelectQuality(activity, needSelectQuality, selectWrapper, cancelWrapper);
        }
    }

    /**
     * Same as the full overload with alwaysNotifyListener set to false. The choice is then saved
     * only while no quality is stored.
     */
    public static void showForSelectQuality(final Activity activity, boolean allowFavorite,
                                            final OnQualitySelectedListener listener, final DialogInterface.OnClickListener cancelListener) {
        showForSelectQuality(activity, allowFavorite, listener, cancelListener, false);
    }

    /**
     * Preselects the stored download quality, or the last row if the stored value is not in
     * QUALITY_ARR. For example, with 3 qualities and a stored -1, row 2 is checked.
     * alwaysNotifyListener becomes the wrapper's flag that forces the choice to be saved.
     */
    public static void showForSelectQuality(final Activity activity,
            boolean allowFavorite, final OnQualitySelectedListener listener, final DialogInterface.OnClickListener cancelListener,
            boolean alwaysNotifyListener) {
        int quality = PreferenceCache.getInt(activity, "download_quality_v2");
        int selection = QualityUtils.QUALITY_ARR.length - 1;
        List<QualityItem> items = Lists.newArrayList();
        for (int i = 0; i < QualityUtils.QUALITY_ARR.length; i++) {
            int q = QualityUtils.QUALITY_ARR[i];
            items.add(new QualityItem(q, 0));
            if (q == quality) {
                selection = i;
            }
        }
        OnQualitySelectedListener l = new QualitySelectedListenerWrap(listener, alwaysNotifyListener);
        QualityAdapter adapter = new QualityAdapter(items, selection);
        QualityAlertListener listener1 = new QualityAlertListener(activity, 2, null, adapter, l);
        DialogInterface.OnClickListener positiveClickListener = listener1;
        // The negative button uses cancelListener directly. A cancel with back or outside reaches
        // the same listener with `which` -1, and a null listener is skipped.
        new AlertDialogBuilder(activity)
                .setTitle(R.string.choose_download_quality)
                .setSingleChoiceItems(adapter, selection, adapter)
                .setPositiveButton(R.string.ok, positiveClickListener)
                .setNegativeButton(R.string.cancel, cancelListener)
                .show()
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(cancelListener != null) {
                            cancelListener.onClick(dialog, -1);
                        }
                    }
                });
    }

    /**
     * Returns 2 when the list is empty or contains 2, and otherwise its last element. Examples: []
     * gives 2, [0, 2, 3] gives 2, [0, 1] gives 1.
     */
    public static int getDefaultItem(List<Integer> items) {
        if (items.isEmpty() || items.contains(2)) {
            return 2;
        }
        return items.get(items.size() - 1);
    }

    /**
     * One row: a quality value and a file status. A status equal to FileStatus.STATUS_SUCCESSFUL
     * marks the row as already downloaded.
     */
    static class QualityItem {
        final int mQuality;
        final int mStatus;

        public QualityItem(int quality, int status) {
            mQuality = quality;
            mStatus = status;
        }
    }

    /**
     * Also acts as the dialog's single-choice click listener, so the selection lives in
     * mSelectedPosition and not in the dialog.
     */
    static class QualityAdapter extends BaseAdapter implements DialogInterface.OnClickListener {
        private final List<QualityItem> mItems;
        private LayoutInflater mInflater;
        private int mSelectedPosition;

        QualityAdapter(List<QualityItem> items, int selection) {
            mItems = items;
            mSelectedPosition = selection;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The inflater is created lazily from the parent's context, and recycled row views are
         * reused. The "download completed" line appears only for successful rows, and the VIP icon
         * only for quality 0.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mInflater == null) {
                mInflater = LayoutInflater.from(parent.getContext());
            }
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.quality_alert_singlechoice, parent, false);
            }
            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            TextView text2 = (TextView) view.findViewById(android.R.id.text2);
            QualityItem item = mItems.get(position);
            text1.setText(QualityUtils.getQualityName(item.mQuality));
            if (item.mStatus == FileStatus.STATUS_SUCCESSFUL) {
                text2.setVisibility(View.VISIBLE);
                text2.setText(R.string.download_completed);
            } else {
                text2.setVisibility(View.GONE);
            }
            ((ImageView) view.findViewById(R.id.vip_icon)).setVisibility(item.mQuality == 0 ? View.VISIBLE : View.GONE);
            return view;
        }

        /**
         * The dialog passes the index of the tapped row, which is kept for getSelectedItem.
         */
        @Override
        public void onClick(DialogInterface dialog, int item) {
            mSelectedPosition = item;
        }

        /**
         * Gives null for any position out of range, such as the -1 used when nothing was
         * preselected.
         */
        public QualityItem getSelectedItem() {
            return mSelectedPosition >= 0 && mSelectedPosition < mItems.size() ? mItems.get(mSelectedPosition) : null;
        }
    }

    /**
     * Handles the OK button: it reads the adapter's selected row and reports it. mCmd and mSong
     * are only stored here.
     */
    static class QualityAlertListener implements DialogInterface.OnClickListener {
        final Activity mActivity;
        final QualityAdapter mAdapter;
        final OnQualitySelectedListener mListener;
        final int mCmd;
        final MusicDownloadInfo.DownloadValue mSong;

        public QualityAlertListener(Activity activity, int cmd, MusicDownloadInfo.DownloadValue song,
                                    QualityAdapter adapter, OnQualitySelectedListener l) {
            mActivity = activity;
            mAdapter = adapter;
            mListener = l;
            mCmd = cmd;
            mSong = song;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A finishing activity, a missing adapter or no selected row reports (-1, false), so
            // callers still get a callback. mListener must not be null.
            if (mActivity.isFinishing() || mAdapter == null || mAdapter.getSelectedItem() == null) {
                mListener.onSelected(-1, false);
                return;
            }
            QualityItem item = mAdapter.getSelectedItem();
            // An already-downloaded row only shows a toast; the listener is not called and the
            // dialog's own button handling goes on.
            if (item.mStatus == FileStatus.STATUS_SUCCESSFUL) {
                UIHelper.toastSafe(R.string.download_completed);
                return;
            }
            final int quality = item.mQuality;
            mListener.onSelected(quality, true);
        }
    }

    /**
     * Decides whether a confirmed choice becomes the saved download quality, then always forwards
     * to the wrapped listener.
     */
    private static class QualitySelectedListenerWrap implements OnQualitySelectedListener {
        private final OnQualitySelectedListener mListener;
        private final boolean mSetDefaultQuality;
        public QualitySelectedListenerWrap(OnQualitySelectedListener listener, boolean setDefaultQuality) {
            mListener = listener;
            mSetDefaultQuality = setDefaultQuality;
        }

        @Override
        public void onSelected(int quality, boolean success) {
            Context context = ApplicationHelper.instance().getContext();
            // Saves only on success, and only when forced or when nothing is stored yet (-1). For
            // example, with 1 stored and 0 picked without forcing, nothing is saved, but the
            // listener still receives 0.
            if(success && (mSetDefaultQuality || PreferenceCache.getInt(context, "download_quality_v2") == -1)) {
                PreferenceCache.setInt(context, "download_quality_v2", quality);
                if (quality == 0) {
                    UIHelper.toastSafe(R.string.toast_uhd_songs_for_download);
                } else {
                    UIHelper.toastSafe(R.string.toast_normal_songs_for_download);
                }
            }

            // Forwarded even on failure, so callers see (-1, false) too.
            if(mListener != null) {
                mListener.onSelected(quality, success);
            }
        }
    }

    public interface OnQualitySelectedListener {
        void onSelected(int quality, boolean success);
    }
}
