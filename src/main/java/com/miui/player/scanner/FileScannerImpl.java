/*
 * Synchronizes the scanned-audio and folder tables with the file system for one file or one
 * directory tree. Each scan first clears the per-scan state, then preScan loads the stored rows
 * under the path into path-keyed maps and queues deletes for rows whose files are gone. The
 * traversal then reports each entry to MyFileScannerClient. The client compares modification
 * times, parses tags and queues either an update by row id or an insert. postScan applies the work
 * in a fixed order: prefix deletes, queued operations, folder inserts, then file inserts. trim is
 * a separate sweep that removes rows for missing paths across both whole tables.
 */
package com.miui.player.scanner;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.scanner.parser.FileParseResult;
import com.miui.player.scanner.parser.FileParserFactory;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.scanner.FileScanner;
import com.xiaomi.music.scanner.FileScannerClient;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.CharsetUtils;
import com.xiaomi.music.util.CollectionHelper;
import com.xiaomi.music.util.FileNameUtils;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Numbers;
import com.xiaomi.music.util.Strings;
import com.xiaomi.music.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All scan state lives in the instance fields below and is reset by clearMaps at the start of each
 * scan, so after a call they describe only the most recent scan.
 */
class FileScannerImpl extends FileScanner implements FileScannerConstants {
    private static final String TAG = "FileScannerImpl-java";
    /**
     * Set by each scan entry point. When true, MyFileScannerClient.scanFile reprocesses entries
     * whose modification time is unchanged, and getLastModifyFromDB reports 0 for every path.
     */
    private boolean mForceScan = false;

    private final FileScanStrategy mStrategy = FileScanStrategy.getInstance();
    private final MyFileScannerClient mClient = new MyFileScannerClient();

    /**
     * Stored folder rows keyed by absolute path, filled by preScan only for directory scans and
     * only for folders that still exist.
     */
    private Map<String, FolderEntry> mFoldersMap = Maps.newLinkedHashMap();
    /**
     * Stored file rows keyed by absolute path, holding what preScan found; endFile compares a
     * fresh parse against these snapshots to decide whether an update is needed.
     */
    private Map<String, FileEntry> mFilesMap = Maps.newLinkedHashMap();
    /**
     * Directories reported with the scanDelete flag; postScan deletes every scanned-audio row
     * under them, except whitelisted paths.
     */
    private List<String> mDeletePaths = Lists.newArrayList();
    /**
     * Deletes queued by preScan and updates queued by endFile, applied together in postScan after
     * the prefix deletes.
     */
    private List<ContentProviderOperation> mOperationList = Lists.newArrayList();
    private List<ContentValues> mFolderInsertValues = Lists.newArrayList();
    /**
     * Pending file inserts; endFile flushes this list early once it reaches MAX_APPLY_BATCH, so it
     * never holds more than that many at a time.
     */
    private List<ContentValues> mFileInsertValues = Lists.newArrayList();
    /**
     * Number of file rows already inserted by endFile's early flushes. scanDirectory adds it to
     * the pending count so its result covers the whole scan.
     */
    private int mFlushedFileCount = 0;

    protected FileScannerImpl() {
    }

    /**
     * Callers obtain scanners here because the constructor is protected.
     */
    public static FileScanner create() {
        return new JavaFileScannerImpl();
    }

    @Override
    protected int processDirectory(String path, FileScannerClient client) {
        return 0;
    }

    @Override
    protected int processFile(String path, FileScannerClient client) {
        return 0;
    }

    @Override
    public int scanFile(Context context, String path, boolean forceScan) {
        MusicLog.d(TAG, "----scan file: path=" + path);
        // Stored before the empty-path check, so it is updated even when the call returns early.
        mForceScan = forceScan;
        // An empty path returns 0 before any state is cleared or any query runs.
        if (TextUtils.isEmpty(path)) {
            MusicLog.w(TAG, "----ScanFile fail, the path is empty.");
            return 0;
        }

        long start = System.currentTimeMillis();
        clearMaps();
        // Passing null for the folder map skips the folder query; the file query then matches only
        // the row whose _data equals this exact path.
        preScan(context, path, false, null, mFilesMap);
        File scanFile = new File(path);
        // preScan has already queued deletes for a row whose file is missing, so postScan still
        // runs to apply them before returning 0.
        if (!scanFile.exists()) {
            MusicLog.w(TAG, "----ScanFile skip, the file doesn't exist.");
            postScan(context);
            return 0;
        }
        // The time is converted to whole seconds to match the stored date_modified values. For
        // example, 12345 ms becomes 12 s, because integer division truncates.
        mClient.scanFile(path, scanFile.lastModified() / DateUtils.SECOND_IN_MILLIS, scanFile.length(), false, false);
        postScan(context);
        // Counts only newly inserted rows; a file that already had a row and was updated adds 0.
        return mFileInsertValues.size();
    }

