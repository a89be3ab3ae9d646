/*
 * Adapts the platform DownloadManager to the DownloadManagerHelper contract used elsewhere in the
 * player. Column-name and status getters return DownloadManager's own constants, so cursors from
 * the query methods can be read with them directly. enqueue turns a song URL and target file into
 * a visible, notified request and returns its id, while the query methods build a
 * DownloadManager.Query filtered by id or status. init and terminate do nothing, so callers need
 * no setup or teardown order.
 */
package com.miui.player.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.android.providers.downloads.ui.DownloadList;
import com.miui.player.app.ApplicationHelper;

import java.io.File;

class MiuiDownloadManagerHelper extends DownloadManagerHelper {

    /**
     * Looked up once in the constructor from the application-wide context returned by
     * ApplicationHelper; every enqueue and query call goes through this instance.
     */
    private final DownloadManager mDownloadManager;

    MiuiDownloadManagerHelper() {
        mDownloadManager = (DownloadManager) ApplicationHelper.instance().getContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void init() {
        //Do Nothing
    }

    @Override
    public void terminate() {
        //Do Nothing
    }

    @Override
    public String getTotalSizeBytesColumnName() {
        return DownloadManager.COLUMN_TOTAL_SIZE_BYTES;
    }

    @Override
    public String getBytesDownloadedSoFarColumnName() {
        return DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR;
    }

    @Override
    public String getStatusColumnName() {
        return DownloadManager.COLUMN_STATUS;
    }

    @Override
    public String getUriColumnName() {
        return DownloadManager.COLUMN_URI;
    }

    @Override
    public String getLocalUriColumnName() {
        return DownloadManager.COLUMN_LOCAL_URI;
    }

    @Override
    public int getPendingStatusValue() {
        return DownloadManager.STATUS_PENDING;
    }

    @Override
    public int getRunningStatusValue() {
        return DownloadManager.STATUS_RUNNING;
    }

    @Override
    public int getPausedStatusValue() {
        return DownloadManager.STATUS_PAUSED;
    }

    @Override
    public int getSuccessfulStatusValue() {
        return DownloadManager.STATUS_SUCCESSFUL;
    }

    @Override
    public int getFailedStatusValue() {
        return DownloadManager.STATUS_FAILED;
    }

    @Override
    public String getExtraDownloadIdColumnName() {
        // Literal key with the same value as DownloadManager.EXTRA_DOWNLOAD_ID, the extra that
        // carries the id in the completion broadcast.
        return "extra_download_id";
    }

    @Override
    public String getDownloadCompleteActionName() {
        return DownloadManager.ACTION_DOWNLOAD_COMPLETE;
    }

    @Override
    public long enqueue(File file, String songUrl, boolean recommended) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(songUrl));
        request.setDestinationUri(Uri.fromFile(file));
        // The download shows a progress notification and is listed in the system downloads UI,
        // titled with the file name.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(file.getName());
        request.setVisibleInDownloadsUi(true);
        // MIME type comes from the URL's extension, for example ".../a.mp3" gives "mp3" and then
        // "audio/mpeg"; an unknown extension yields null from MimeTypeMap.
        String extension = MimeTypeMap.getFileExtensionFromUrl(songUrl);
        request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Stays 0 when enqueue throws, since the exception is only printed, so callers get 0
        // instead of an id.
        long downloadId = 0;
        try {
            downloadId = mDownloadManager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloadId;
    }

    @Override
    public Cursor queryDownloadFilterById(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        // The returned cursor belongs to the caller, who must close it.
        query.setFilterById(downloadId);
        return mDownloadManager.query(query);
    }

    @Override
    public Cursor queryDownloadFilterByStatus(int status) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(status);
        return mDownloadManager.query(query);
    }

    @Override
    public int getFinishedCount() {
        //TODO: download manager need provide the real satus query here
        return 0;
    }

    @Override
    public int getRecentFinishedCount() {
        //TODO: download manager need provide the real satus query here
        return 0;
    }

    @Override
    public void startDownloadManagerUI(Context context, boolean newTask) {
        Intent intent = new Intent();
        // Opens the DownloadList activity by explicit class rather than by action.
        intent.setClass(context, DownloadList.class);
        if (newTask) {
            // NEW_TASK lets a non-activity context start the screen; MULTIPLE_TASK starts a
            // separate task even when one already exists.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public Uri getDownloadUri() {
        // Base content URI of the downloads provider, given as a literal string.
        return Uri.parse("content://downloads/my_downloads");
    }

    @Override
    public String getDownloadDeletedActionName() {
        return "android.intent.action.DOWNLOAD_DELETED";
    }

}
