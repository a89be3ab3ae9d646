/*
 * Downloads favorited songs in the background, governed by preferences for auto-download, quality
 * and metered networks. request runs one AsyncTask at a time. Ids that arrive while it runs are
 * buffered in sGlobalIds and sent in a fresh request when the task finishes. The task queries the
 * favorite queue for the ids, and each matching song becomes a Command on the music download
 * executor. That command rechecks the network, skips files already cached or on disk, and passes
 * links no higher than the preferred bitrate to MusicDownloader.
 */
package com.miui.player.download;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.common.collect.Lists;
import com.miui.player.content.Filter;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.cache.FileStatus;
import com.miui.player.content.cache.FileStatusCache;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.executor.Command;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.EngineHelper;
import com.miui.player.util.QualityUtils;
import com.miui.player.util.StorageConfig;
import com.miui.player.vip.QualityAlert;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.OnlineEngine;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongLink;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.FileNameUtils;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Strings;

import java.io.File;
import java.util.List;

public class FavoriteDownloadManager {

    static final String TAG = "FavoriteDownloadManager";

    /**
     * The running batch task, or null when idle. It is set by request and cleared in
     * onPostExecute, which AsyncTask runs on the main thread.
     */
    private static AsyncTask<Void, Void, Void> sTask;
    /**
     * Ids requested while sTask was running; they are drained when it finishes.
     */
    private static List<String> sGlobalIds = Lists.newArrayList();

    public static void request(final Activity activity, final List<String> globalIds) {
        // The chosen quality and isShow are not passed on; getDownloadBitrate reads the bitrate
        // from preferences later. The application context is handed to the background work so that
        // it does not hold the activity.
        QualityAlert.showForFavorite(activity, new QualityAlert.OnQualitySelectedListener() {
            @Override
            public void onSelected(int quality, boolean isShow) {
                FavoriteDownloadManager.request(activity.getApplicationContext(), globalIds);
            }
        }, null);
    }