    @Override
    public int scanDirectory(Context context, String path, boolean forceScan) {
        MusicLog.i(TAG, "----start to scanDirectory:" + path);
        mForceScan = forceScan;
        if (TextUtils.isEmpty(path)) {
            MusicLog.w(TAG, "----ScanDirectory fail, the dir is empty.");
            return 0;
        }

        long start = SystemClock.elapsedRealtime();
        clearMaps();
        // Loads both the folder rows and the file rows under the path before the traversal starts,
        // because the client looks entries up in these maps during the walk.
        preScan(context, path, true, mFoldersMap, mFilesMap);

        long afterPreScanTime = SystemClock.elapsedRealtime();
        // The traversal reports each entry to mClient, which queues its work in the shared lists
        // that postScan then drains.
        processDirectory(path, mClient);
        long afterProcessDirectoryTime = SystemClock.elapsedRealtime();
        postScan(context);
        MusicLog.d(TAG, "----end to scanDirectory:" + path + ", cost " + (SystemClock.elapsedRealtime() - start) + "ms");
        // Early flushes have already cleared mFileInsertValues, so the flushed count must be
        // added. For example, 30 flushed and 7 pending gives 37.
        return mFileInsertValues.size() + mFlushedFileCount;
    }

    /**
     * Required at the start of every scan because the fields persist across calls; it also zeroes
     * the flushed-insert counter.
     */
    private void clearMaps() {
        mFoldersMap.clear();
        mFilesMap.clear();
        mDeletePaths.clear();
        mOperationList.clear();
        mFolderInsertValues.clear();
        mFileInsertValues.clear();
        mFlushedFileCount = 0;
    }

