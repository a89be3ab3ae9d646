/*
 * Deletes a batch of downloads off the main thread while a non-cancelable progress dialog counts
 * them, then dismisses the dialog and shows a toast with the total. startDownloadTask builds the
 * task, whose constructor shows the dialog at once, and queues it on the serial executor so
 * batches run one after another. doInBackground removes each entry through SystemDownloadHelper
 * and publishes its zero-based index. onProgressUpdate and onPostExecute run on the main thread
 * and return early when the activity is gone or finishing.
 */
package com.android.providers.downloads.ui.loader;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.android.providers.downloads.ui.utils.SystemDownloadHelper;
import com.miui.player.R;
import com.miui.player.component.dialog.ProgressDialog;
import com.xiaomi.music.util.MusicLog;

import java.lang.ref.WeakReference;

public class DeleteDownloadsTask extends AsyncTask<Void, Integer, Integer> {

    private static String TAG = "DeleteDownloadsTask";

    /**
     * Held weakly so a long deletion does not keep a closed activity alive.
     */
    private WeakReference<Activity> mActivityWkRef;
    private ProgressDialog mDeleteDialog;
    private Fragment mFragment;
    private boolean delFile;
    private DownloadInfo[] mDownloadInfo;

    /**
     * Does nothing for a null activity. Otherwise it must be called on the main thread, since
     * AsyncTask requires execution to start there and the constructor shows a dialog fragment.
     */
    public static void startDownloadTask(FragmentActivity activity, Fragment
            fragment, boolean delFile, DownloadInfo... downloadInfo) {
        if (activity == null) {
            return;
        }
        DeleteDownloadsTask deleteDownloadsTask = new DeleteDownloadsTask(activity,
                fragment, delFile, downloadInfo);
        deleteDownloadsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private DeleteDownloadsTask(FragmentActivity activity,
                                Fragment fragment,
                                boolean delFile,
                                DownloadInfo... downloadInfo) {
        mActivityWkRef = new WeakReference<>(activity);
        mFragment = fragment;
        this.delFile = delFile;
        mDownloadInfo = downloadInfo;
        showProgressDialog(activity);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int downloadedCount;
        // With entries, it returns the number processed. With none, it deletes nothing and returns
        // -1.
        if (mDownloadInfo.length > 0) {
            downloadedCount = 0;
            for (DownloadInfo downloadInfo : mDownloadInfo) {
                SystemDownloadHelper.deleteDownload(downloadInfo.mDownloadId, delFile,
                        downloadInfo.mFilePath);
                // The index is published before the increment: the first entry publishes 0, which
                // onProgressUpdate shows as 1.
                publishProgress(downloadedCount);
                downloadedCount++;
            }
            return downloadedCount;
        } else {
            return -1;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        Activity activity = mActivityWkRef.get();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            MusicLog.d(TAG, "onProgressUpdate::isFinished");
            return;
        }
        // The message is updated only while the fragment is attached; otherwise the update is
        // skipped.
        if (mFragment.isAdded()) {
            // Turns the zero-based index into a count, e.g. index 2 becomes 3 deleted tasks.
            values[0] = values[0] + 1;
            String text = activity.getResources().getQuantityString(
                    R.plurals.download_info_count_deleted_tasks, values[0], values[0]);
            mDeleteDialog.setMessage(text);
        }
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        Activity activity = mActivityWkRef.get();
        if (activity == null) {
            return;
        }
        // A finishing activity returns here, so neither the dismiss nor the toast below happens.
        if (activity.isFinishing()) {
            MusicLog.d(TAG, "onPostExecute::isFinished");
            return;
        }

        if (mDeleteDialog != null) {
            // dismissAllowingStateLoss does not throw after the activity's state has been saved,
            // unlike a plain dismiss.
            mDeleteDialog.dismissAllowingStateLoss();
        }
        int downloadNum;
        // A null result is treated as zero deleted items.
        if (integer == null) {
            downloadNum = 0;
        } else {
            downloadNum = integer;
        }
        Toast.makeText(activity,
                activity.getResources().getQuantityString(
                        R.plurals.download_info_count_deleted_tasks,
                        downloadNum, downloadNum), Toast.LENGTH_SHORT).show();
    }

    private void showProgressDialog(FragmentActivity activity) {
        ProgressDialog.DialogArgs dialogArgs = new ProgressDialog.DialogArgs();
        // Non-cancelable, so the dialog stays up until onPostExecute dismisses it.
        dialogArgs.cancelable = false;
        dialogArgs.message = activity.getString(R.string.download_info_start_deleted_tasks);
        mDeleteDialog = new ProgressDialog();
        mDeleteDialog.setDialogArgs(dialogArgs);
        mDeleteDialog.show(activity.getSupportFragmentManager());
    }

}
