/*
 * Hides a download backend behind one shared instance. Callers enqueue files, query cursors, and
 * read those cursors through the column names, status codes and broadcast action names this type
 * supplies, instead of hard-coding a backend's constants. The instance lives in the nested Holder
 * class, which the JVM initialises only on the first getInstance call, so the
 * MiuiDownloadManagerHelper is created lazily without explicit locking.
 */
package com.miui.player.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

public abstract class DownloadManagerHelper {
    public abstract long enqueue(File apkFile, String url, boolean shouldCheck);

    public abstract String getStatusColumnName();

    public abstract String getBytesDownloadedSoFarColumnName();

    public abstract String getTotalSizeBytesColumnName();

    public abstract String getLocalUriColumnName();

    public abstract int getPendingStatusValue();

    public abstract int getPausedStatusValue();

    public abstract int getRunningStatusValue();

    public abstract int getSuccessfulStatusValue();

    public abstract int getFailedStatusValue();

    public abstract String getUriColumnName();

    public abstract String getExtraDownloadIdColumnName();

    public abstract String getDownloadCompleteActionName();

    public abstract String getDownloadDeletedActionName();

    public abstract Cursor queryDownloadFilterById(long id);

    public abstract Cursor queryDownloadFilterByStatus(int filterFlags);

    public abstract int getRecentFinishedCount();

    public abstract int getFinishedCount();

    public abstract Uri getDownloadUri();

    public abstract void startDownloadManagerUI(Context context, boolean newTaskWhenLaunch);

    public abstract void init();

    public abstract void terminate();

    public static class Holder {
        /**
         * Public and non-final, so getInstance returns whatever is assigned here at the time of
         * the call.
         */
        public static DownloadManagerHelper sInstance = new MiuiDownloadManagerHelper();
    }

    public static DownloadManagerHelper getInstance() {
        return Holder.sInstance;
    }
}
