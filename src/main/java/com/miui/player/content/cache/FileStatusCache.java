/*
 * Keeps a map from file key to FileStatus that merges scanned local audio files with pending,
 * running and paused downloads, plus short-lived statuses set by callers before a download row
 * exists. Each background load rebuilds the map from the scanned-audio table and then from the
 * download table, and compares it with the previous map to collect changed keys. onLoadCompleted
 * then hands those keys, with a DownloadManagerStatus snapshot, to the registered
 * FileStatesObserver instances. Temporary entries live apart in mTempStatus, are merged in get(),
 * and reach observers through a main-thread Handler. The single instance comes from the
 * synchronized instance() method.
 */
package com.miui.player.content.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.download.MusicDownloader;
import com.miui.player.util.DownloadManagerHelper;
import com.miui.player.util.StorageConfig;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.FileNameUtils;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Numbers;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Cache of file statuses: all scanned files plus pending, running and paused downloads.
 */
public class FileStatusCache extends AbsDataCache<String, FileStatus> {
    private static final String TAG = "FileStatusCache";

    /**
     * Download table URI that the cache watches for changes; it is resolved once, when the class
     * loads.
     */
    private static final Uri DOWNLOAD_DATABASE_URI = DownloadManagerHelper.getInstance().getDownloadUri();

    private static FileStatusCache sCache;

    //Temporary download states, merged with the real states in get()
    private final Map<String, FileStatus> mTempStatus = new ConcurrentHashMap<String, FileStatus>();

