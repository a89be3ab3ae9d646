/*
 * Replaces DownloadManager's query and remove on top of Robolectric's shadow state. query pulls
 * the matching Request objects out of the cursor the parent builds, skips those whose status
 * shares no bit with the query's status filter, and writes one row per remaining request in the
 * fixed column order. remove lets the parent drop the requests first, then notifies the downloads
 * URI through the application's resolver.
 */
package com.miui.player.testing;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * The system DownloadManager: Robolectric's (its requests, their ids and the statuses a test
 * gives them) with what the platform's has beyond it: query answers with all the platform's
 * columns and keeps to the query's status filter, and remove tells the observers of
 * content://downloads/my_downloads. Set for every test in robolectric.properties.
 */
@Implements(DownloadManager.class)
public class ShadowSystemDownloads extends ShadowDownloadManager {
    /**
     * Column order of every row; the array passed to addRow in query lists its thirteen values in
     * this same order, so a column added here needs its value added there at the same place.
     */
    private static final String[] COLUMNS = {
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION,
            DownloadManager.COLUMN_URI, DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP,
            DownloadManager.COLUMN_MEDIAPROVIDER_URI, DownloadManager.COLUMN_LOCAL_FILENAME,
    };
    private static final Uri DOWNLOADS = Uri.parse("content://downloads/my_downloads");

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // The parent's cursor keeps its requests in a field named "requests"; reading it by
        // reflection gives the Request objects whose shadows hold id, status, size and
        // destination.
        List<DownloadManager.Request> requests = ReflectionHelpers.getField(super.query(query), "requests");
        // A bit mask of STATUS_* values, null when the query sets no filter. With
        // STATUS_SUCCESSFUL|STATUS_FAILED (8|16 = 24), a request in status 8 is kept and one in
        // status 2 (running) is skipped, since 2 & 24 is 0.
        Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (DownloadManager.Request request : requests) {
            ShadowRequest download = Shadow.extract(request);
            if (statuses != null && (download.getStatus() & statuses) == 0) {
                continue;
            }
            Uri local = download.getDestination();
            // Only a file: destination yields a path; the row then carries it as the local
            // filename and takes the file's last-modified time, which File gives as 0 for a
            // missing file. Other destinations get null and 0.
            String path = local != null && "file".equals(local.getScheme()) ? local.getPath() : null;
            cursor.addRow(new Object[] {download.getId(), text(download.getTitle()), text(download.getDescription()),
                    download.getUri().toString(), text(download.getMimeType()), download.getTotalSize(),
                    local != null ? local.toString() : null, download.getStatus(), 0, download.getBytesSoFar(),
                    path != null ? new File(path).lastModified() : 0L, null, path});
        }
        return cursor;
    }

    @Implementation
    @Override
    protected int remove(long... ids) {
        // The notify follows the removal, so an observer that requeries sees the rows already
        // gone.
        int removed = super.remove(ids);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(DOWNLOADS, null);
        return removed;
    }

    /**
     * Turns titles, descriptions and MIME types into Strings for the cursor row; null stays null.
     */
    private static String text(CharSequence text) {
        return text != null ? text.toString() : null;
    }
}
