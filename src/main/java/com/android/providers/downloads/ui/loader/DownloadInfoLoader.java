/*
 * Loads the download list on a worker thread. It queries in-progress and finished downloads, turns
 * each cursor row into a DownloadInfo, and places the rows under two header rows, with a
 * placeholder wherever a section is empty. After the first load a ContentObserver watches the
 * download provider. Its changes pass through a main-thread Handler that debounces them and waits
 * while MobileFragment reports a busy scroller before calling forceLoad. A per-download cache
 * keeps byte counts and timestamps between loads so each row can carry a transfer speed, and
 * unRegisterContentObserver stops the watching and empties that cache.
 */
package com.android.providers.downloads.ui.loader;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.OperationCanceledException;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.android.providers.downloads.ui.fragment.MobileFragment;
import com.android.providers.downloads.ui.utils.CursorUtils;
import com.android.providers.downloads.ui.utils.SystemDownloadHelper;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.download.MusicDownloader;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadInfoLoader extends AsyncTaskLoader<List<DownloadInfo>> {

    private static final String TAG = "DownloadInfoLoader";

    /**
     * Debounce chain: a database change schedules a tick, the tick schedules a start, and the
     * start reloads.
     */
    private static final int MSG_WHAT_DB_CHANGE = 200;
    private static final int MSG_WHAT_TIME_TICKER = 201;
    private static final int MSG_WHAT_START_LOADER = 202;

    /**
     * Each debounce step waits 500 ms, so with an idle scroller a reload comes at least 1000 ms
     * after the first change.
     */
    private static final int DURATION_MILLS = 500;
    /**
     * A speed is recomputed at most once per second. A baseline older than five seconds gives 0
     * and is replaced.
     */
    private static final long MIN_SPEED_REFRESH_INTERVAL = 1000L;
    private static final long MAX_SPEED_VALID_INTERVAL = 1000L * 5L;

    /**
     * Kept as fields, so when a cursor comes back null its section keeps the count from the
     * previous load.
     */
    private int mDownloadingCount;
    private int mDownloadedCount;

    /**
     * Set from the first database change until the reload starts. While it is set, further changes
     * send no messages, so a burst of changes yields one reload.
     */
    private boolean hasMsg = false;

    /**
     * Column indexes are read once per load from the first cursor filled and reused for the
     * second, so both cursors must share the same column layout.
     */
    private int mIdColumnId;
    private int mTitleColumnId;
    private int mStatusColumnId;
    private int mReasonColumnId;
    private int mTotalBytesColumnId;
    private int mMediaTypeColumnId;
    private int mLastModifyColumnId;
    private int mFilePathColumnId;
    private int mCurrentBytesColumnId;
    private int mLocalUriColumnId;
    private int mDownloadUriColumnId;

    private boolean mNeedRefreshIndex = true;
    /**
     * Exists only while loadInBackground runs. It is guarded by this, so cancelLoadInBackground
     * sees either a live signal or null.
     */
    private CancellationSignal mCancellationSignal;

    /**
     * Keyed by download id. Entries survive between loads and are cleared only in
     * unRegisterContentObserver.
     */
    private LongSparseArray<SpeedInfo> mSpeedInfoMap = new LongSparseArray<SpeedInfo>();

    /**
     * Runs on the main looper, and hasMsg is written only inside this handler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                // Only the first change of a burst starts the chain; later ones are ignored while
                // hasMsg is set.
                case MSG_WHAT_DB_CHANGE:
                    if (!hasMsg) {
                        hasMsg = true;
                        sendEmptyMessageDelayed(MSG_WHAT_TIME_TICKER, DURATION_MILLS);
                    }
                    break;
                case MSG_WHAT_TIME_TICKER:
                    if (hasMsg) {
                        // Removing pending ticks first keeps at most one tick in the queue.
                        mHandler.removeMessages(MSG_WHAT_TIME_TICKER);
                        // While the list is scrolling, the tick is re-posted every 500 ms instead
                        // of moving on to a reload.
                        if (MobileFragment.isScrollerBusy) {
                            mHandler.sendEmptyMessageDelayed(MSG_WHAT_TIME_TICKER, DURATION_MILLS);
                        } else {
                            mHandler.removeMessages(MSG_WHAT_START_LOADER);
                            mHandler.sendEmptyMessageDelayed(MSG_WHAT_START_LOADER, DURATION_MILLS);
                        }
                    }
                    break;
                case MSG_WHAT_START_LOADER:
                    // The scroller is checked again, since scrolling may have started during the
                    // previous delay.
                    mHandler.removeMessages(MSG_WHAT_START_LOADER);
                    if (MobileFragment.isScrollerBusy) {
                        mHandler.sendEmptyMessageDelayed(MSG_WHAT_START_LOADER, DURATION_MILLS);
                    } else {
                        // hasMsg is cleared before forceLoad, so changes that arrive during this
                        // load start a new chain.
                        hasMsg = false;
                        forceLoad();
                    }
                    break;
            }
        }
    };

    private AtomicBoolean isRegistered = new AtomicBoolean(false);
    /**
     * Built with the main-thread handler so that onChange can hand its work to it.
     */
    private DownloadDBObserver mDownloadDbObserver = new DownloadDBObserver(mHandler);

    public DownloadInfoLoader() {
        super(ApplicationHelper.instance().getContext());
    }

    @Override
    public List<DownloadInfo> loadInBackground() {
        // Takes the same lock as cancelLoadInBackground, so a cancel either throws here or finds
        // the new signal.
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
            mCancellationSignal = new CancellationSignal();
        }
        // If a step throws, the exception is logged and the rows added before the failure are
        // returned.
        List<DownloadInfo> mData = new ArrayList<DownloadInfo>();
        Cursor downloadingCursor = null;
        Cursor downloadedCursor = null;
        try {
            downloadingCursor = CursorUtils.getCursorByDownloading(getContext());
            if (downloadingCursor != null) {
                mDownloadingCount = downloadingCursor.getCount();
            }
            downloadedCursor = CursorUtils.getCursorByDownloaded(getContext());
            if (downloadedCursor != null) {
                mDownloadedCount = downloadedCursor.getCount();
            }
            //没有任何数据时，只添加一条AllEmptyItem
            if (mDownloadingCount == 0 && mDownloadedCount == 0) {
                DownloadInfo.Builder builder = new DownloadInfo.Builder().setViewType(DownloadInfo.VIEW_TYPE_ALL_EMPTY);
                mData.add(builder.build());
            } else {
                // Makes fillDownloadInfoList read column indexes again from this load's first
                // non-empty cursor.
                mNeedRefreshIndex = true;
                // The layout is: header, then the downloading rows or one DOWNLOADING_EMPTY, then
                // a header, then the downloaded rows or one DOWNLOADED_EMPTY. For example, 2
                // downloading and 0 downloaded give 5 rows.
                DownloadInfo.Builder titleBuilder = new DownloadInfo.Builder();
                titleBuilder.setViewType(DownloadInfo.VIEW_TYPE_TITLE);
                // These titles are the strings TitleViewController compares against to decide how
                // to show a header.
                titleBuilder.setTitle(getContext().getString(R.string.download_in_process));
                mData.add(titleBuilder.build());
                if (mDownloadingCount == 0) {
                    DownloadInfo.Builder downloadingEmptyBuilder = new DownloadInfo.Builder();
                    downloadingEmptyBuilder.setViewType(DownloadInfo.VIEW_TYPE_DOWNLOADING_EMPTY);
                    mData.add(downloadingEmptyBuilder.build());
                } else {
                    // In-progress rows are ordered newest download id first.
                    List<DownloadInfo> downloadingUnOrderedList = fillDownloadInfoList(downloadingCursor, DownloadInfoComparators.SORT_BY_DOWNLOAD_ID);
                    if (downloadingUnOrderedList != null && !downloadingUnOrderedList.isEmpty()) {
                        mData.addAll(downloadingUnOrderedList);
                    }
                }
                titleBuilder = new DownloadInfo.Builder();
                titleBuilder.setViewType(DownloadInfo.VIEW_TYPE_TITLE);
                titleBuilder.setTitle(getContext().getString(R.string.download_manage_item_complete));
                mData.add(titleBuilder.build());
                DownloadInfo.Builder downloadedEmptyBuilder = new DownloadInfo.Builder();
                if (mDownloadedCount == 0) {
                    downloadedEmptyBuilder.setViewType(DownloadInfo.VIEW_TYPE_DOWNLOADED_EMPTY);
                    mData.add(downloadedEmptyBuilder.build());
                } else {
                    // Finished rows are ordered most recently modified first.
                    List<DownloadInfo> downloadedUnOrderedList = fillDownloadInfoList(downloadedCursor, DownloadInfoComparators.SORT_BY_LAST_MODIFY);
                    if (downloadedUnOrderedList != null && !downloadedUnOrderedList.isEmpty()) {
                        mData.addAll(downloadedUnOrderedList);
                    }
                }
            }
            // 首次返回数据之后，registerContentObserver
            if (isRegistered.compareAndSet(false, true)) {
                // compareAndSet registers at most once until unRegisterContentObserver resets the
                // flag. Passing true also reports changes to URIs below CONTENT_URI.
                ApplicationHelper.instance().getContext().getContentResolver().registerContentObserver(
                        SystemDownloadHelper.CONTENT_URI, true, mDownloadDbObserver);
            }

        } catch (Exception ex) {
            MusicLog.e(TAG, "", ex);
        } finally {
            // Both cursors are closed here on success and on failure alike.
            if (downloadingCursor != null && !downloadingCursor.isClosed()) {
                downloadingCursor.close();
            }
            if (downloadedCursor != null && !downloadedCursor.isClosed()) {
                downloadedCursor.close();
            }
            synchronized (this) {
                mCancellationSignal = null;
            }
        }
        return mData;
    }

    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();
        synchronized (this) {
            if (mCancellationSignal != null) {
                mCancellationSignal.cancel();
            }
        }
    }

    /**
     * After this call, the next load registers the observer again, and speeds restart from 0
     * because the cache is emptied.
     */
    public void unRegisterContentObserver() {
        if (isRegistered.get()) {
            isRegistered.set(false);
            ApplicationHelper.instance().getContext().getContentResolver().
                    unregisterContentObserver(mDownloadDbObserver);

            mSpeedInfoMap.clear();
        }
    }

    // 内部类
    public class DownloadDBObserver extends ContentObserver {

        private Handler mHandler;

        DownloadDBObserver(Handler h) {
            // With a null handler, onChange runs on the thread that delivers the notification, and
            // it only posts to the main-thread handler.
            super(null);
            mHandler = h;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Posting is skipped while a reload chain is pending, and the handler checks hasMsg
            // again.
            if (!hasMsg) {
                mHandler.sendEmptyMessage(MSG_WHAT_DB_CHANGE);
            }
        }
    }

    private void initColumnId(Cursor downloadingCursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, which
        // loadInBackground catches and logs.
        mIdColumnId = downloadingCursor.getColumnIndexOrThrow("_id");
        mTitleColumnId = downloadingCursor.getColumnIndexOrThrow("title");
        mStatusColumnId = downloadingCursor.getColumnIndexOrThrow("status");
        mReasonColumnId = downloadingCursor.getColumnIndexOrThrow("reason");
        mTotalBytesColumnId = downloadingCursor.getColumnIndexOrThrow("total_size");
        mMediaTypeColumnId = downloadingCursor.getColumnIndexOrThrow("media_type");
        mLastModifyColumnId = downloadingCursor.getColumnIndexOrThrow("last_modified_timestamp");
        mFilePathColumnId = downloadingCursor.getColumnIndexOrThrow("local_filename");
        mCurrentBytesColumnId = downloadingCursor.getColumnIndexOrThrow("bytes_so_far");
        mLocalUriColumnId = downloadingCursor.getColumnIndexOrThrow("local_uri");
        mDownloadUriColumnId = downloadingCursor.getColumnIndexOrThrow("uri");
    }

    private List<DownloadInfo> fillDownloadInfoList(Cursor cursor, int sortBy) {
        // Returns null for a null or closed cursor; callers treat null like an empty list.
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        // Indexes are read only by the first call after mNeedRefreshIndex is set.
        if (mNeedRefreshIndex) {
            mNeedRefreshIndex = false;
            initColumnId(cursor);
        }
        List<DownloadInfo> list = new ArrayList<DownloadInfo>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            DownloadInfo.Builder builder = new DownloadInfo.Builder();
            builder.setViewType(DownloadInfo.VIEW_TYPE_DOWNLOAD);
            final long id = cursor.getLong(mIdColumnId);
            builder.setDownloadId(id);
            builder.setTitle(cursor.getString(mTitleColumnId));
            builder.setStatus(cursor.getInt(mStatusColumnId));
            builder.setReason(cursor.getInt(mReasonColumnId));
            builder.setTotalBytes(cursor.getLong(mTotalBytesColumnId));
            builder.setMediaType(cursor.getString(mMediaTypeColumnId));
            builder.setLastModify(cursor.getLong(mLastModifyColumnId));

            String localUri = MusicDownloader.transformDownloadTempPathOrUri(cursor.getString(mLocalUriColumnId));

            builder.setLocalUri(localUri);
            String localFileName = null;
            // The file-name column is read only up to Android M (API 23). A failure there is
            // logged and leaves the name null.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                try {
                    localFileName = MusicDownloader.transformDownloadTempPathOrUri(cursor.getString(mFilePathColumnId));
                } catch (Exception e) {
                    MusicLog.e(TAG, "", e);
                }
            }

            // 兼容Android N版本，将local_uri 作为localUri,针对普通文件的处理
            if (TextUtils.isEmpty(localFileName) && !TextUtils.isEmpty(localUri)) {
                Uri fileUri = Uri.parse(localUri);
                if (("file").equals(fileUri.getScheme())) {
                    localFileName = fileUri.getPath();
                }
            }
            builder.setFilePath(localFileName);
            final long currentBytes = cursor.getLong(mCurrentBytesColumnId);
            builder.setCurrentBytes(currentBytes);
            builder.setDownloadUri(cursor.getString(mDownloadUriColumnId));
            // Speed is computed per row as the row is read, which may also update the cache entry
            // for this id.
            builder.setCurrentSpeed(computeSpeed(id, currentBytes));
            list.add(builder.build());
        }
        // Sorting happens after all rows are built, so the cursor's own order does not matter.
        Collections.sort(list, DownloadInfoComparators.getComparator(sortBy));
        return list;
    }

    /**
     * Baseline for one download: the byte count and wall-clock time of the last cached sample,
     * plus the speed computed then.
     */
    private static class SpeedInfo {
        long mCurrentBytes;
        long mLastModifyTime;
        long mLastSpeed;
    }

    /**
     * Both comparators sort in descending order; each is built lazily on first use and then shared
     * across loads.
     */
    private static class DownloadInfoComparators {
        static final int SORT_BY_DOWNLOAD_ID = 0;
        static final int SORT_BY_LAST_MODIFY = 1;

        private static Comparator<DownloadInfo> sComparatorOfDownloadId = null;
        private static Comparator<DownloadInfo> sComparatorOfLastModify = null;

        private DownloadInfoComparators() {
        }

        /**
         * Synchronized so that two loads cannot race to create the same comparator. An unknown
         * sortBy throws IllegalStateException.
         */
        static synchronized Comparator<DownloadInfo> getComparator(int sortBy) {
            switch (sortBy) {
                case SORT_BY_DOWNLOAD_ID:
                    if (sComparatorOfDownloadId == null) {
                        // Larger ids sort first and equal ids compare as 0; explicit comparisons
                        // keep long values from overflowing an int result.
                        sComparatorOfDownloadId = (o1, o2) -> {
                            if (o1.mDownloadId < o2.mDownloadId) {
                                return 1;
                            }
                            if (o1.mDownloadId > o2.mDownloadId) {
                                return -1;
                            }
                            return 0;
                        };
                    }
                    return sComparatorOfDownloadId;
                case SORT_BY_LAST_MODIFY:
                    if (sComparatorOfLastModify == null) {
                        sComparatorOfLastModify = (o1, o2) -> {
                            if (o1.mLastModify < o2.mLastModify) {
                                return 1;
                            }
                            if (o1.mLastModify > o2.mLastModify) {
                                return -1;
                            }
                            return 0;
                        };
                    }
                    return sComparatorOfLastModify;
                default:
                    throw new IllegalStateException("Unsupported sortBy=" + sortBy);
            }
        }
    }

    /**
     * Returns bytes per second since the cached baseline. The first sighting gives 0 and caches a
     * baseline. A clock running backwards, a baseline older than 5 s, or fewer bytes than before
     * gives 0 and resets the baseline. Under 1 s, it returns the last speed and keeps the old
     * baseline, so short intervals add up. From 1 s to 5 s, it computes and caches a new speed.
     */
    private long computeSpeed(long downloadId, long currentBytes) {
        long currentTimeMillis = System.currentTimeMillis();
        SpeedInfo speedInfo = mSpeedInfoMap.get(downloadId);
        long result;
        boolean putInCache = true;
        if (speedInfo == null) {
            speedInfo = new SpeedInfo();
            result = 0;
        } else {
            long intervalOfLastModify = currentTimeMillis - speedInfo.mLastModifyTime;
            if (intervalOfLastModify < 0
                    || intervalOfLastModify > MAX_SPEED_VALID_INTERVAL
                    || currentBytes < speedInfo.mCurrentBytes) {
                result = 0;
            } else if (intervalOfLastModify < MIN_SPEED_REFRESH_INTERVAL){
                putInCache = false;
                result = speedInfo.mLastSpeed;
            } else if (intervalOfLastModify <= MAX_SPEED_VALID_INTERVAL) {
                // For example, 300000 more bytes over 1500 ms gives 300000 * 1000 / 1500 = 200000
                // bytes per second, computed in float and truncated to long.
                result = (long) (1.0f * (currentBytes - speedInfo.mCurrentBytes) * 1000
                        / (currentTimeMillis - speedInfo.mLastModifyTime));
            } else {
                putInCache = false;
                result = 0;
            }
        }

        // The baseline moves only when a speed is computed or reset, never during the sub-second
        // window.
        if (putInCache) {
            speedInfo.mCurrentBytes = currentBytes;
            speedInfo.mLastModifyTime = currentTimeMillis;
            speedInfo.mLastSpeed = result;
            mSpeedInfoMap.put(downloadId, speedInfo);
        }
        return result;
    }
}