    /**
     * Any change under the download table, including descendant URIs, triggers a reload through
     * queueNotifyContentChanged, with callbacks on the main looper.
     */
    private final ContentObserver mDownloadDatebaseObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            queueNotifyContentChanged();
        }
    };
    /**
     * A copy-on-write list lets observers be added or removed while a notification loop is
     * iterating.
     */
    private final List<FileStatesObserver> mObservers = new CopyOnWriteArrayList<FileStatesObserver>();
    /**
     * Keys whose status changed since the last notification, filled by loadInBackground and
     * onLoadCompleted. The set is drained only while at least one observer is registered, so
     * changes pile up while nobody listens.
     */
    private Set<String> mFileStatesChangedSet = new ConcurrentSkipListSet<String>();
    /**
     * Row count of the last download query; it keeps its previous value when the query fails or
     * returns null.
     */
    private int mTempDownloadingCount = 0;
    /**
     * Replaced as a whole after each load so readers see a consistent triple; it starts at all
     * zeros.
     */
    private DownloadManagerStatus mDownloadManageStatus = new DownloadManagerStatus(0, 0, 0);

    /**
     * Registered with the base class on every addObserver call and unregistered when the observer
     * list becomes empty.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //no use for now.
        }
    };


    /**
     * Main-thread handler that turns MESSAGE_TEMPFILE_CHANGED messages into single-path observer
     * notifications.
     */
    private final Handler mHandler;
    private static final int MESSAGE_TEMPFILE_CHANGED = 1;

    /**
     * Private so the only instance comes from instance(). The constructor also starts watching the
     * download table, and destroy() stops that.
     */
    private FileStatusCache() {
        super(MusicStoreBase.ScannedAudios.URI, 3000, "com.miui.player.DOWNLOAD_UPDATE");
        final Context context = ApplicationHelper.instance().getContext();
        context.getContentResolver().registerContentObserver(DOWNLOAD_DATABASE_URI, true, mDownloadDatebaseObserver);
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_TEMPFILE_CHANGED) {
                    postTempFileChanged((String) msg.obj);
                }
            }
        };
    }

    /**
     * Forces a reload so observers get fresh download info without waiting for a database change.
     */
    public void requestDownloadInfo() {
        queueNotifyContentChanged();
    }

    public void addObserver(FileStatesObserver o) {
        mObservers.add(o);
        //add receiver.
        register(mReceiver);
    }

    public void removeObserver(FileStatesObserver o) {
        mObservers.remove(o);
        if (mObservers.isEmpty()) {
            //remove receiver.
            unregister(mReceiver);
        }
    }

    /**
     * Overwrites all three fields, so a later call for the same key replaces an earlier one.
     */
    private void setStatus(FileStatus status, int bitrate, int file_status, int file_percent) {
        status.setBitrate(bitrate);
        status.setStatus(file_status);
        status.setProgress(file_percent);
    }

    /**
     * Scanned files are read first and downloads second, so for a key present in both, the
     * download row overwrites status, progress and bitrate. Example: a scanned file at bitrate 320
     * that also has a running download ends with the download status and bitrate 128.
     */
    @Override
    protected Map<String, FileStatus> loadInBackground() {
        Map<String, FileStatus> fileMap = new ArrayMap<String, FileStatus>();
        visitScanAudiosTable(fileMap);
        setStatusByDownload(fileMap);

        // Snapshot of the previous load, used for the comparison below.
        Map<String, FileStatus> oldFileMap = new ArrayMap<String, FileStatus>();
        getAll(oldFileMap);
        for (String key : fileMap.keySet()) {
            FileStatus dstatus = fileMap.get(key);
            FileStatus ostatus = oldFileMap.get(key);
            if (ostatus == null || !ostatus.isSameAs(dstatus)) {
                mFileStatesChangedSet.add(key);
            }
        }
        // Keys that vanished since the last load also count as changes, so observers refresh them.
        for (String oldKey : oldFileMap.keySet()) {
            if (!fileMap.containsKey(oldKey)) {
                mFileStatesChangedSet.add(oldKey);
            }
        }

        int finishedCount = DownloadManagerHelper.getInstance().getFinishedCount();
        int recentFinishedCount = DownloadManagerHelper.getInstance().getRecentFinishedCount();
        // Uses the count that setStatusByDownload stored during this same load, so it must run
        // after that call.
        mDownloadManageStatus = new DownloadManagerStatus(mTempDownloadingCount, finishedCount, recentFinishedCount);
        return fileMap;
    }

    private void visitScanAudiosTable(Map<String, FileStatus> map) {
        final Context context = ApplicationHelper.instance().getContext();
        Cursor c = SqlUtils.query(context, MusicStoreBase.ScannedAudios.URI, new String[]{
                "_data",
                "bitrates",
        }, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String filePath = c.getString(0);
                    // 128 is passed as the fallback bitrate for this column.
                    int bitrate = Numbers.toInt(c.getString(1), 128);
                    if (!TextUtils.isEmpty(filePath)) {
                        String key = getFileKey(filePath);
                        FileStatus oneFile = map.get(key);
                        if (oneFile == null) {
                            oneFile = new FileStatus();
                            map.put(key, oneFile);
                        }
                        // Rows from the scanned table get STATUS_SUCCESSFUL with zero progress.
                        setStatus(oneFile, bitrate, FileStatus.STATUS_SUCCESSFUL, 0);
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    private void setStatusByDownload(Map<String, FileStatus> map) {
        Cursor cursor = null;
        // The three status values are OR-ed into one mask so a single query returns pending,
        // running and paused rows.
        int queryStatusValue = DownloadManagerHelper.getInstance().getPendingStatusValue()
                | DownloadManagerHelper.getInstance().getRunningStatusValue()
                | DownloadManagerHelper.getInstance().getPausedStatusValue();
        // Permission or database errors are logged and leave cursor null. The method then returns
        // without touching the map or mTempDownloadingCount.
        try {
            cursor = DownloadManagerHelper.getInstance().queryDownloadFilterByStatus(queryStatusValue);
        } catch (SecurityException e) {
            MusicLog.e(TAG, e.toString());
        } catch (SQLiteException e) {
            MusicLog.e(TAG, e.toString());
        }
        if (cursor == null) {
            return;
        }
        try {
            // Stored before the empty check so the count drops to zero when no matching downloads
            // remain.
            mTempDownloadingCount = cursor.getCount();
            if (cursor.getCount() <= 0) {
                return;
            }
            final int columnStatus = cursor.getColumnIndexOrThrow(DownloadManagerHelper.getInstance().getStatusColumnName());

            final int columnTotal = cursor.getColumnIndexOrThrow(DownloadManagerHelper.getInstance().getTotalSizeBytesColumnName());
            final int columnDownloaded = cursor.getColumnIndexOrThrow(DownloadManagerHelper.getInstance().getBytesDownloadedSoFarColumnName());
            final int columnUri = cursor.getColumnIndexOrThrow(DownloadManagerHelper.getInstance().getLocalUriColumnName());

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                final int status = cursor.getInt(columnStatus);
                String localUri = cursor.getString(columnUri);
                // Rows without a local URI, or with a scheme other than file, cannot be matched to
                // a path and are skipped.
                if (localUri == null) {
                    continue;
                }
                Uri uri = Uri.parse(localUri);
                if (!"file".equals(uri.getScheme())) {
                    continue;
                }
                // The download path goes through MusicDownloader.transformDownloadTempPathOrUri
                // and then through getFileKey, the same keying used for scanned paths.
                String key = getFileKey(MusicDownloader.transformDownloadTempPathOrUri(uri.getPath()));
                FileStatus oneFile = map.get(key);
                if (oneFile == null) {
                    oneFile = new FileStatus();
                    map.put(key, oneFile);
                }
                // Pending rows keep 0; only running and paused rows compute progress.
                int percent = 0;
                if (status == DownloadManagerHelper.getInstance().getRunningStatusValue()
                        || status == DownloadManagerHelper.getInstance().getPausedStatusValue()) {
                    final long total = cursor.getLong(columnTotal);
                    final long downloaded = cursor.getLong(columnDownloaded);
                    if (total > 0) {
                        // Example: 3,000,000 of 4,000,000 bytes gives 75. More downloaded than the
                        // total reports 99, and a zero or negative total reports 0. The
                        // multiplication is done in long before dividing, so large byte counts do
                        // not overflow int.
                        percent = downloaded <= total ? (int) (downloaded * 100 / total) : 99;
                    } else {
                        percent = 0;
                    }
                }
                // Download rows always use bitrate 128, replacing any bitrate read from the
                // scanned table.
                setStatus(oneFile, 128, status, percent);

            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Besides the base cleanup, stops the download-table observer registered in the constructor.
     */
    @Override
    protected void destroy() {
        super.destroy();
        final Context context = ApplicationHelper.instance().getContext();
        context.getContentResolver().unregisterContentObserver(mDownloadDatebaseObserver);
    }

    /**
     * Returns whichever of the real and temporary statuses exists, and combines them with
     * FileStatus.mergeRealWithTempStatus when both exist. Null means neither map knows the path.
     */
    @Override
    public FileStatus get(String path) {
        final FileStatus tempFileStatus = mTempStatus.get(path);
        FileStatus realFileStatus = super.get(path);
        if (realFileStatus == null) {
            return tempFileStatus;
        } else if (tempFileStatus == null) {
            return realFileStatus;
        }
        return FileStatus.mergeRealWithTempStatus(realFileStatus, tempFileStatus);
    }

    /**
     * Paths for which StorageConfig.isMiuiDownloadMusic is true are keyed by file name alone, and
     * all other paths by the full path.
     */
    public static String getFileKey(String path) {
        if (StorageConfig.isMiuiDownloadMusic(path)) {
            return FileNameUtils.getName(path);
        }
        return path;
    }

    /**
     * Songs with mSource 1 are keyed from their path. All others use the file name StorageConfig
     * builds from name, artist and album.
     */
    public static String getFileKey(Song song) {
        if (song.mSource == 1) {
            return getFileKey(song.mPath);
        }
        return StorageConfig.getSongFileName(song.mName, song.mArtistName, song.mAlbumName);
    }

    /**
     * Marks a path as pending and reuses any existing entry. It then posts a main-thread message
     * so observers hear of it at once instead of after the next load.
     */
    public void putTempDownloading(String path, int bitrate) {
        FileStatus tempFileStatus = mTempStatus.get(path);
        if (tempFileStatus == null) {
            tempFileStatus = new FileStatus();
            mTempStatus.put(path, tempFileStatus);
        }
        tempFileStatus.setBitrate(bitrate);
        tempFileStatus.setStatus(FileStatus.STATUS_PENDING);
        Message msg = Message.obtain(mHandler, MESSAGE_TEMPFILE_CHANGED, path);
        mHandler.sendMessage(msg);
    }

    /**
     * Drops the temporary entry and notifies observers even when no entry was stored, so views
     * re-read the path through get().
     */
    public void removeTempDownloading(String path) {
        FileStatus tempFileStatus = mTempStatus.get(path);
        if (tempFileStatus != null) {
            mTempStatus.remove(path);
        }
        Message msg = Message.obtain(mHandler, MESSAGE_TEMPFILE_CHANGED, path);
        mHandler.sendMessage(msg);
    }

    /**
     * Lazy singleton guarded by the class lock.
     */
    public synchronized static FileStatusCache instance() {
        if (sCache == null) {
            sCache = new FileStatusCache();
        }
        return sCache;
    }

    /**
     * After this, the next instance() call builds a fresh cache, which registers the download
     * observer again.
     */
    public synchronized static void destroyCache() {
        if (sCache != null) {
            sCache.destroy();
            sCache = null;
        }
    }

    /**
     * Temporary entries are rechecked on every load. A key is marked changed unless the merged
     * status from get() matches the temporary status alone.
     */
    @Override
    protected void onLoadCompleted() {
        super.onLoadCompleted();
        for (Map.Entry<String, FileStatus> entry : mTempStatus.entrySet()) {
            //check whether temp status in real status
            FileStatus realFileStatus = get(entry.getKey());
            if (realFileStatus == null || !realFileStatus.isSameAs(entry.getValue())) {
                mFileStatesChangedSet.add(entry.getKey());
            }
        }
        // The pending set is copied before it is cleared, so observers get a stable set while new
        // changes keep arriving. With no observers the set is kept for later.
        if (!mFileStatesChangedSet.isEmpty() && !mObservers.isEmpty()) {
            Set<String> changedSet = new HashSet<String>();
            changedSet.addAll(mFileStatesChangedSet);
            mFileStatesChangedSet.clear();
            for (FileStatesObserver obs : mObservers) {
                obs.onProgressInfoReturned(changedSet, mDownloadManageStatus);
            }
        }
    }

    /**
     * Runs on the main thread through mHandler and reports one path with the current
     * mDownloadManageStatus, which comes from the last completed load.
     */
    private void postTempFileChanged(String path) {
        if (!mObservers.isEmpty()) {
            Set<String> changedSet = new HashSet<String>();
            changedSet.add(path);
            for (FileStatusCache.FileStatesObserver obs : mObservers) {
                obs.onProgressInfoReturned(changedSet, mDownloadManageStatus);
            }
        }
    }

    /**
     * Receives keys as produced by getFileKey, or the raw path passed to the temporary-status
     * methods.
     */
    public interface FileStatesObserver {
        void onProgressInfoReturned(Set<String> paths, DownloadManagerStatus manageStatus);
    }

    /**
     * Immutable snapshot; the constructor's third argument becomes mRecentFinishedCount.
     */
    public static class DownloadManagerStatus {
        public final int mDownloadingCount;
        public final int mFinishedCount;
        public final int mRecentFinishedCount;

        public DownloadManagerStatus(int downloadingCount, int finishedCount, int newDownload) {
            mDownloadingCount = downloadingCount;
            mFinishedCount = finishedCount;
            mRecentFinishedCount = newDownload;
        }
    }

    /**
     * Returns the snapshot built by the last completed load.
     */
    public DownloadManagerStatus getDonwloadManagerStatus() {
        return mDownloadManageStatus;
    }
}
