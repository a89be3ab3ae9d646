/*
 * Queues song downloads for the player. The public entry points wrap one or more DownloadValue
 * entries in a MusicDownloader. start() filters them by region, network and source, and fixes the
 * quality. requestDownload() then drops songs the file cache already holds, runs a VIP check and
 * hands the rest to the music download executor. Each song becomes a DownloadOne whose mErr starts
 * at 1 and is replaced by a negative code on failure, and iterate() visits only entries still at
 * 1. mValues is replaced at each stage, and mHasToast is shared between the calling and executor
 * threads so that a result toast appears only when no earlier toast was flagged.
 */
package com.miui.player.download;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.Sources;
import com.miui.player.content.cache.FileStatus;
import com.miui.player.content.cache.FileStatusCache;
import com.miui.player.executor.Command;
import com.miui.player.service.QueueDetail;
import com.miui.player.stat.MeteredStatHelper;
import com.miui.player.util.DownloadManagerHelper;
import com.miui.player.util.QualityUtils;
import com.miui.player.util.StorageConfig;
import com.miui.player.util.UIHelper;
import com.miui.player.vip.AccountPermissionHelper;
import com.miui.player.vip.DownloadVipHelper;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongLink;
import com.xiaomi.music.payment.model.PermissionInfo;
import com.xiaomi.music.util.FileNameUtils;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Pools;
import com.xiaomi.music.util.RegionUtil;
import com.xiaomi.music.util.Strings;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicDownloader {
    static final String TAG = "MusicDownloader";

    /**
     * May be null when the downloader is built by the static download(value, links, info,
     * bitrate), which never reaches the VIP check that uses it.
     */
    private final Activity mActivity;
    private final QueueDetail mInfo;
    /**
     * The current working list: built by start(), narrowed by requestDownload() to songs that
     * still need downloading, or set to one entry by runInWorkThread().
     */
    private List<DownloadOne> mValues;
    /**
     * Set only by the single-value start(); it runs after the VIP check lets the download continue
     * and before the executor job is submitted.
     */
    private Runnable mDownloadListener;

    public MusicDownloader(Activity activity, QueueDetail info) {
        mActivity = activity;
        mInfo = info;
    }

    /**
     * The listener is stored before start() runs, because the whole chain up to the VIP callback
     * can run inside this call.
     */
    private boolean start(MusicDownloadInfo.DownloadValue value, Runnable listener) {
        mDownloadListener = listener;
        List<MusicDownloadInfo.DownloadValue> values = new ArrayList<>();
        values.add(value);
        return start(values);
    }

    /**
     * Returns false when the request is refused or every value is filtered out. True means only
     * that quality selection and the following steps were started, not that any download
     * succeeded.
     */
    private boolean start(List<MusicDownloadInfo.DownloadValue> values) {
        final Context context = ApplicationHelper.instance().getContext();
        if (RegionUtil.isInEURegion()) {
            UIHelper.toastSafe(R.string.no_song_downloaded);
            return false;
        }
        if (!NetworkUtil.isActive(context)) {
            UIHelper.toastSafe(R.string.network_settings_error);
            return false;
        }

        mValues = new ArrayList<>();
        for (MusicDownloadInfo.DownloadValue value : values) {
            if (value == null) {
                continue;
            }
            final int source = GlobalIds.getSource(value.mGlobalId);
            // Source 1 entries are dropped silently; the "no song downloaded" toast appears only
            // if every entry is filtered out.
            if (source == 1) {
                continue;
            }
            // Source 5 songs can only be downloaded in the India feature region
            if (source == 5) {
                if (!RegionUtil.Region.INDIA.isSame(RegionUtil.getFeatureRegion())) {
                    continue;
                }
            }
            final DownloadOne one = new DownloadOne(value);
            mValues.add(one);
        }
        if (mValues.isEmpty()) {
            UIHelper.toastSafe(R.string.no_song_downloaded);
            return false;
        }
        // Runs synchronously, so requestDownload() and the VIP check are started before start()
        // returns.
        selectQualityIfNeed();
        return true;
    }

    /**
     * Volatile because it is written from the VIP callback and the executor thread and read on
     * both.
     */
    private volatile boolean mHasToast;

    /**
     * Skips the region and network checks, quality selection, the file-cache check and the VIP
     * check, and downloads on the calling thread. The quality is derived from the given bitrate.
     */
    public void runInWorkThread(MusicDownloadInfo.DownloadValue value, List<SongLink> links,
            int bitrate) {
        final DownloadOne one = new DownloadOne(value);
        one.mLinks = links;
        one.mBitrate = bitrate;
        one.mQuality = QualityUtils.fromBitrate(one.mBitrate);
        mValues = new ArrayList<>();
        mValues.add(one);
        downloadInWorkThread();
    }

    /**
     * Per-song download state: the cache key, the chosen quality and bitrate, candidate links and
     * the last error code.
     */
    public static class DownloadOne {
        public final String mFileKey;
        public MusicDownloadInfo.DownloadValue mValue;
        int mBitrate;
        int mQuality;
        /**
         * A value of 1 means no failure yet; downloadInWorkThread() overwrites it with the code
         * download() returns on failure.
         */
        int mErr = 1;
        public String mUrl;
        List<SongLink> mLinks;

        DownloadOne(MusicDownloadInfo.DownloadValue value) {
            // -1 until a quality is chosen by selectQualityIfNeed() or derived from a bitrate.
            mQuality = -1;
            mValue = value;
            // Online songs are keyed by title, artist and album, so the same song reached from
            // different queues shares one cache entry. Local songs are keyed by their path.
            if (Sources.isOnline(GlobalIds.getSource(value.mGlobalId))) {
                mFileKey = StorageConfig.getSongFileName(value.mTitle, value.mArtist, value.mAlbum);
            } else {
                mFileKey = FileStatusCache.getFileKey(value.mPath);
            }
        }
    }

    interface DownloadOperation {
        void operate(DownloadOne value);
    }

    private void iterate(DownloadOperation op) {
        iterate(mValues, op);
    }

    /**
     * Entries that already failed (mErr other than 1) are skipped, so later passes never retry
     * them.
     */
    private void iterate(List<DownloadOne> values, DownloadOperation op) {
        for (DownloadOne one : values) {
            if (one.mErr != 1) {
                continue;
            }
            op.operate(one);
        }
    }

    /**
     * The listener is invoked immediately with quality 2, so every entry gets quality 2 and its
     * matching bitrate, and requestDownload() runs without prompting the user.
     */
    private void selectQualityIfNeed() {
        new DownloadQualityHelper.OnQualitySelectedListener() {
            @Override
            public void onSelected(int quality) {
                for (DownloadOne one : mValues) {
                    one.mQuality = quality;
                    one.mBitrate = QualityUtils.toBitrate(quality);
                }
                requestDownload();
            }
        }.onSelected(2);
    }

    /**
     * Example: three songs whose cache statuses are null, STATUS_SUCCESSFUL and some other
     * non-zero value. The first is kept, the second is ignored and the third sets error. Because
     * the kept list is not empty, mValues narrows to the first song and the error is not shown. If
     * none are kept, the toast says "processing" when any status was unfinished and "completed"
     * otherwise.
     */
    private void requestDownload() {
        final List<DownloadOne> values = new ArrayList<>();
        boolean error = false;
        for (DownloadOne one : mValues) {
            final FileStatus fileStatus = FileStatusCache.instance().get(one.mFileKey);
            if (fileStatus == null || fileStatus.getDownloadStatus(one.mQuality) == 0) {
                values.add(one);
            } else if (fileStatus.getDownloadStatus(one.mQuality) != FileStatus.STATUS_SUCCESSFUL) {
                error = true;
            }
        }

        if (!values.isEmpty()) {
            mValues = values;
            // The first entry's quality stands for the whole batch; selectQualityIfNeed() gives
            // every entry the same value.
            int quality = mValues.get(0).mQuality;
            DownloadVipHelper.checkVip(mActivity, mValues, quality, new DownloadVipHelper.DownloadCheckListener() {
                @Override
                public void onDownloadContinue(boolean vipChecked) {
                    // A false vipChecked marks a toast as already shown, which suppresses the
                    // start and result toasts that would otherwise follow in this downloader.
                    mHasToast = mHasToast || !vipChecked;
                    if (mDownloadListener != null) {
                        mDownloadListener.run();
                    }
                    requestDownloadInternal();
                }
            });
        } else {
            if (error) {
                UIHelper.toastSafe(R.string.download_processing);
            } else {
                UIHelper.toastSafe(R.string.download_completed);
            }
        }
    }

    /**
     * Moves the actual downloading onto the music executor, then shows a result toast for a
     * single-song request if nothing was shown yet.
     */
    private void requestDownloadInternal() {
        DownloadExecutors.forMusic().submit(new Command() {
            @Override
            public void execute(final OnProgressUpdateListener listener) {
                final Context context = ApplicationHelper.instance().getContext();
                // Traffic statistics are recorded only when the active network is metered.
                if (NetworkUtil.isActiveNetworkMetered(context)) {
                    MeteredStatHelper.statTrafficDownloadStart(context);
                }

                downloadInWorkThread();

                if (!mHasToast) {
                    String text = null;
                    // Only a one-song request gets a result toast here; batches rely on the start
                    // toast.
                    if (mValues.size() == 1) {
                        DownloadOne one = mValues.get(0);
                        if (one.mErr == 1) {
                            if (isInPowerSaveMode()) {
                                text = context.getString(R.string.download_paused_in_power_save_mode);
                            }
                        } else {
                            // Maps the failure code to its message through getStringRes().
                            text = context.getString(getStringRes(one.mErr));
                        }
                    }
                    if (!TextUtils.isEmpty(text)) {
                        mHasToast = true;
                        UIHelper.toastSafe(text);
                    }
                }
            }
        }, 0, false);
    }

    /**
     * Counts one download event per batch, named by whether the cached account permission reports
     * VIP.
     */
    private void statDownload() {
        AccountPermissionHelper.getCache().subscribe(AccountPermissionHelper.getObserver(new Consumer<PermissionInfo>() {
            @Override
            public void accept(PermissionInfo info) {
                final String pageName = info.mIsVip ? "download_vip" : "download_novip";
                MusicTrackEvent event = MusicTrackEvent.buildCount(pageName, 8);
                event.apply();
            }
        }));
    }

    /**
     * Marks every song as downloading in the file cache, then tries each one. The first song that
     * starts shows a single "start to download" toast, and failed songs get their code and lose
     * the downloading mark.
     */
    private void downloadInWorkThread() {
        final List<DownloadOne> values = new ArrayList<>();

        for (DownloadOne one : mValues) {
            values.add(one);
            // The mark is set before any attempt, so the cache reports all songs as in progress
            // while the loop runs.
            FileStatusCache.instance().putTempDownloading(one.mFileKey, one.mBitrate);
        }
        // Removes the temporary mark only for entries whose mErr shows a failure, so only started
        // songs keep it.
        final DownloadOperation errorOp = new DownloadOperation() {
            @Override
            public void operate(DownloadOne value) {
                if (value.mErr != 1) {
                    FileStatusCache.instance().removeTempDownloading(value.mFileKey);
                }
            }
        };

        if (!values.isEmpty()) {
            statDownload();
        }

        iterate(new DownloadOperation() {
            @Override
            public void operate(DownloadOne value) {
                final int err = download(value, true);
                if (err == 1) {
                    if (!mHasToast) {
                        // The flag is set before the toast, so later songs in the loop do not
                        // repeat it.
                        mHasToast = true;
                        UIHelper.toastSafe(R.string.start_to_download);
                    }
                } else {
                    value.mErr = err;
                    if (errorOp != null) {
                        errorOp.operate(value);
                    }
                }
            }
        });
    }

    /**
     * Static entry that builds a downloader without an activity and runs it on the calling thread.
     */
    static void download(MusicDownloadInfo.DownloadValue value, List<SongLink> links, QueueDetail info, int bitrate) {
        MusicDownloader downloader = new MusicDownloader(null, info);
        downloader.runInWorkThread(value, links, bitrate);
    }

    /**
     * Returns the result code directly instead of storing it in a DownloadOne list, passing
     * fromCache as false.
     */
    static int download(List<SongLink> links, MusicDownloadInfo.DownloadValue value, int bitrate) {
        final DownloadOne one = new DownloadOne(value);
        one.mBitrate = bitrate;
        one.mQuality = QualityUtils.fromBitrate(one.mBitrate);
        one.mLinks = links;
        return download(one, false);
    }

    /**
     * Returns 1 when a task was created and registered with MusicDownloadInfo.putTask(), and -1
     * otherwise. Task creation is attempted only for source 5 songs. After registration the file
     * cache is asked to refresh its download info.
     */
    private static int download(DownloadOne one, boolean fromCache) {
        List<SongLink> links = one.mLinks;
        MusicDownloadInfo.DownloadValue value = one.mValue;
        final int bitrate = one.mBitrate;

        MusicDownloadInfo.TaskInfo task = null;
        if (GlobalIds.getSource(value.mGlobalId) == 5) {
            task = downloadByHungamaSdk(one, fromCache);
        }
        final int ret;
        if (task != null) {
            ret = 1;
            MusicDownloadInfo.putTask(task, new MusicDownloadInfo.DownloadTask(one.mFileKey, bitrate, value, links));
            if (one.mBitrate != bitrate) {
                FileStatusCache.instance().putTempDownloading(one.mFileKey, bitrate);
            }
            FileStatusCache.instance().requestDownloadInfo();
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Extension of temporary download files, which transformDownloadTempPathOrUri() rewrites.
     */
    private static final String HUNGAMA_DOWNLOAD_TEMP_FILE_EXTENSION = "xoht";

    private static MusicDownloadInfo.TaskInfo downloadByHungamaSdk(DownloadOne one, boolean fromCache) {
        return null;
    }

    private static MusicDownloadInfo.TaskInfo downloadByMusicDownloadManager(File downloadPath, String url, boolean isOnline) {
        final long id = DownloadManagerHelper.getInstance().enqueue(downloadPath, url, isOnline);
        return id > 0 ? new MusicDownloadInfo.TaskInfo(0, String.valueOf(id)) : null;
    }

    /**
     * Returns start()'s result; the listener runs once the VIP check lets the download continue.
     */
    public static boolean requestDownloadWithQuality(
            final Activity activity, final MusicDownloadInfo.DownloadValue value,
            final Runnable listener, final QueueDetail info) {
        MusicDownloader downloader = new MusicDownloader(activity, info);
        return downloader.start(value, listener);
    }

    /**
     * Converts the songs into DownloadValue entries with the same queue detail; start()'s result
     * is discarded.
     */
    public static void requestSongDownloadWithQuality(
            Activity activity, List<Song> songs, final QueueDetail info) {
        requestDownloadWithQuality(activity, MusicDownloadInfo.DownloadValue.buildList(songs, info), info);
    }

    public static void requestDownloadWithQuality(
            final Activity activity, List<MusicDownloadInfo.DownloadValue> values,
            final QueueDetail info) {
        MusicDownloader downloader = new MusicDownloader(activity, info);
        downloader.start(values);
    }

    /**
     * Reads a system setting that defaults to 0 when absent, so a missing setting means power
     * saving is off.
     */
    private static boolean isInPowerSaveMode() {
        Context context = ApplicationHelper.instance().getContext();
        return Settings.System.getInt(context.getContentResolver(), "POWER_SAVE_MODE_OPEN", 0) != 0;
    }

    /**
     * Maps a download result code to a message resource. Code 1 means started, or paused when
     * power saving is on. Any unlisted code, such as the -1 from download(), falls back to
     * download_fail_to_fetch_info.
     */
    public static int getStringRes(int err) {
        switch (err) {
            case 1:
                if (isInPowerSaveMode()) {
                    return R.string.download_paused_in_power_save_mode;
                }
                return R.string.start_to_download;
            case -22:
                return R.string.song_offline;
            case -6:
                return R.string.toast_download_in_process;
            case -9:
                return R.string.toast_download_error_by_not_login;
            case -18:
                return R.string.toast_download_error_by_vip_required;
            case -20:
                return R.string.toast_download_error_by_count_limit;
            default:
                return R.string.download_fail_to_fetch_info;
        }
    }

    /**
     * Null or empty input is returned unchanged. A path ending in the temporary extension loses
     * its last four characters and gets "xoh" appended, so "/music/a.xoht" becomes "/music/a.xoh".
     * Any other path is returned as given.
     */
    public static String transformDownloadTempPathOrUri(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        if (HUNGAMA_DOWNLOAD_TEMP_FILE_EXTENSION.equals(FileNameUtils.getExtension(path))) {
            // The pooled builder is returned to the pool in the finally block, even if logging
            // throws.
            final StringBuilder buffer = Pools.getStringBuilderPool().acquire();
            try {
                buffer.append(path, 0, path.length() - HUNGAMA_DOWNLOAD_TEMP_FILE_EXTENSION.length());
                buffer.append("xoh");
                final String downloadPath = buffer.toString();
                MusicLog.i(TAG, Strings.formatStd("downloadPath=%s, path=%s", path, downloadPath));
                return downloadPath;
            } finally {
                Pools.getStringBuilderPool().release(buffer);
            }
        }
        return path;
    }
}
