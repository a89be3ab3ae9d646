/*
 * Builds DownloadManager queries, filtered either by a status bitmask or by one download id, and
 * returns the resulting Cursor. Both query paths return null when the download service is
 * unavailable, and the caller owns any non-null Cursor and must close it.
 */
package com.android.providers.downloads.ui.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

public class CursorUtils {
    
    /**
     * The statuses are OR-ed into one bitmask, so the cursor holds every download that has not
     * succeeded, failed ones included.
     */
    public static Cursor getCursorByDownloading(Context context){
        return getCursorByDownloadStatus(context,
                DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING
                        | DownloadManager.STATUS_FAILED);
    }
    public static Cursor getCursorByDownloaded(Context context){
        return getCursorByDownloadStatus(context,DownloadManager.STATUS_SUCCESSFUL);
    }
    
    /**
     * The status argument is read as a bitmask of DownloadManager.STATUS_* flags. The method
     * returns null rather than throwing when getSystemService yields no DownloadManager.
     */
    public static Cursor getCursorByDownloadStatus(Context context,int stuats){
        Cursor cursor = null;
        DownloadManager dm = null;
        DownloadManager.Query querying = new DownloadManager.Query(); 
        querying.setFilterByStatus(stuats); 
        dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm != null){
            cursor = dm.query(querying);
        } 
        return cursor;
    }
    
    /**
     * The id filter yields at most one row, so callers read the status of that single download
     * from the first row.
     */
    public static Cursor getStatusByDownloadId(long downloadId,Context context){
        Cursor cursor = null;
        DownloadManager dm = null;
        DownloadManager.Query querying = new DownloadManager.Query(); 
        querying.setFilterById(downloadId); 
        dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm != null){
            cursor = dm.query(querying);
        }
        return cursor;
    }
}
