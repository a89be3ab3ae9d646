/*
 * Binds one download row of the list from a DownloadInfo snapshot: the title, a size line, a
 * progress button and one of two status lines. bindView reads the DownloadViewholder that
 * MobileAdapter stored as the view's tag and hides the progress button while the hosting
 * MobileFragment is in edit mode. It attaches a click handler that pauses, resumes or restarts the
 * download through SystemDownloadHelper, according to the status seen at bind time. The private
 * helpers format sizes, dates, speeds and status messages for these views.
 */
package com.android.providers.downloads.ui.adapter.viewcontroller;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.providers.downloads.ui.fragment.MobileFragment;
import com.android.providers.downloads.ui.loader.DownloadInfo;
import com.android.providers.downloads.ui.utils.CursorUtils;
import com.android.providers.downloads.ui.utils.DialogUtils;
import com.android.providers.downloads.ui.utils.DownloadUtils;
import com.android.providers.downloads.ui.utils.SystemDownloadHelper;
import com.android.providers.downloads.ui.view.HoloDownloadProgressBar;
import com.android.providers.downloads.ui.view.RoundedImageView;
import com.miui.player.R;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MusicTrackEvent;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public class DownloadViewController extends ViewController {

    private static final String TAG = DownloadViewController.class.getSimpleName();
    /**
     * Short date style for the default locale, used for items last modified before today.
     */
    private DateFormat mDateFormat;
    /**
     * Static, so it is shared by every controller instance; bindView removes an id once its
     * download succeeds or leaves the pending and running states.
     */
    private static final Set<Long> speedUpSet = new HashSet<Long>();

    public DownloadViewController(Context mContext, Fragment mFragment, int mViewType) {
        super(mContext, mFragment, mViewType);
        mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    }

    @Override
    public void bindView(View view, Context context, DownloadInfo downloadInfo) {
        final DownloadViewholder viewHolder = (DownloadViewholder) view.getTag();
        if (null != viewHolder) {
            final long downloadId = downloadInfo.mDownloadId;
            final int status = downloadInfo.mStatus;
            final int reason = downloadInfo.mReason;

            String title = downloadInfo.mTitle;
            // Clearing first drops any bitmap left from a recycled row before the default icon is
            // set.
            viewHolder.mIvApp.setImageBitmap(null);
            retrieveAndSetIcon(viewHolder.mIvApp);
            // Empty titles fall back to a placeholder string; mTitle must be non-null for this
            // check.
            if (title.isEmpty()){
                title = mContext.getResources().getString(R.string.missing_title);
            }
            // Finished and unfinished items use separate title views, so exactly one is visible
            // per row; both visibilities are set because rows are recycled.
            if (status == DownloadManager.STATUS_SUCCESSFUL){
                viewHolder.mTvdownloadingTitle.setVisibility(View.GONE);
                viewHolder.mTvdownloadedTitle.setVisibility(View.VISIBLE);
                viewHolder.mTvdownloadedTitle.setText(title);
            } else {
                viewHolder.mTvdownloadingTitle.setVisibility(View.VISIBLE);
                viewHolder.mTvdownloadedTitle.setVisibility(View.GONE);
                viewHolder.mTvdownloadingTitle.setText(title);
            }

            String sizeText = getSizeText(downloadInfo);
            if (viewHolder.mTvsize != null) {
                viewHolder.mTvsize.setText(sizeText);
                viewHolder.mTvsize.setVisibility(View.VISIBLE);
            }
            boolean editable = false;
            // Edit mode is read from the fragment on every bind, so toggling it needs the list to
            // rebind before the button hides or shows.
            if (mFragment instanceof MobileFragment) {
                editable = ((MobileFragment) mFragment).isEditable();
            }
            if (editable) {
                viewHolder.mProgressBar.setVisibility(View.GONE);
            } else {
                viewHolder.mProgressBar.setVisibility(View.VISIBLE);
            }
            // For a successful download this also hides the button, overriding the visibility just
            // set.
            setProgressBarStatus(viewHolder.mProgressBar, status, reason);
            long mDownloadTotalBytes = downloadInfo.mTotalBytes;
            long mDownloadCurrentBytes = downloadInfo.mCurrentBytes;
            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                speedUpSet.remove(downloadId);
                viewHolder.mTvdate.setVisibility(View.INVISIBLE);
                viewHolder.newDate.setVisibility(View.INVISIBLE);
            } else {
                // A negative total is treated as unknown and clamped to zero, which forces the
                // percentage to 0 below.
                if (mDownloadTotalBytes < 0) {
                    mDownloadTotalBytes = 0;
                }
                // Integer division keeps whole percents, then dividing by 100 gives a fraction.
                // Example: 250 of 1000 bytes gives 25000 / 1000 = 25, so 0.25; 5 of 1000 bytes
                // gives 500 / 1000 = 0.
                float downloadPercent = mDownloadTotalBytes > 0 && mDownloadCurrentBytes > 0 ? (float) (mDownloadCurrentBytes * 100 / mDownloadTotalBytes) / 100.0f : 0;
                // Any started download shows at least 0.01, so the 5-of-1000 case above still
                // shows a sliver of progress.
                if (downloadPercent < 0.01f && mDownloadCurrentBytes > 0) {
                    downloadPercent = 0.01f;
                }

                viewHolder.mProgressBar.setProgress(downloadPercent);
                // The listener captures status and reason from this bind, so a click acts on the
                // state last bound, not on the live download; a rebind replaces the listener.
                viewHolder.mProgressBar.setOnClickListener(new View.OnClickListener() {
                    int bypassValue  = 0;
                    long currentBytes = downloadInfo.mCurrentBytes;
                    long totalBytes = downloadInfo.mTotalBytes;
                    @Override
                    public void onClick(View v) {
                        // Running and pending downloads are paused; the event is counted before
                        // the pause is requested.
                        if (DownloadManager.STATUS_RUNNING == status || DownloadManager.STATUS_PENDING == status) {
                            MusicTrackEvent.buildCount("downloadmanager_pause_one", MusicTrackEvent.TO_ALL).apply();
                            SystemDownloadHelper.pauseDownload(downloadId);
                        } else if (DownloadManager.STATUS_PAUSED == status) {
                            if (reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI) {
                                // The cast requires the button's context to be an Activity; the
                                // dialog receives the download id.
                                DialogUtils.showDownloadTrafficDialog((Activity) v.getContext(), downloadId);
                            } else if (reason == 7) {
                                // paused in power save mode
                                Toast.makeText(mContext, R.string.paused_in_power_save_mode, Toast.LENGTH_SHORT).show();
                            } else if (!NetworkUtil.isActive(mContext)) {
                                // Resume is not attempted without an active network; the toast is
                                // the only feedback.
                                Toast.makeText(mContext, R.string.retry_after_network_available, Toast.LENGTH_SHORT).show();
                            } else {
                                SystemDownloadHelper.resumeDownload(downloadId);
                            }
                        } else if (DownloadManager.STATUS_FAILED == status) {
                            Cursor downloadCursor = null;
                            try {
                                // The lookup checks that a row for the download still exists
                                // before restarting; no row, a closed cursor or an exception means
                                // nothing is restarted.
                                downloadCursor = CursorUtils.getStatusByDownloadId(downloadId, mContext);
                                if ((downloadCursor != null) && (!downloadCursor.isClosed()) && downloadCursor.moveToFirst()) {
                                    if (DownloadManager.STATUS_FAILED == downloadInfo.mStatus) {
                                        MusicTrackEvent.buildCount("downloadmanager_restart_one", MusicTrackEvent.TO_ALL).apply();
                                        SystemDownloadHelper.restartDownload(downloadId);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                // Closed in finally so the cursor is released even when the lookup
                                // or the restart throws.
                                if ((downloadCursor != null) && (!downloadCursor.isClosed())) {
                                    downloadCursor.close();
                                }
                            }
                        }
                    }

                });

                // Pending items, and running items with no bytes and no reported speed, share the
                // waiting text in mTvdate; newDate is reserved for the speed.
                if (DownloadManager.STATUS_PENDING == status) {
                    String str = mContext.getString(R.string.download_wait_connect);
                    setTextForViewAndColor(viewHolder.mTvdate, str, -1);
                    viewHolder.newDate.setVisibility(View.INVISIBLE);
                } else if (DownloadManager.STATUS_RUNNING == status) {
                    long mCurrentSpeed = 0;
                    // Speed stays 0 when the helper reports no speed support, so a running item
                    // that has bytes shows the speed text for 0.
                    if (SystemDownloadHelper.isSupportDisplaySpeed()) {
                        mCurrentSpeed = downloadInfo.mCurrentSpeed;
                    }
                    if (0 == mCurrentSpeed && 0 == mDownloadCurrentBytes) {
                        String str = mContext.getString(R.string.download_wait_connect);
                        setTextForViewAndColor(viewHolder.mTvdate, str, -1);
                        viewHolder.newDate.setVisibility(View.INVISIBLE);
                    } else {
                        String speedStr = getSpeedString(mCurrentSpeed, false);
                        setTextForViewAndColor(viewHolder.newDate, speedStr, -1);
                        viewHolder.mTvdate.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Paused, failed and any other status show a message from getStatusString
                    // instead.
                    speedUpSet.remove(downloadId);
                    String statusText = getStatusString(status, reason);
                    viewHolder.newDate.setVisibility(View.INVISIBLE);
                    setTextForViewAndColor(viewHolder.mTvdate, statusText, -1);
                }
            }

        }

    }

    /**
     * Returns the text after the last dot of the path, or null when the path is empty, has no dot,
     * has its last dot inside a directory name, or ends with a dot. Example: "/music/a.mp3" gives
     * "mp3", while "/a.b/song" and "/music/a." give null.
     */
    private String getExtension(String mimeType, String dataPath) {
        if (!TextUtils.isEmpty(dataPath)) {
            boolean missingExtension;
            int lastDot = dataPath.lastIndexOf(".");
            if (lastDot < 0) {
                missingExtension = true;
            } else {
                int lastSlash = dataPath.lastIndexOf(File.separator);
                if (lastSlash >= lastDot) {
                    missingExtension = true;
                } else if (lastDot == (dataPath.length() - 1)) {
                    missingExtension = true;
                } else {
                    missingExtension = false;
                }
            }
            if (!missingExtension) {
                return dataPath.substring(lastDot + 1);
            }
        }
        return null;
    }


    /**
     * Builds the size line by status. Success gives "total | date"; other statuses give
     * "current/total", or "current/" plus the unknown-size text when total is 0. A negative total
     * gives the unknown-size form for any status, and status -1 with a non-negative total leaves
     * the line empty.
     */
    private String getSizeText(DownloadInfo downloadInfo) {
        final int mStatus = downloadInfo.mStatus;
        final long mDownloadCurrentBytes = downloadInfo.mCurrentBytes;
        final long mDownloadTotalBytes = downloadInfo.mTotalBytes;
        String sizeText = "";
        if (mDownloadTotalBytes >= 0) {
            if (mStatus == DownloadManager.STATUS_SUCCESSFUL) {
                // If formatting throws, the line keeps what was built so far: empty, or the size
                // without the date.
                try {
                    sizeText = DownloadUtils.convertFileSize(mDownloadTotalBytes, 1);
                    // add Date
                    String DateStr = getDateString(downloadInfo);
                    sizeText = sizeText + " | " + DateStr;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (mStatus != -1) {
                if (mDownloadTotalBytes > 0) {
                    sizeText = DownloadUtils.convertFileSize(mDownloadCurrentBytes, 1) + "/"
                            + DownloadUtils.convertFileSize(mDownloadTotalBytes, 1);
                } else {
                    String str = mContext.getString(R.string.download_filesize_unknown);
                    sizeText = DownloadUtils.convertFileSize(mDownloadCurrentBytes, 1) + "/" + str;
                }
            }
        } else {
            String str = mContext.getString(R.string.download_filesize_unknown);
            sizeText = DownloadUtils.convertFileSize(mDownloadCurrentBytes, 1) + "/" + str;
        }
        return sizeText;
    }

    /**
     * Items modified before local midnight show a short date; items from today show only the time,
     * in 12- or 24-hour form following the device setting.
     */
    private String getDateString(DownloadInfo downloadInfo) {
        Date d = new Date(downloadInfo.mLastModify);
        String DateStr;
        if (d.before(getStartOfToday())) {
            DateStr = mDateFormat.format(d);
        } else {
            boolean b = android.text.format.DateFormat.is24HourFormat(mContext);
            DateStr = DateUtils.formatDateTime(mContext, d.getTime(), b ? DateUtils.FORMAT_SHOW_TIME |
                    DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);
        }
        return DateStr;
    }

    /**
     * Midnight at the start of the current day in the default time zone, used as the cutoff in
     * getDateString.
     */
    private Date getStartOfToday() {
        final Calendar today = new GregorianCalendar();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    private void setProgressBarStatus(HoloDownloadProgressBar holoDownloadProgressBar, int status, int reason) {
        if (holoDownloadProgressBar == null) {
            return;
        }
        // progress bar states: 0 normal, 1 paused, 2 failed
        switch (status) {
            case DownloadManager.STATUS_PAUSED:
                holoDownloadProgressBar.setDownloadStatus(1);
                break;
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
                holoDownloadProgressBar.setDownloadStatus(0);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                holoDownloadProgressBar.setVisibility(View.GONE);
                break;
            case DownloadManager.STATUS_FAILED:
                holoDownloadProgressBar.setDownloadStatus(2);
                break;
            default:
                break;
        }
    }

    private void setTextForViewAndColor(TextView textView, String text, int color) {
        if (textView == null) {
            return;
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
        // Color -1 means no explicit color: the secondary text appearance is applied instead, with
        // the size taken from a dimension resource. The size is set after setTextAppearance so it
        // wins over any size the appearance sets.
        if (color != -1) {
            textView.setTextColor(color);
        } else {
            float size = mContext.getResources().getDimension(R.dimen.download_info_text_size);
            textView.setTextAppearance(mContext, R.style.TextAppearance_List_Secondary);
            // getDimension returns pixels while the one-argument setTextSize takes sp, hence the
            // conversion.
            textView.setTextSize(px2sp(mContext, size));
        }
    }

    /**
     * Rounds to nearest: 42 px at scaledDensity 3.0 gives 14 + 0.5 = 14.5, truncated to 14; 40 px
     * gives 13.33 + 0.5 = 13.83, truncated to 13.
     */
    public static int px2sp(Context context, float value) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (value / fontScale + 0.5F);
    }

    private String getSpeedString(long curSpeed, boolean addPrefix) {
        String speedStr = "";
        // one decimal place between 1 MB/s and 10 MB/s
        if (curSpeed >= 1048576L && curSpeed < 10485760L) {
            speedStr = DownloadUtils.convertFileSize(curSpeed, 1) + "/s";
        } else {
            // Speeds below 1 MB/s or from 10 MB/s up use the 0 form.
            speedStr = DownloadUtils.convertFileSize(curSpeed, 0) + "/s";
        }
        if (addPrefix) {
            speedStr = "(+" + speedStr + ")";
        }
        return speedStr;
    }

    /**
     * Maps status and reason to a localized message. Unrecognised paused reasons fall back to the
     * unknown-pause text, any failure other than insufficient space gets the generic error, and an
     * unrecognised status gets an empty string.
     */
    private String getStatusString(int status, int reason) {
        switch (status) {
            case DownloadManager.STATUS_PENDING:
                return mContext.getString(R.string.download_wait_connect);
            case DownloadManager.STATUS_RUNNING:
                return mContext.getString(R.string.download_running);
            case DownloadManager.STATUS_PAUSED:
                switch (reason) {
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        return mContext.getString(R.string.paused_waiting_to_retry);
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        return mContext.getString(R.string.paused_waiting_for_network);
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        return mContext.getString(R.string.paused_queued_for_wifi);
                    case DownloadManager.PAUSED_UNKNOWN:
                        return mContext.getString(R.string.paused_unknown);
                    case 5:
                        return mContext.getString(R.string.paused_by_app);
                    case 6:
                        return mContext.getString(R.string.paused_insufficient_space);
                    case 7:
                        return mContext.getString(R.string.paused_in_power_save_mode);
                    default:
                        return mContext.getString(R.string.paused_unknown);
                }
            case DownloadManager.STATUS_SUCCESSFUL:
                return mContext.getString(R.string.download_success);
            case DownloadManager.STATUS_FAILED:
                switch (reason) {
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        return mContext.getString(R.string.download_error_insufficient_space);
                    default:
                        return mContext.getString(R.string.download_error);
                }
            default:
                return "";
        }
    }

    /**
     * Every row gets the same rounded music icon; the cast requires the layout's download_icon
     * view to be a RoundedImageView.
     */
    private void retrieveAndSetIcon(ImageView ivApp) {
        RoundedImageView icon = (RoundedImageView) ivApp;
        icon.setHasRoundAngle(true);
        icon.setImageResource(R.drawable.app_music);
    }

    /**
     * Filled once by MobileAdapter.createDownloadView and reused with the view; bindView does not
     * touch mCheckBox.
     */
    public static class DownloadViewholder {
        public ImageView mIvApp;
        public TextView mTvdownloadingTitle;
        public TextView mTvdownloadedTitle;
        public TextView mTvsize;
        public TextView mTvdate;
        public TextView newDate;
        public HoloDownloadProgressBar mProgressBar;
        public CheckBox mCheckBox;
    }
}