    /**
     * Returns false only when the network is disallowed. Appending to a running batch and starting
     * a new one both return true.
     */
    public static boolean request(final Context context, final List<String> globalIds) {
        if (!isNetworkAllowed(context)) {
            MusicLog.i(TAG, "network disallow");
            return false;
        }

        // Ids are appended as given, duplicates included, and wait for the running task to finish.
        if (sTask != null) {
            sGlobalIds.addAll(globalIds);
            return true;
        }

        sTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                startDownload(context, globalIds);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                sTask = null;
                if (!sGlobalIds.isEmpty()) {
                    // A copy is passed because sGlobalIds is cleared next and collects ids for the
                    // new task. Passing the shared list itself would hand over an emptied list.
                    List<String> globalIds = Lists.newArrayList();
                    globalIds.addAll(sGlobalIds);
                    sGlobalIds.clear();
                    FavoriteDownloadManager.request(context, globalIds);
                }
            }
        };
        AsyncTaskExecutor.execute(sTask);

        return true;
    }

    protected static void startDownload(Context context, List<String> globalIds) {
        // sources 3 and 5
        String[] sourceArgs = {
                String.valueOf(3),
                String.valueOf(5)
        };
        // Restricts the query to the given ids whose source matches one of the two bound values, 3
        // or 5. Other ids in the list yield nothing. A failed query or null data adds no tasks.
        Filter filter = new Filter();
        filter.appendSelection("global_id IN " + SqlUtils.concatStringAsSet(globalIds), true)
                .appendSelection(Strings.formatStd("%s=? OR %s=?", "source", "source"), true)
                .appendSelectionArgs(sourceArgs);
        // Each DownloadValue keeps the favorite queue as its reference, which reaches
        // MusicDownloader.download as value.mRef.
        QueueDetail queueDetail = QueueDetail.getFavorite();
        Result<List<Song>> result = SongQuery.query(queueDetail, filter);
        if (result.mErrorCode == OnlineErrorCode.OK && result.mData != null) {
            for (final Song song : result.mData) {
                addDownloadTask(context, MusicDownloadInfo.DownloadValue.build(song, queueDetail));
            }
        }
    }

    private static void addDownloadTask(final Context context, final MusicDownloadInfo.DownloadValue value) {
        // Each song is its own Command. The checks below run when the executor reaches it, not
        // when it is queued, so preference or network changes in between take effect.
        DownloadExecutors.forMusic().submit(new Command() {
            @Override
            public void execute(OnProgressUpdateListener listener) {
                if (!isNetworkAllowed(context)) {
                    MusicLog.i(TAG, "network disallow when execute");
                    return;
                }
                int bitrate = getDownloadBitrate(context);
                // A bitrate of 0 means auto-download after favoriting is off, so the command ends
                // without downloading.
                if (bitrate <= 0) {
                    MusicLog.i(TAG, "fail to get bitrate");
                    return;
                }

                int source = GlobalIds.getSource(value.mGlobalId);
                String fileKey;
                String extName;
                // Source 1 takes the key and extension from the stored path. Other sources build
                // the key from title, artist and album, and the extension from the source.
                if (source == 1) {
                    fileKey = FileStatusCache.getFileKey(value.mPath);
                    extName = FileNameUtils.getExtension(value.mPath);
                } else {
                    fileKey = StorageConfig.getSongFileName(value.mTitle, value.mArtist, value.mAlbum);
                    extName = StorageConfig.getSongFileNameExtBySource(source, value.mPath);
                }
                FileStatus fileStatus = FileStatusCache.instance().get(fileKey);
                // Any cached status other than 0 ends the command.
                if (fileStatus != null && fileStatus.getStatus() != 0) {
                    // 已存在
                    MusicLog.i(TAG, "file already downloaded");
                    return;
                }

                // Even with no cached status, a file with the generated name in any existing music
                // directory ends the command.
                File[] dirs = StorageConfig.getAllExistMp3DirForAll();
                String filename = StorageConfig.getSongFileNameWithExt(value.mTitle, value.mArtist, value.mAlbum,
                        extName);
                for (File dir : dirs) {
                    final File file = new File(dir, filename);
                    if (file.exists()) {
                        // 已存在
                        MusicLog.i(TAG, "file already downloaded, name=" + filename);
                        return;
                    }
                }

                OnlineEngine engine = EngineHelper.get(context).getOnlineEngine();
                List<SongLink> links = Lists.newArrayList();
                String id = GlobalIds.getId(value.mGlobalId);
                // Keeps only links whose bitrate does not exceed the preferred one. For example,
                // with a preference of 192 and links at 128, 192 and 320, the first two are kept.
                Result<List<SongLink>> result = engine.getAllMusicLink(context, id, 1);
                if (result.mErrorCode == OnlineErrorCode.OK && result.mData != null) {
                    for (SongLink link : result.mData) {
                        if (bitrate >= link.getBitrate()) {
                            links.add(link);
                        }
                    }
                }
                if (links.isEmpty()) {
                    MusicLog.i(TAG, "fail to get download link, name=" + filename);
                } else {
                    MusicLog.i(TAG, "goto download, name=" + filename);
                    // All kept links go to the downloader together with the preferred bitrate.
                    MusicDownloader.download(value, links, value.mRef, bitrate);
                }
            }
        }, 0, false);
    }

    /**
     * Converts the saved download_quality_v2 quality into a bitrate, or returns 0 when
     * download_auto_after_favorite is off.
     */
    protected static int getDownloadBitrate(Context context) {
        if (PreferenceCache.getBoolean(context, "download_auto_after_favorite")) {
            return QualityUtils.toBitrate(PreferenceCache.getInt(context, "download_quality_v2"));
        } else {
            return 0;
        }
    }

    /**
     * Disallowed only when download_auto_network_free is set and the active network is metered.
     */
    protected static boolean isNetworkAllowed(Context context) {
        return !(PreferenceCache.getBoolean(context, "download_auto_network_free") && NetworkUtil
                .isActiveNetworkMetered(context));
    }
}
