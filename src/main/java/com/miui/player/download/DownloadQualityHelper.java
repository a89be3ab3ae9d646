/*
 * Builds and shows a dialog for picking the quality at which to download songs, and hands the
 * chosen quality to a caller's listener. selectQuality lists the admitted qualities from
 * QualityUtils.QUALITY_ARR and marks each with its cached download status. It preselects the
 * default chosen by QualityAlert. QualityAdapter renders the rows and, as the dialog's
 * single-choice listener, also records which row is picked. DownloadAlertListener reads that
 * record when OK is pressed and either shows a toast or calls back with the quality.
 */
package com.miui.player.download;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.miui.player.R;
import com.miui.player.component.dialog.AlertDialogBuilder;
import com.miui.player.content.cache.FileStatus;
import com.miui.player.content.cache.FileStatusCache;
import com.miui.player.util.QualityUtils;
import com.miui.player.util.UIHelper;
import com.miui.player.vip.QualityAlert;
import com.xiaomi.music.util.Strings;

import java.util.List;

public class DownloadQualityHelper {
    private static final String TAG = "DownloadQualityHelper";

    /**
     * Only a list of exactly one entry supplies the bitrate string, duration and cached file
     * status. For a null, empty or longer list these stay null, -1 and null, so no size estimate
     * is shown and every status is 0.
     */
    public static void selectQuality(final Activity activity, final List<MusicDownloader.DownloadOne> list,
            final OnQualitySelectedListener callback) {
        String allRate = null;
        long duration = -1L;
        FileStatus fileStatus = null;

        final boolean isOne = list != null && list.size() == 1;
        final MusicDownloader.DownloadOne oneLink = isOne ? list.get(0) : null;
        if (isOne) {
            allRate = oneLink.mValue.mBitrates;
            duration = oneLink.mValue.mDuration;
            fileStatus = FileStatusCache.instance().get(oneLink.mFileKey);
        }

        List<Integer> bitrates = QualityUtils.fromBitrates(allRate);

        int defaultQuality = QualityAlert.getDefaultItem(bitrates);
        List<QualityItem> qualityItems = Lists.newArrayList();
        // Stays -1 when the default quality is not among the listed items, so getSelectedItem
        // returns null until a row is tapped.
        int selectedPosition = -1;
        // Walks qualities in QUALITY_ARR order. A null bitrate list admits every quality;
        // otherwise only the ones the song offers are admitted. selectedPosition is an index into
        // qualityItems, not into QUALITY_ARR, because skipped qualities shift the positions.
        for (int i = 0; i < QualityUtils.QUALITY_ARR.length; i++) {
            int curQuality = QualityUtils.QUALITY_ARR[i];
            if (bitrates == null || bitrates.contains(curQuality)) {
                if (curQuality == defaultQuality) {
                    selectedPosition = qualityItems.size();
                }
                int status = fileStatus == null ? 0 : fileStatus.getDownloadStatus(curQuality);
                qualityItems.add(new QualityItem(curQuality, status, duration));
                // Stops after the first quality that is already downloaded, so that quality is the
                // last row and the qualities after it are never offered. For example, if the
                // second admitted quality is downloaded, the dialog shows just two rows.
                if (status == FileStatus.STATUS_SUCCESSFUL) {
                    break;
                }
            }
        }

        if (qualityItems.isEmpty()) {
            UIHelper.toastSafe(R.string.no_song_downloaded);
            return;
        }

        // If the very first row is already downloaded, the break left it as the only row, so there
        // is nothing to choose and no dialog is shown.
        if (qualityItems.get(0).mStatus == FileStatus.STATUS_SUCCESSFUL) {
            UIHelper.toastSafe(R.string.download_completed);
            return;
        }

        QualityAdapter adapter = new QualityAdapter(qualityItems, selectedPosition);
        DialogInterface.OnClickListener okListener = null;
        // Without a callback the OK button gets no listener, and no quality is reported.
        if (callback != null) {
            // No DownloadOne is passed. The listener relies only on the adapter's recorded
            // selection and forwards the quality to the callback.
            okListener = new DownloadAlertListener(activity, null, adapter, new OnQualitySelectedListener() {
                @Override
                public void onSelected(int quality) {
                    callback.onSelected(quality);
                }
            });
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        // The same adapter serves as the list source and the click listener, and the same
        // selectedPosition goes to both the adapter and the dialog, so the recorded choice starts
        // in step with the initial check.
        builder.setTitle(R.string.choose_download_quality).setSingleChoiceItems(adapter, selectedPosition, adapter)
                .setPositiveButton(R.string.ok, okListener).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Receives the value from QualityUtils.QUALITY_ARR that the user confirmed.
     */
    public static interface OnQualitySelectedListener {
        public abstract void onSelected(int quality);
    }

    /**
     * One dialog row: a quality, its download status (0 when no file status is cached) and the
     * song's duration (-1 when unknown), which feeds the size estimate.
     */
    static class QualityItem {
        final int mQuality;
        final int mStatus;
        final long mDuration;

        public QualityItem(int quality, int status, long duration) {
            mQuality = quality;
            mStatus = status;
            mDuration = duration;
        }
    }

    /**
     * Serves the rows and doubles as the dialog's single-choice listener, so mSelectedPosition
     * holds either the initial preselection or the last tapped row.
     */
    private static class QualityAdapter extends BaseAdapter implements DialogInterface.OnClickListener {

        private final List<QualityItem> mItems;
        private int mSelectedPosition;
        private LayoutInflater mInflater;

        QualityAdapter(List<QualityItem> items, int selectedPosition) {
            mItems = items;
            mSelectedPosition = selectedPosition;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater is created on first use from the parent's context, because the adapter
            // is constructed without a Context.
            if (mInflater == null) {
                mInflater = LayoutInflater.from(parent.getContext());
            }

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.quality_alert_singlechoice, parent, false);
            }

            TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
            TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);

            QualityItem item = mItems.get(position);
            text1.setText(QualityUtils.getQualityName(item.mQuality));

            // The second line reads "download completed" for a finished quality. Otherwise it
            // shows an estimated size when the duration is positive, and it is hidden when neither
            // applies.
            if (item.mStatus == FileStatus.STATUS_SUCCESSFUL) {
                text2.setVisibility(View.VISIBLE);
                text2.setText(R.string.download_completed);
            } else if (item.mDuration > 0) {
                // Size is duration × bitrate ÷ 8 bytes, then ÷ 1024 ÷ 1024 for MB. For example, a
                // duration of 240 and a bitrate of 320000 give 9,600,000 bytes, shown as 9.2MB.
                // The product is computed in long before dividing.
                long bytes = item.mDuration * QualityUtils.toBitrate(item.mQuality) / 8;
                text2.setVisibility(View.VISIBLE);
                text2.setText(Strings.formatI18N("%1.1fMB", (bytes + 0.0f) / 1024 / 1024));
            } else {
                text2.setVisibility(View.GONE);
            }

            ImageView imgExclusive2 = (ImageView) convertView.findViewById(R.id.vip_icon);
            // The icon is shown only for quality value 0 and hidden for every other quality.
            imgExclusive2.setVisibility(item.mQuality != 0 ? View.GONE : View.VISIBLE);

            return convertView;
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
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped row index, matching positions in mItems.
            mSelectedPosition = which;
        }

