/*
 * Runs media-library scans as a queued background service. Each start intent becomes a ScanTask
 * whose type selects a whole-volume, folder or single-file scan. onStartCommand keys tasks by
 * their string form in mTaskMap: it queues new keys and marks a repeated key to run once more.
 * onHandleIntent runs the queued tasks one at a time on the worker thread, calls any binder
 * callback and removes the key. Scans hold a partial wake lock and may run in the foreground with
 * a notification. When the map empties, the new-file count is added to preferences and the static
 * scanning flags are cleared.
 */
package com.miui.player.scanner;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.notification.NotificationHelper;
import com.miui.player.service.QueueDetail;
import com.miui.player.stat.StatDistributionHelper;
import com.miui.player.util.ICallable;
import com.miui.player.util.StorageUtils;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.scanner.FileScanner;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.NotificationInfo;
import com.xiaomi.music.util.ScheduleExecutor;
import com.xiaomi.music.util.Strings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class FileScannerService extends IntentService implements FileScannerConstants {

    /**
     * One scan request. mForce and mCallback are part of toString, which serves as the duplicate
     * key, so the same type and path with a different callback counts as a separate task.
     */
    static class ScanTask {
        final int mType;
        final  String mPath;
        boolean mForce;
        ICallable mCallback = null;
        /**
         * Set by onStartCommand when an identical key arrives while this task is still in
         * mTaskMap; onHandleIntent then starts the service with this task once more.
         */
        boolean mExecuteAgain;

        private ScanTask(int type, String path, ICallable callback, boolean force) {
            mType = type;
            mPath = path;
            mCallback = callback;
            mForce = force;
        }

        @Override
        public String toString() {
            return Strings.formatStd("ScanTask[type=%d,path=%s,force=%b,callback=%s]",
                    mType, mPath, mForce, mCallback);
        }

        /**
         * Only type and path go into the intent, so a task rebuilt from it has force false and no
         * callback. Its key matches the original only if the original also had neither.
         */
        public Intent toIntent(Context context) {
            Bundle bundle = new Bundle();
            bundle.putInt("scan_type", mType);
            bundle.putString("scan_path", mPath);
            return new Intent(context, FileScannerService.class).putExtras(bundle);
        }

        /**
         * Returns null when the intent or its extras are missing, when the type is not 0, 1 or 2,
         * or when a non-zero type lacks a path. A missing scan_type reads as -1 and is rejected. A
         * scan_callback binder is wrapped as an ICallable proxy.
         */
        public static ScanTask createScanTask(Intent intent) {
            if (intent == null) {
                return null;
            }
            Bundle bundle = intent.getExtras();

            if (bundle == null)
                return null;

            int type = bundle.getInt("scan_type", -1);
            String path = bundle.getString("scan_path");
            boolean force = bundle.getBoolean("scan_force", false);
            ICallable callback = null;
            IBinder binder = bundle.getBinder("scan_callback");

            if (binder != null) {
                callback = ICallable.Stub.asInterface(binder);
            }

            // every type except 0 (whole volume) needs a path
            if (!isTypeValid(type) || (type != 0 && TextUtils.isEmpty(path))) {
                return null;
            }

            return new ScanTask(type, path, callback, force);
        }

        private static boolean isTypeValid(int type) {
            switch(type) {
                case 0:
                case 1:
                case 2:
                    return true;
                default:
                    return false;
            }
        }
    }

    private static final String TAG = "FileScannerService";
    public static final String KEY_STARTED_BY_FOREGROUND = "STARTED_BY_FOREGROUND";
    private PowerManager.WakeLock mWakeLock;

    /**
     * Pending tasks by key. onStartCommand touches it on the main thread and onHandleIntent on the
     * worker thread, hence the synchronized blocks.
     */
    private final Map<String, ScanTask> mTaskMap = new ArrayMap<>();

    private volatile boolean mHasSetThreadPriority = false;
    /**
     * New files found since the map last emptied. It is summed across tasks and flushed to
     * preferences by notifyScanStateChanged(0).
     */
    private int mNewCount;
    private static final String KEY_TASK_KEY = "task_key";
    /**
     * Static so that isScanning can be read without an instance.
     */
    private static volatile boolean sIsScanning;
    private static volatile boolean sHasNew;

    public FileScannerService() {
        super("FileScannerService");
    }

    public FileScannerService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        MusicLog.i(TAG, "onCreate");
        super.onCreate();

        ApplicationHelper.instance().setContext(getApplicationContext());

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Not reference counted, so one release drops the lock however many acquires came before;
        // the scan methods check isHeld before acquiring or releasing.
        mWakeLock.setReferenceCounted(false);

        // Makes IntentService return START_REDELIVER_INTENT for queued intents, so if the process
        // is killed the pending scan intents are delivered again.
        setIntentRedelivery(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MusicLog.i(TAG,"onStartCommand");

        // 启动前台化服务
        startAsForegroundIfNeed(intent);

        // The foreground start happens before these checks, so a service started with
        // startForegroundService still calls startForeground even when its intent is then dropped.
        if (intent == null) {
            MusicLog.d(TAG, "Intent is null in onStartCommand.", new NullPointerException());
            return Service.START_NOT_STICKY;
        }

        if (intent.getExtras() == null) {
            MusicLog.d(TAG, "Intent's extras is null in onStartCommand.",
                    new NullPointerException());
            return Service.START_NOT_STICKY;
        }

        ScanTask scanTask = ScanTask.createScanTask(intent);
        MusicLog.d(TAG, "onStartCommand: " + scanTask);

        if (scanTask != null) {
            // The key is the full toString, e.g.
            // ScanTask[type=1,path=/sdcard/Music,force=false,callback=null]. Requests with the
            // same text collapse into one run plus at most one rerun.
            String taskId = scanTask.toString();
            ScanTask task;

            synchronized (mTaskMap) {
                task = mTaskMap.get(taskId);
                if (task == null) {
                    MusicLog.d(TAG, "onStartCommand: new task");
                    mTaskMap.put(taskId, scanTask);
                } else {
                    MusicLog.d(TAG, "onStartCommand: task has exist!");
                    task.mExecuteAgain = true;
                }
            }

            // Only a new task goes to super, which queues the intent for onHandleIntent with its
            // key attached. A duplicate returns START_NOT_STICKY and is never queued.
            if (task == null) {
                intent.putExtra(KEY_TASK_KEY, taskId);
                return super.onStartCommand(intent, flags, startId);
            }
        }

        return Service.START_NOT_STICKY;
    }

    private void startAsForegroundIfNeed(Intent intent) {

        if (intent == null) {
            return;
        }

        boolean startAsForeground = intent.getBooleanExtra(KEY_STARTED_BY_FOREGROUND, false);
        MusicLog.i(TAG, "startAsForegroundIfNeed startAsForeground = " + startAsForeground);

        if (!startAsForeground) {
            return;
        }

        startForegroundInternal();
    }

    /**
     * Guards startForeground so that repeated foreground starts post the notification once;
     * stopServiceForeground clears the guard.
     */
    private boolean mHasStartForeground = false;

    private void startForegroundInternal() {
        MusicLog.i(TAG, "startForegroundInternal");
        Notification notification = getNotification();
        if (notification != null) {
            if (!mHasStartForeground) {
                mHasStartForeground = true;
                MusicLog.i(TAG, "startForegroundInternal  start foreground");
                // Id 5 matches the id passed to NotificationHelper.build in getNotification.
                startForeground(5, notification);
            } else {
                MusicLog.i(TAG, "startForegroundInternal  already in foreground");
            }
        }
    }

    private void stopServiceForeground() {

        MusicLog.i(TAG, "stopServiceForeground, mHasStartForeground:" + mHasStartForeground);

        if (mHasStartForeground) {
            mHasStartForeground = false;
            MusicLog.i(TAG, "stopServiceForeground, stopForeground removeNotification");
            // Passing true removes the notification as well as leaving the foreground state.
            stopForeground(true);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MusicTrace.beginTrace(TAG, "onHandleIntent");
        MusicLog.d(TAG, "onHandleIntent");

        // 设置scanThread为低优先级
        if (!mHasSetThreadPriority) {
            // Set only once, because IntentService runs every intent on the same worker thread.
            Process.setThreadPriority(11);
            mHasSetThreadPriority = true;
        }

        // The scanning flag and state 1 are set before the task lookup, so both happen even when
        // the key is no longer in the map.
        sIsScanning = true;
        notifyScanStateChanged(1);

        String taskKey = intent.getStringExtra(KEY_TASK_KEY);
        ScanTask task;
        synchronized (mTaskMap) {
            task = mTaskMap.get(taskKey);
        }

        MusicLog.d(TAG, "handle " + task);
        if (task == null) {
            MusicTrace.endTrace();
            stopServiceForeground();
            return;
        }


        // The type picks the scan: 0 scans all storage roots through scanVolume, 1 scans one
        // folder without trim, and 2 scans one file. createScanTask admits only these types, so
        // tasks it built never reach the default branch.
        switch(task.mType) {
            case 0:
                mNewCount += scanVolume();
                break;
            case 1:
                mNewCount += scanFolder(task.mPath, task.mForce, false);
                break;
            case 2:
                mNewCount += scanFile(task.mPath, task.mForce);
                break;
            default:

                MusicTrace.endTrace();
                stopServiceForeground();
                return;
        }

        // The callback is a remote interface and is called with null. A RemoteException, such as
        // one from a dead caller, is logged and the run continues.
        if (task.mCallback != null) {
            try {
                task.mCallback.execute(null);
            } catch (RemoteException e) {
                MusicLog.e(TAG, "", e);
            }
        }

        synchronized (mTaskMap) {
            mTaskMap.remove(taskKey);
        }

        // Once no task is pending, the run's count is flushed, mNewCount is reset and the new mark
        // is cleared. For example, two queued folder tasks that find 3 and 4 files add 7 to
        // scanned_new_audio_count after the second one finishes.
        if (mTaskMap.size() == 0) {
            sIsScanning = false;
            notifyScanStateChanged(0);
            mNewCount = 0;
            setNewMark(false);
            stopServiceForeground();
        }


        // From Android O, a background app may not start a plain service. Without a foreground UI,
        // the rerun therefore goes through startForegroundService with the flag that makes
        // onStartCommand call startForeground.
        if (task.mExecuteAgain) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ApplicationHelper.instance().hasForegroundUI()) {
                startForegroundService(task.toIntent(this).putExtra(KEY_STARTED_BY_FOREGROUND,true));
            } else  {
                startService(task.toIntent(this));
            }
        }
        MusicTrace.endTrace();
    }


    /**
     * Scans every storage root, forcing a rescan of already-scanned folders when
     * FileScanVersionHelper reports a version change. It then records the scan-version update,
     * reports stats and returns the number of new files.
     */
    private int scanVolume() {
        int newCount = 0;

        long timeStart = SystemClock.uptimeMillis();

        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        long timeEnd;
        try {
            boolean forceScan = FileScanVersionHelper.versionChanged(this);
            List<String> storages = StorageUtils.getAllStoragePaths(this);

            for (String storagePath : storages) {
                // Passing checkInvalidate as true makes each root also trim imported entries it
                // can no longer reach.
                newCount += scanFolder(storagePath, forceScan, true);
            }

            if (FileScanVersionHelper.needUpdate(this)) {
                FileScanVersionHelper.update(this);
            }
            timeEnd = SystemClock.uptimeMillis();
        } finally {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }

        // timeEnd is assigned only on the normal path; an exception leaves the method after the
        // finally block releases the lock.
        long timeCost = timeEnd - timeStart;

        MusicLog.i(TAG, "scanVolume cost " + timeCost  + "ms");
        boolean firstScan = PreferenceCache.getBoolean(this, "first_scan_vomule");
        // The newCount > 0 guard keeps avg_cost_time from dividing by zero; e.g. 1200 ms for 40
        // files gives 30.
        if (newCount > 0) {
            MusicTrackEvent.buildCalculate("scan_stat_v2", timeCost, MusicTrackEvent.TO_MI_STAT)
                    .setCategory("开发数据")
                    .put("scan_type", firstScan ? "首次扫描" : "增量扫描")
                    .put("count", newCount)
                    .put("cost_time", timeCost)
                    .put("avg_cost_time", timeCost / newCount)
                    .apply();
        }
        // The first-scan flag is read before it is cleared, so both the event above and the
        // runnable below report this run with the value it had before clearing.
        if (firstScan) {
            PreferenceCache.setBoolean(this, "first_scan_vomule", false);
        }
        // Runs at most once per process lifetime and counts local songs through SongQuery.
        ScheduleExecutor.executeOnceInProgressLifeCycle("scan_stat", new Runnable() {
            @Override
            public void run() {
                Result result = SongQuery.query(QueueDetail.getLocal());
                int count = 0;
                if (result.mData != null) {
                    count = ((List) result.mData).size();
                }
                MusicTrackEvent.buildCount("open_app", MusicTrackEvent.TO_FIREBASE)
                        .put("is_first", firstScan)
                        .put("track_count", count)
                        .apply();
            }
        });

        // 24*60*60*1000 = 86,400,000 ms, so this stat is sent at most once a day.
        ScheduleExecutor.executeOnceInPeriod(getApplicationContext(), "stat_scanned_display",
                24L * 60 * 60 * 1000,
                new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MusicLog.i(TAG, "begin to stat scanned display");
                Context context = ApplicationHelper.instance().getContext();
                Result result = SongQuery.query(QueueDetail.getLocal());
                int count = 0;
                if (result.mData != null) {
                    count = ((List) result.mData).size();
                }

                boolean sizeFilterEnable = PreferenceCache.getBoolean(context, "filter_by_size");

                String filterSizeDistribution = "未开启";
                // -1 and the default label are what the event carries when the filter is off.
                int filterSizeProgress = -1;
                if (sizeFilterEnable) {
                    filterSizeProgress = PreferenceCache.getInt(context, "filter_by_size_progress");
                    filterSizeDistribution = StatDistributionHelper.computeSongSize(filterSizeProgress);
                }

                boolean durationFilterEnable = PreferenceCache.getBoolean(context, "filter_by_duration");

                int filterDurationProgress = -1;
                String filterDurationDistribution = "未开启";
                if (durationFilterEnable) {
                    filterDurationProgress = PreferenceCache.getInt(context, "filter_by_duration_progress");
                    // The stored progress is multiplied by 1000 before bucketing, so 30 becomes
                    // 30000.
                    filterDurationDistribution = StatDistributionHelper.computeSongDuration(filterDurationProgress * 1000);
                }


                MusicTrackEvent.buildCalculate("scanned_display", count, MusicTrackEvent.TO_MI_STAT)
                        .setCategory("开发数据")
                        .put("count", count)
                        .put("size_filter_enable", sizeFilterEnable)
                        .put("duration_filter_enable", durationFilterEnable)
                        .put("filter_size", filterSizeProgress)
                        .put("filter_duration", filterDurationProgress)
                        .put("filter_size_distribution", filterSizeDistribution)
                        .put("filter_duration_distribution", filterDurationDistribution)
                        .apply();
                MusicLog.i(TAG, "End to stat scanned display");
                return true;
        }});
        return newCount;
    }

    /*
     * @param srcDir: absolute path with '/' as path separator (EX: "/storage/emulated/0")
     * @forceScan: force scan Directories which have already scanned before
     * @returns number of new imported Files
     */
    private int scanFolder(String srcDir, boolean forceScan, boolean checkInvalidate) {
        // An empty srcDir returns 0 without touching the wake lock.
        int newCount = 0;

        // srcDir must be absolute path
        if (TextUtils.isEmpty(srcDir)) {
            MusicLog.w(TAG, "scan folder skip, dir is empty!");
        } else {
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }

            try {
                // A new scanner is created for each call. trim runs only when checkInvalidate is
                // set, and only scanVolume passes true.
                FileScanner fileScanner = createFileScanner();
                newCount += fileScanner.scanDirectory(this, srcDir, forceScan);
                if (checkInvalidate) {
                    // check if can access imported files which may be on external storage
                    fileScanner.trim(this);
                }
            } finally {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }
        return newCount;
    }

    private int scanFile(String filePath, boolean forceScan) {
        FileScanner fileScanner = createFileScanner();
        return fileScanner.scanFile(this, filePath, forceScan);
    }

    private FileScanner createFileScanner() {
        return FileScannerImpl.create();
    }

    /**
     * Only 1 (started) and 0 (finished) are accepted. Only 0 adds the current mNewCount to the
     * stored count.
     */
    private void notifyScanStateChanged(int scanState) {
        if ((scanState != 1) && (scanState != 0)) {
            throw new IllegalArgumentException("Wrong state: " + scanState);
        }

        if (scanState == 0) {
            // Read-modify-write of the stored total; e.g. a stored 10 plus an mNewCount of 7 gives
            // 17.
            int newCount = PreferenceCache.getInt(this, "scanned_new_audio_count");
            PreferenceCache.setInt(this, "scanned_new_audio_count",  newCount + mNewCount);
        }
    }


    /**
     * True only while a scan runs and setNewMark(true) has been called since the last run ended,
     * because onHandleIntent clears the mark when the map empties.
     */
    static boolean isScanning() {
        return sIsScanning && sHasNew;
    }

    static void setNewMark(boolean hasNew) {
        sHasNew = hasNew;
    }

    /**
     * Builds the one-line scanning notification; startForegroundInternal skips the foreground
     * start if this returns null.
     */
    private Notification getNotification() {
        String content = getApplicationContext().getResources().getString(R.string.is_scanning);

        NotificationInfo.Builder builder = new NotificationInfo.Builder();
        builder.setPrimaryTitle(content);

        return NotificationHelper.build(getApplicationContext(), 5, builder.build());
    }
}