    /**
     * Pages through each table with keyset paging. Each query asks for rows with _id greater than
     * the last _id seen, limited to QUERY_COUNT_LIMIT. For example, if the first page (_id>0)
     * returns 200 rows and the last has _id 431, the next query uses _id>431. A page with fewer
     * than 200 rows ends the loop. Rows whose path is gone are turned into queued deletes instead
     * of map entries.
     */
    private void preScan(Context context, String path, boolean scanDirectory,
            Map<String, FolderEntry> foldersMap, Map<String, FileEntry> filesMap) {
        long start = System.currentTimeMillis();
        // The folder table is read only for directory scans that supply a map.
        if (scanDirectory && foldersMap != null) {
            final String[] projection = new String[] {
                    "_id",
                    "_data",
                    "date_modified"};
            int rowId = 0;
            while (true) {
                // The filter keeps rows whose _data matches the scanned path as built by
                // SqlUtils.pathLikeWhere. The first placeholder carries the paging cursor.
                String where = "_id>? AND "
                        + SqlUtils.pathLikeWhere(Arrays.asList(path), "_data", false);
                String lastRowId = Integer.toString(rowId);
                Cursor cursor = null;
                try {
                    cursor = SqlUtils.query(context, MusicStoreBase.Folders.URI,
                            projection, where, new String[]{lastRowId},
                            null, QUERY_COUNT_LIMIT);

                    // A null or empty cursor means no more rows, and the loop stops.
                    if (cursor == null || cursor.getCount() == 0) {
                        break;
                    }

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Updated on every row so that the next page starts after the last row of
                        // this one.
                        rowId = cursor.getInt(0);
                        String folderPath = cursor.getString(1);
                        // A folder that no longer exists is deleted by its path. An existing one
                        // is remembered with its stored date_modified for later comparison.
                        if (!new File(folderPath).exists()) {
                            ContentProviderOperation.Builder builder = ContentProviderOperation
                                    .newDelete(MusicStoreBase.Folders.URI);
                            builder.withSelection("_data=?", new String[] {folderPath});
                            mOperationList.add(builder.build());
                        } else {
                            foldersMap.put(folderPath,
                                    FolderEntry.newFolderEntry(rowId, folderPath, cursor.getLong(2)));
                        }
                        cursor.moveToNext();
                    }

                    // A short page is the last page, which saves one extra empty query.
                    int queryCount = cursor.getCount();
                    if (queryCount < QUERY_COUNT_LIMIT) {
                        break;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            MusicLog.i(TAG, "preScan folders size=" + foldersMap.size());
        }

        if (filesMap != null) {
            final String[] cols = new String[] {
                    "_id",
                    "_data",
                    "date_modified",
                    "title",
                    "album",
                    "artist",
                    "track",
                    "album_id",
                    "artist_id",
                    "_size",
                    "bitrates"};
            String where = null;
            String[] selectionArgs;
            int rowId = 0;
            String path2;
            Cursor cursor = null;
            while (true) {
                String lastRowId = Integer.toString(rowId);
                // In directory mode the path filter is inlined and only the paging id is bound. In
                // single-file mode the arguments are the paging id and then the path, in the order
                // of the two placeholders.
                if (scanDirectory) {
                    path2 = SqlUtils.pathLikeWhere(Arrays.asList(path), "_data", false);
                    selectionArgs = new String[]{lastRowId};
                } else {
                    path2 = "_data=?";
                    selectionArgs = new String[]{lastRowId, path};
                }
                where = "_id>? AND " + path2;
                try {
                    cursor = SqlUtils.query(context, MusicStoreBase.ScannedAudios.URI,
                            cols, where, selectionArgs, null, QUERY_COUNT_LIMIT);

                    if (cursor == null || cursor.getCount() == 0) {
                        break;
                    }

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        rowId = cursor.getInt(0);
                        String filePath = cursor.getString(1);

                        // Only rows with a non-empty path that still exists are kept. Any other
                        // row gets two deletes: one from the scanned table and one from the
                        // private audio table, for rows with source value 1 and the same path.
                        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                            long lastModify = cursor.getLong(2); // in DB, in second, not millisecond
                            String title = cursor.getString(3);
                            String album = cursor.getString(4);
                            String artist = cursor.getString(5);
                            // Non-numeric track text becomes -1, the same value resetFileInfo uses
                            // for an unknown track.
                            int track = Numbers.toInt(cursor.getString(6), -1);
                            // Columns 7 and 8 (album_id, artist_id) are read as strings, column 9
                            // is the size, and column 10 is the stored bitrate.
                            filesMap.put(filePath, FileEntry.newFileEntry(rowId, filePath, lastModify,
                                    title, album, artist, cursor.getString(7), cursor.getString(8),
                                    track, cursor.getLong(9), cursor.getInt(10)));
                        } else {
                            ContentProviderOperation.Builder builder = ContentProviderOperation
                                    .newDelete(MusicStoreBase.ScannedAudios.URI);
                            builder.withSelection("_data=?", new String[] {filePath});
                            mOperationList.add(builder.build());

                            // Delete private DB
                            builder = ContentProviderOperation.newDelete(MusicStoreBase.Audios.URI_PRIVATE);
                            builder.withSelection("source=? AND _data=?",
                                    new String[]{Integer.toString(1), filePath});
                            mOperationList.add(builder.build());
                        }
                        cursor.moveToNext();
                    }

                    int queryCount = cursor.getCount();
                    if (queryCount < QUERY_COUNT_LIMIT) {
                        break;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            MusicLog.i(TAG, "preScan files size=" + filesMap.size());
        }
        MusicLog.i(TAG, "preScan cost " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * The order matters. Prefix deletes run first, then the queued deletes and updates, then
     * folder inserts, and last the file inserts. New rows are written only after stale rows for
     * the same paths are removed.
     */
    private void postScan(final Context context) {
        MusicLog.i(TAG, "--------postScan: delete path size =" + mDeletePaths.size());
        if (mDeletePaths.size() > 0) {
            // Paths are combined into one delete statement per group of 20.
            CollectionHelper.handleBatch(mDeletePaths, 20, new CollectionHelper.OnceHandler<String>(){

                @Override
                public void handle(List<String> list) {
                    try {
                        String where = SqlUtils.pathLikeWhere(list, "_data", false);
                        // When a whitelist exists, rows matching it are excluded with AND NOT, so
                        // they survive a prefix delete.
                        Set<String> whiteList = mStrategy.getWhiteList();
                        if (!whiteList.isEmpty()) {
                            where += " AND NOT " + SqlUtils.pathLikeWhere(whiteList, "_data", true);
                        }
                        SqlUtils.delete(context, MusicStoreBase.ScannedAudios.URI, where, null);
                    }  catch (RuntimeException ex) {
                        MusicLog.e(TAG, "------------postScan delete path error, paths=" + list);
                        throw ex;
                    } catch (OutOfMemoryError e) {
                        MusicLog.i(TAG, "path size is" + list.size(), e);
                    }
                }
            });
        }

        long start = System.currentTimeMillis();
        MusicLog.i(TAG, "--------postScan: apply batch size =" + mOperationList.size());
        if (mOperationList.size() > 0) {
            CollectionHelper.handleBatch(mOperationList, MAX_APPLY_BATCH, new CollectionHelper
                    .OnceHandler<ContentProviderOperation>() {
                @Override
                public void handle(List<ContentProviderOperation> list) {
                    // applyBatch receives an ArrayList, so a batch that arrives as another List
                    // type is copied first.
                    ArrayList<ContentProviderOperation> operations =
                            list instanceof ArrayList ? (ArrayList<ContentProviderOperation>) list :
                                    Lists.newArrayList(list);
                    SqlUtils.applyBatch(context, "com.miui.player.private", operations);
                }
            });
        }
        MusicLog.d(TAG, "--------postScan: apply batch over, cost "
                + (System.currentTimeMillis() - start) + "ms");

        MusicLog.d(TAG, "--------postScan: insert " + mFolderInsertValues.size() + " folder(s)");
        if (mFolderInsertValues.size() > 0) {
            MusicLog.i(TAG, "--------postScan: apply insert folders size =" + mFolderInsertValues.size());
            // Folder rows are bulk-inserted in groups sized by MAX_APPLY_BATCH.
            CollectionHelper.handleBatch(mFolderInsertValues, MAX_APPLY_BATCH, new
                    CollectionHelper.OnceHandler<ContentValues>() {
                @Override
                public void handle(List<ContentValues> list) {
                    SqlUtils.bulkInsert(context, MusicStoreBase.Folders.URI,
                            list.toArray(new ContentValues[list.size()]));
                }
            });
        }

        MusicLog.d(TAG, "--------postScan: insert " + mFileInsertValues.size() + " file(s)");
        if (mFileInsertValues.size() > 0) {
            MusicLog.i(TAG, "--------postScan: apply insert files size =" + mFileInsertValues.size());
            // Files are inserted last. They hold only what endFile did not already flush.
            CollectionHelper.handleBatch(mFileInsertValues, MAX_APPLY_BATCH, new
                    CollectionHelper.OnceHandler<ContentValues>() {
                @Override
                public void handle(List<ContentValues> list) {
                    SqlUtils.bulkInsert(context, MusicStoreBase.ScannedAudios.URI,
                            list.toArray(new ContentValues[list.size()]));
                }
            });
        }
    }

    /**
     * Sweeps both whole tables regardless of any scan path, using the same keyset paging as
     * preScan. Rows whose path no longer exists, and file rows with an empty path, are queued for
     * deletion. Every file removal also deletes the matching private audio row. Only the file
     * count is returned, and the folder count is just logged. For example, 3 missing folders and 5
     * missing files queue 13 operations and return 5.
     */
    @Override
    public int trim(Context context) {
        List<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        int folderCount = 0;
        int fileCount = 0;
        long start = System.currentTimeMillis();
        final String[] projection = new String[] {
                "_id",
                "_data"};
        int rowId = 0;
        while (true) {
            String where = "_id>?";
            Cursor cursor = null;
            try {
                cursor = SqlUtils.query(context, MusicStoreBase.Folders.URI,
                        projection, where, new String[]{Integer.toString(rowId)}, null,
                        QUERY_COUNT_LIMIT);

                if (cursor == null || cursor.getCount() == 0) {
                    break;
                }

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    rowId = cursor.getInt(0);
                    final String path = cursor.getString(1);
                    if (!new File(path).exists()) {
                        folderCount++;
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newDelete(MusicStoreBase.Folders.URI);
                        builder.withSelection("_data=?", new String[] {path});
                        operations.add(builder.build());
                    }
                    cursor.moveToNext();
                }

                int queryCount = cursor.getCount();
                if (queryCount < QUERY_COUNT_LIMIT) {
                    break;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        final String[] cols = new String[] {
                "_id",
                "_data"};
        rowId = 0;
        // Declared outside the loop but closed in the finally block after each page, so only one
        // cursor is open at a time.
        Cursor cursor = null;
        while (true) {
            String where = "_id>?";
            try {
                cursor = SqlUtils.query(context, MusicStoreBase.ScannedAudios.URI,
                        cols, where, new String[]{Integer.toString(rowId)}, null, QUERY_COUNT_LIMIT);

                if (cursor == null || cursor.getCount() == 0) {
                    break;
                }

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    rowId = cursor.getInt(0);
                    final String path = cursor.getString(1);
                    if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                        fileCount++;
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newDelete(MusicStoreBase.ScannedAudios.URI);
                        builder.withSelection("_data=?", new String[] {path});
                        operations.add(builder.build());

                        // Delete private DB
                        builder = ContentProviderOperation.newDelete(MusicStoreBase.Audios.URI_PRIVATE);
                        builder.withSelection("source=? AND _data=?",
                                new String[]{Integer.toString(1), path});
                        operations.add(builder.build());
                    }
                    cursor.moveToNext();
                }

                int queryCount = cursor.getCount();
                if (queryCount < QUERY_COUNT_LIMIT) {
                    break;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // All deletes are applied at the end in MAX_APPLY_BATCH groups, each copied to an
        // ArrayList when needed, as in postScan.
        if (operations.size() > 0) {
            CollectionHelper.handleBatch(operations, MAX_APPLY_BATCH, new
                    CollectionHelper.OnceHandler<ContentProviderOperation>() {
                @Override
                public void handle(List<ContentProviderOperation> list) {
                    ArrayList<ContentProviderOperation> newList =
                            list instanceof ArrayList ? (ArrayList<ContentProviderOperation>) list :
                                    Lists.newArrayList(list);
                    SqlUtils.applyBatch(context, "com.miui.player.private", newList);
                }
            });
        }

        MusicLog.d(TAG, Strings.formatI18N("--------trim %d folders, %d files",
                folderCount, fileCount));
        return fileCount;
    }

    /**
     * Immutable snapshot of a stored scanned-audio row. endFile builds one from freshly parsed
     * values and compares it with the preScan copy, so an unchanged file produces no update.
     */
    static class FileEntry {
        final int mRowId;
        final String mPath;
        /**
         * In seconds, matching the stored date_modified and the value scanFile passes in.
         */
        final long mLastModify;
        final String mTitle;
        final String mAlbum;
        final String mArtist;
        final String mAlbumId;
        final String mArtistId;
        /**
         * -1 means no track number is known.
         */
        final int mTrack;
        final long mSize;
        /**
         * Read from the stored bitrates column, or computed in endFile from size and duration.
         */
        final int mBitrate;

        private FileEntry(int rowId, String path, long lastModify, String title, String album,
                String artist, String albumId, String artistId, int track, long size, int bitrate) {
            mRowId = rowId;
            mPath = path;
            mLastModify = lastModify;
            mTitle = title;
            mAlbum = album;
            mArtist = artist;
            mAlbumId = albumId;
            mArtistId = artistId;
            mTrack = track;
            mSize = size;
            mBitrate = bitrate;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof FileEntry)) {
                return false;
            }

            final FileEntry newEntry = (FileEntry) obj;
            // True only when every field except mRowId matches. TextUtils.equals treats two nulls
            // as equal.
            return !(newEntry.mLastModify != mLastModify || newEntry.mTrack != mTrack
                    || newEntry.mSize != mSize || newEntry.mBitrate != mBitrate
                    || !TextUtils.equals(newEntry.mPath, mPath)
                    || !TextUtils.equals(newEntry.mTitle, mTitle)
                    || !TextUtils.equals(newEntry.mAlbum, mAlbum)
                    || !TextUtils.equals(newEntry.mArtist, mArtist)
                    || !TextUtils.equals(newEntry.mAlbumId, mAlbumId)
                    || !TextUtils.equals(newEntry.mArtistId, mArtistId));
        }

        @Override
        public int hashCode() {
            // Concatenates field values into one string; every field read here is also compared in
            // equals, so equal entries always hash equally.
            return (("" + mLastModify) + mTrack + mSize + mBitrate + mPath + mTrack
                    + mAlbum + mArtist + mArtistId + mArtistId).hashCode();
        }

        public static FileEntry newFileEntry(int rowId, String path, long lastModify, String title,
                String album, String artist, String albumId, String artistId, int track, long size,
                int bitrate) {

            return new FileEntry(rowId, path, lastModify, title, album, artist,
                    albumId, artistId, track, size, bitrate);
        }
    }

    /**
     * Snapshot of a stored folder row; only the path and modification time take part in equality.
     */
    static class FolderEntry {
        final int mRowId;
        final String mPath;
        final long mLastModify;

        private FolderEntry(int rowId, String path, long lastModify) {
            mRowId = rowId;
            mPath = path;
            mLastModify = lastModify;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof FolderEntry)) {
                return false;
            }

            final FolderEntry newEntry = (FolderEntry) obj;
            // The row id is ignored, so a fresh entry with the same path and time equals the
            // stored one.
            return !(newEntry.mLastModify != mLastModify
                    || !TextUtils.equals(newEntry.mPath, mPath));
        }

        @Override
        public int hashCode() {
            return (mLastModify + mPath).hashCode();
        }

        public static FolderEntry newFolderEntry(int rowId, String path, long lastModify) {
            return new FolderEntry(rowId, path, lastModify);
        }
    }

    /**
     * Parse state for one entry at a time. scanFile begins every entry with beginFile, which
     * resets these fields, so no value from the previous entry survives. The metadata callbacks
     * write into the same fields. endFile turns the collected values into a queued update or
     * insert.
     */
    private class MyFileScannerClient implements FileScannerClient {
        private int mRowId;
        private long mLastModified;
        private String mAlbum;
        private String mArtist;
        private String mTitle;
        private String mAlbumId;
        private String mArtistId;
        private String mPath;
        private int mTrack;
        private long mSize;
        private long mDuration;
        private int mBitrate;

        @Override
        public void scanFile(String path, long lastModified, long fileSize, boolean isDir,
                boolean scanDelete) {
            // Loads the stored row id and modification time, so the check below compares against
            // the database value. A path with no stored row gets 0, so any non-zero time counts as
            // a change.
            beginFile(path, isDir);

            // save the path for post process
            if (mLastModified != lastModified || mForceScan) {
                // Directories flagged for deletion are only recorded here; postScan removes the
                // rows beneath them.
                if (scanDelete && isDir) {
                    mDeletePaths.add(path);
                }

                final boolean successWithMediaMetadataRetriver;
                final boolean needEndFile;
                // There are three cases. An audio file not flagged scanDelete is parsed now. Any
                // other file leaves success false, so nothing is recorded for it. A directory
                // always proceeds to endFile.
                if (!isDir) {
                    if (!scanDelete && mStrategy.isAudioExtension(path)) {
                        // Set before parsing so that endFile can derive the bitrate from it.
                        mSize = fileSize;
                        successWithMediaMetadataRetriver = parseWithMediaMetadataRetriever(path);
                        needEndFile = false;
                    } else {
                        successWithMediaMetadataRetriver = false;
                        needEndFile = true;
                    }
                } else {
                    successWithMediaMetadataRetriver = true;
                    needEndFile = true;
                }

                // A failed parse writes nothing, so the stored time stays old and the next scan
                // tries this file again.
                if (successWithMediaMetadataRetriver) {
                    // save the last modified only when the scan is success
                    mLastModified = lastModified;
                    endFile(path, isDir, needEndFile);
                }
            }
        }

        /**
         * Fills only fields still at their reset value (empty text, track -1, duration 0), so
         * values set earlier are kept. Any Throwable, including a setDataSource failure, returns
         * false. The retriever is released in every case.
         */
        private boolean parseWithMediaMetadataRetriever(String path) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);

                if (TextUtils.isEmpty(mTitle)) {
                    String value = retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_TITLE);
                    if (Utils.isNotBlank(value)) {
                        // The trimmed tag is turned back into bytes with the platform default
                        // charset and decoded again through charset detection.
                        mTitle = detectAndNewString(value.trim().getBytes());
                    }
                }

                if (TextUtils.isEmpty(mAlbum)) {
                    String value = retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    if (Utils.isNotBlank(value)) {
                        mAlbum = detectAndNewString(value.trim().getBytes());
                    }
                }

                if (TextUtils.isEmpty(mArtist)) {
                    String value = retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    if (Utils.isNotBlank(value)) {
                        mArtist = detectAndNewString(value.trim().getBytes());
                    }
                }

                // The track tag is parsed only in the "n/m" form. For example, "3/12" has the
                // slash at index 1 and gives 3. "7" has no slash and "/5" has the slash at index
                // 0, so both leave -1.
                if (mTrack == -1) {
                    String value = retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                    if (Utils.isNotBlank(value)) {
                        String track = value.trim();
                        final int end = track.indexOf('/');
                        if (end > 0 && end < track.length()) {
                            String before = track.substring(0, end);
                            mTrack = Numbers.toInt(before, -1);
                        }
                    }
                }

                // The retriever reports duration in milliseconds; text that cannot be parsed
                // leaves 0.
                if (mDuration == 0) {
                    String duration = retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (Utils.isNotBlank(duration)) {
                        mDuration = Numbers.toInt(duration.trim().trim(), 0);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            } finally {
                if (retriever != null) {
                    try {
                        // release declares IOException; it is printed and not propagated.
                        retriever.release();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }

        /**
         * Codes 0 to 3 set title, album, artist and track, replacing any earlier value. The bytes
         * are decoded through charset detection and trimmed first. A track that is not numeric
         * becomes -1, and unknown codes are only logged.
         */
        @Override
        public void handleByteArrayResult(int what, byte[] arg) {
            String stringData = detectAndNewString(arg);
            if (stringData != null) {
                stringData = stringData.trim();
            }
            switch (what) {
                case 0:
                    mTitle = stringData;
                    break;

                case 1:
                    mAlbum = stringData;
                    break;

                case 2:
                    mArtist = stringData;
                    break;

                case 3:
                    mTrack = Numbers.toInt(stringData, -1);
                    break;

                default:
                    MusicLog.e(TAG, "------------error metadataIndex!------------");
                    break;
            }
        }

        @Override
        public void handleIntResult(int what, int arg) {
            // Code 4 carries the duration. It relies on mPath having been set by beginFile to
            // check the extension.
            switch (what) {
                case 4:
                    // the reported duration is ignored for aac and amr files
                    String extension = FileNameUtils.getExtension(mPath);
                    if (!"aac".equals(extension) && !"amr".equals(extension)) {
                        mDuration = arg;
                    }
                    break;

                default:
                    MusicLog.e(TAG, "------------error metadataIndex!------------");
                    break;
            }
        }

        /**
         * Uses the detected charset name, or UTF-8 when detection returns nothing. A charset name
         * the runtime does not support falls back to the platform default.
         */
        private String detectAndNewString(byte[] stringData) {
            String encoding = CharsetUtils.detectCharset(stringData);
            if (TextUtils.isEmpty(encoding)) {
                encoding = "UTF-8";
            }
            String stringValue;
            try {
                stringValue = new String(stringData, encoding);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                stringValue = new String(stringData);
            }
            return stringValue;
        }

        /**
         * The path must be assigned after resetFileInfo, which clears mPath along with everything
         * else.
         */
        private void beginFile(String path, boolean isDir) {
            resetFileInfo();
            loadFileRecord(path, isDir);
            mPath = path;
        }

        private void resetFileInfo() {
            mRowId = 0;
            mLastModified = 0L;
            mAlbum = null;
            mArtist = null;
            mTitle = null;
            mAlbumId = null;
            mArtistId = null;
            mPath = null;
            mTrack = -1;
            mSize = 0L;
            mDuration = 0L;
            mBitrate = 0;
        }

        /**
         * Copies only the row id and stored time. A path missing from the maps keeps row id 0,
         * which endFile treats as a new row to insert.
         */
        private void loadFileRecord(String path, boolean isDir) {
            // look to see if we already have this entry in the map
            if (isDir) {
                FolderEntry folderEntry = mFoldersMap.get(path);
                if (folderEntry != null) {
                    mRowId = folderEntry.mRowId;
                    mLastModified = folderEntry.mLastModify;
                }
            } else {
                FileEntry fileEntry = mFilesMap.get(path);
                if (fileEntry != null) {
                    mRowId = fileEntry.mRowId;
                    mLastModified = fileEntry.mLastModify;
                }
            }
        }

        /**
         * Placeholder album and artist names become null so that other sources can fill them. If
         * title, artist or album is still empty, the file parser from FileParserFactory supplies
         * them, and the title falls back to the file name. Album and artist ids are set to the
         * names themselves, and the bitrate is derived when a duration is known.
         */
        private void endFile(String path, boolean isDir, boolean needFallback) {

            // hack for fixing up album and artists
            if (!isDir) {
                if (UIHelper.isUnknowName(mAlbum)) {
                    mAlbum = null;
                }

                if (UIHelper.isUnknowName(mArtist)) {
                    mArtist = null;
                }
            }

            if (!isDir) {
                // get artist and album info
                if (needFallback) {
                    // Reached only when needFallback is true, which scanFile sets only for
                    // directories, and this block runs only for files.
                    parseWithMediaMetadataRetriever(path);
                }

                if (TextUtils.isEmpty(mTitle) || TextUtils.isEmpty(mArtist)
                        || TextUtils.isEmpty(mAlbum)) {
                    FileParseResult result = FileParserFactory.newParser(path).parse(path);
                    if (TextUtils.isEmpty(mTitle)) {
                        if (!TextUtils.isEmpty(result.mTitle)) {
                            mTitle = result.mTitle;
                        } else {
                            mTitle = FileNameUtils.getName(path);
                        }
                    }

                    if (TextUtils.isEmpty(mArtist) && !TextUtils.isEmpty(result.mArtist)) {
                        mArtist = result.mArtist;
                    }

                    if (TextUtils.isEmpty(mAlbum) && !TextUtils.isEmpty(result.mAlbum)) {
                        mAlbum = result.mAlbum;
                    }
                }

                mAlbumId = mAlbum;
                mArtistId = mArtist;
                if (mDuration > 0) {
                    // Bits divided by milliseconds gives kilobits per second. For example,
                    // 4,000,000 bytes over 200,000 ms gives 32,000,000 / 200,000 = 160.
                    mBitrate = (int) ((mSize * 8) / mDuration);
                }
            }

            // For a stored row, an entry rebuilt from the fresh values that equals the preScan
            // snapshot means nothing changed. Under force scan this is what keeps unchanged rows
            // from being rewritten.
            if (mRowId != 0) {
                if (isDir) {
                    FolderEntry entry = mFoldersMap.get(path);
                    if (FolderEntry.newFolderEntry(mRowId, path, mLastModified).equals(entry)) {
                        return;
                    }
                } else {
                    FileEntry entry = mFilesMap.get(path);
                    if (FileEntry.newFileEntry(mRowId, path, mLastModified, mTitle,
                            mAlbum, mArtist, mAlbumId, mArtistId, mTrack, mSize, mBitrate).equals(entry)) {
                        return;
                    }
                }
            }

            // Track, duration and bitrate are included only when known. On an update the omitted
            // columns keep their stored values, and on an insert they take the table defaults.
            ContentValues values = new ContentValues();
            if (isDir) {
                values.put("_data", path);
                values.put("date_modified", mLastModified);
            } else {
                values.put("_data", path);
                values.put("date_modified", mLastModified);
                values.put("_size", mSize);
                values.put("album", mAlbum);
                values.put("album_id", mAlbumId);
                values.put("artist", mArtist);
                values.put("artist_id", mArtistId);
                if (mTrack != -1) {
                    values.put("track", mTrack);
                }
                if (mDuration != 0) {
                    values.put("duration", mDuration);
                }
                if (mBitrate != 0) {
                    values.put("bitrates", mBitrate);
                }
                values.put("title", mTitle);
            }

            // A positive row id becomes an update matched by _id and is applied in postScan.
            // Anything else is queued as an insert.
            if (mRowId > 0) {
                ContentProviderOperation.Builder builder = null;
                if (isDir) {
                    String[] selectionFuns = new String[]{Integer.toString(mRowId)};
                    builder = ContentProviderOperation.newUpdate(MusicStoreBase.Folders.URI);
                    builder.withSelection("_id=?", selectionFuns);
                } else {
                    String[] selectionFuns = new String[]{Integer.toString(mRowId)};
                    builder = ContentProviderOperation.newUpdate(MusicStoreBase.ScannedAudios.URI);
                    builder.withSelection("_id=?", selectionFuns);
                }

                if (builder != null) {
                    builder.withValues(values);
                    mOperationList.add(builder.build());
                }
            } else {
                if (isDir) {
                    mFolderInsertValues.add(values);
                } else {
                    mFileInsertValues.add(values);

                    // new file!!!
                    FileScannerService.setNewMark(true);

                    // Records the normalized parent directory of each newly found file.
                    MusicTrackEvent.buildCount("scanned_music_folder", MusicTrackEvent.TO_MI_STAT)
                            .setCategory("\u5f00\u53d1\u6570\u636e").put("parent_path",
                                    FileNameUtils.normalizeDirectoryName(new File(path).getParent()))
                            .apply();

                    // The client has no Context parameter, so the application context is used for
                    // the early flush.
                    final Context context = ApplicationHelper.instance().getContext();
                    // With MAX_APPLY_BATCH at 30, the 30th pending insert triggers a flush.
                    // mFlushedFileCount becomes 30 and the list is cleared, so postScan does not
                    // insert those rows again.
                    if (mFileInsertValues.size() >= MAX_APPLY_BATCH) {
                        MusicLog.i(TAG, "--------end file: apply insert files size =" + mFileInsertValues.size());
                        CollectionHelper.handleBatch(mFileInsertValues, MAX_APPLY_BATCH, new
                                CollectionHelper.OnceHandler<ContentValues>() {
                            @Override
                            public void handle(List<ContentValues> list) {
                                SqlUtils.bulkInsert(context, MusicStoreBase.ScannedAudios.URI,
                                        list.toArray(new ContentValues[list.size()]));
                            }
                        });
                        mFlushedFileCount += mFileInsertValues.size();
                        mFileInsertValues.clear();
                    }
                }
            }
        }

        @Override
        public boolean shouldSkipDirectory(String path) {
            return mStrategy.shouldSkipDirectory(path);
        }

        @Override
        public boolean isAudioExtension(String path) {
            return mStrategy.isAudioExtension(path);
        }

        @Override
        public long getLastModifyFromDB(boolean isDir, String path) {
            long last = 0;
            if (mForceScan) {
                return last;
            }

            // look to see if we already have this entry in the map
            if (isDir) {
                FolderEntry folderEntry = mFoldersMap.get(path);
                if (folderEntry != null) {
                    last = folderEntry.mLastModify;
                }
            } else {
                FileEntry fileEntry = mFilesMap.get(path);
                if (fileEntry != null) {
                    last = fileEntry.mLastModify;
                }
            }
            return last;
        }

        @Override
        public int getStateInWhiteList(String path) {
            return mStrategy.getStateInWhiteList(path);
        }
    };

    /**
     * Maximum operations or rows per applyBatch or bulkInsert call, and the early-flush threshold
     * in endFile.
     */
    private static final int MAX_APPLY_BATCH = 30;
    /**
     * Page size for the keyset-paged queries in preScan and trim.
     */
    private static final int QUERY_COUNT_LIMIT = 200;
}