        public QualityItem getSelectedItem() {
            // Returns null for -1 or any index outside the list, and DownloadAlertListener treats
            // that as no selection.
            return mSelectedPosition >= 0 && mSelectedPosition < mItems.size() ? mItems.get(mSelectedPosition) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Handles the OK button: it checks the activity and selection, refuses a quality that is
     * already downloaded, and otherwise reports the quality to mListener.
     */
    private static class DownloadAlertListener implements DialogInterface.OnClickListener {
        final Activity mActivity;
        final QualityAdapter mAdapter;
        final OnQualitySelectedListener mListener;
        final MusicDownloader.DownloadOne mDownloadOne;

        public DownloadAlertListener(Activity activity, MusicDownloader.DownloadOne downloadOne, QualityAdapter adapter,
                OnQualitySelectedListener listener) {
            mActivity = activity;
            mAdapter = adapter;
            mListener = listener;
            mDownloadOne = downloadOne;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A finishing activity, a missing adapter or no valid selection all end with the "no
            // song downloaded" toast instead of a callback.
            if (mActivity.isFinishing() || mAdapter == null || mAdapter.getSelectedItem() == null) {
                UIHelper.toastSafe(R.string.no_song_downloaded);
                return;
            }

            QualityItem qualityItem = mAdapter.getSelectedItem();
            // Reached when the user picks the downloaded row that the break in selectQuality left
            // at the end of the list.
            if (qualityItem.mStatus == FileStatus.STATUS_SUCCESSFUL) {
                UIHelper.toastSafe(R.string.download_completed);
                return;
            }

            if (mListener != null) {
                int quality = qualityItem.mQuality;
                mListener.onSelected(quality);
            }
        }
    }
}
