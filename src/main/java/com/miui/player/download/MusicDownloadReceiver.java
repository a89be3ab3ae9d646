/*
 * Reacts to download-manager broadcasts for music files. A notification click opens the download
 * manager screen, while completion and deletion broadcasts carry a download id whose rows are
 * queried and routed by action and status. On success, a background task corrects the file's ID3
 * tags from the stored task metadata and scans the file. When the scan completes, it links the
 * scanned row to its online id, queues cover, lyric and avatar downloads, posts statistics and
 * records the file's MD5. On failure the task is removed, reported and resubmitted with its
 * candidate links; on deletion it is simply removed. The shared state is the MusicDownloadInfo
 * task record, keyed by the download id as a string.
 */
package com.miui.player.download;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.FreeDownloadProvider;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.content.Sources;
import com.miui.player.executor.Command;
import com.miui.player.meta.AlbumDownloadManager;
import com.miui.player.meta.ID3Manager;
import com.miui.player.scanner.FileScanHelper;
import com.miui.player.util.DownloadManagerHelper;
import com.miui.player.util.StorageConfig;
import com.miui.player.util.StorageUtils;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.model.ResourceSearchInfo;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongLink;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MD5;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Strings;

import java.io.File;
import java.util.List;

/**
 * 使用Android原生的下载器
 */

public class MusicDownloadReceiver extends BroadcastReceiver {
    private static final String TAG = "MusicDownloadReceiver";

    /**
     * Resolved once, when the class loads, from the helper rather than fixed as a literal;
     * handleDownload compares incoming actions against it.
     */
    private static final String ACTION_DOWNLOAD_DELETED = DownloadManagerHelper.getInstance().getDownloadDeletedActionName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MusicLog.i(TAG, "Download action: action=" + action);
        // A notification click refers to no single finished download, so the method returns after
        // opening the UI and no task lookup happens.
        if ("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED".equals(action)) {
            DownloadManagerHelper.getInstance().startDownloadManagerUI(context, true);
            return;
        }

        // The default of -1 marks an intent without a download id; such broadcasts are ignored.
        long id = intent.getLongExtra(DownloadManagerHelper.getInstance().getExtraDownloadIdColumnName(), -1);
        MusicLog.i(TAG, Strings.formatStd("Action=%s, id=%d", action, id));
        if (id == -1) {
            return;
        }

        // The task key pairs type 0 with the download id as text, for example id 42 becomes "42";
        // the same key is used later to read and remove the stored task.
        MusicDownloadInfo.TaskInfo info = new MusicDownloadInfo.TaskInfo(0, String.valueOf(id));
        Cursor cursor = null;
        try {
            // If the query throws SecurityException, the cursor stays null, no row is handled,
            // count stays 0 and the task is removed below.
            cursor = DownloadManagerHelper.getInstance().queryDownloadFilterById(id);
        } catch (SecurityException e) {
            MusicLog.e(TAG, e.toString());
        }
        int count = 0;
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    count += handleDownload(context, action, info, cursor) ? 1 : 0;
                }
            }
            MusicLog.i(TAG, "Handle count: " + count);
            // Zero means the cursor was null or empty, or no row had a file path and a success,
            // failure or deletion outcome; the stored task is then discarded here because no
            // handler removed it.
            if (count == 0) {
                //删掉
                MusicDownloadInfo.removeTask(info);
            }
        } finally {
            // Closed in finally so the cursor is released even if a handler throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns true only when one of the three handlers ran for the current row, which is what
     * onReceive counts to decide whether it must remove the task itself.
     */
    private boolean handleDownload(Context context, String action, MusicDownloadInfo.TaskInfo info, Cursor cursor) {
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManagerHelper.getInstance().getStatusColumnName()));
        String localUri = cursor.getString(cursor.getColumnIndex(DownloadManagerHelper.getInstance().getLocalUriColumnName()));
        String uri = cursor.getString(cursor.getColumnIndex(DownloadManagerHelper.getInstance().getUriColumnName()));
        String path = null;
        if (!TextUtils.isEmpty(localUri)) {
            Uri parsedUri = Uri.parse(localUri);
            if ("file".equals(parsedUri.getScheme())) {
                path = parsedUri.getPath();
            }
        }

        if (TextUtils.isEmpty(path)) {
            MusicLog.w(TAG, "The path is empty");
            return false;
        }



        // A completion broadcast whose status is neither success nor failure, such as a
        // still-running download, falls through and returns false.
        if (DownloadManagerHelper.getInstance().getDownloadCompleteActionName().equals(action)) {
            if (status == DownloadManagerHelper.getInstance().getSuccessfulStatusValue()) {
                handleDownloadSuccess(context, info, path, uri);
                return true;
            } else if (status == DownloadManagerHelper.getInstance().getFailedStatusValue()) {
                handleDownloadFailed(info, path, uri);
                return true;
            }
        } else if (ACTION_DOWNLOAD_DELETED.equals(action)) {
            handleDownloadDeleted(info);
            return true;
        }
        return false;
    }

    protected void handleDownloadDeleted(MusicDownloadInfo.TaskInfo info) {
        MusicDownloadInfo.removeTask(info);
    }

    protected void handleDownloadFailed(MusicDownloadInfo.TaskInfo info, String path, final String uri) {
        MusicLog.w(TAG, "handle download failed, path=" + path);
        // removeTask returns the removed record; null means there is nothing to report or retry.
        MusicDownloadInfo.DownloadTask task = MusicDownloadInfo.removeTask(info);
        if (task == null) {
            return;
        }

        final MusicDownloadInfo.DownloadValue cv = task.mValues;
        final List<SongLink> links = task.mLinks;
        final int bitrate = task.mBitrate;


        if (cv == null) {
            MusicLog.w(TAG, "The info is lost, path=" + path);
            return;
        }
        // The failure is reported before the candidate check, so the failed attempt is counted
        // whether or not a retry follows.
        postDownloadStatus(cv, uri, false);

        if (links == null || links.isEmpty()) {
            MusicLog.i(TAG, "No candidates");
            return;
        }

        // The retry runs on the music executor with the task's links, values and bitrate.
        DownloadExecutors.forMusic().submit(new Command() {
            @Override
            public void execute(OnProgressUpdateListener listener) {
                MusicDownloader.download(links, cv, bitrate);
            }
        }, 0, true);
    }

    protected void handleDownloadSuccess(final Context context, final MusicDownloadInfo.TaskInfo info, final String path, final String uri) {
        MusicLog.i(TAG, "handle download success, path=" + path);
        // Tag editing and scanning do file I/O, so they run on a background executor instead of
        // inside onReceive.
        AsyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The task is read, not removed, because the scan callback still needs its values;
                // removal happens in that callback.
                final MusicDownloadInfo.DownloadTask task = MusicDownloadInfo.get(info);
                if (task != null) {
                    // Tags are rewritten before the scan so the scanner reads the corrected title,
                    // artist, album and track number.
                    ID3Manager.correct(new File(path), task.mValues.mTitle, task.mValues.mArtist, task.mValues.mAlbum, task.mValues.mAlbumNO, false);
                } else {
                    MusicLog.w(TAG, "The info is lost, path=" + path);
                }
                FileScanHelper.scanFile(context, path, false, new FileScanHelper.ScanCallback() {
                    @Override
                    public void onSingleFileScanCompleted() {
                        // Without the task record there is no metadata to attach, so the scanned
                        // file is left as the scanner recorded it.
                        if (task == null) {
                            return;
                        }
                        String id = task.mValues.mGlobalId;
                        String title = task.mValues.mTitle;
                        String artist = task.mValues.mArtist;
                        String album = task.mValues.mAlbum;
                        String artistId = task.mValues.mArtistId;
                        String albumId = task.mValues.mAlbumId;
                        int albumNO = task.mValues.mAlbumNO;
                        MusicDownloadInfo.removeTask(info);
                        // This runs in the scan callback because the update matches the scanned
                        // row by its _data path, and that row is only guaranteed once the scan has
                        // completed.
                        saveOnlineInfo(context, path, id, title,
                                album, artist, albumId, artistId, albumNO);
                        downloadAlbumAndLyric(context, id, title, album,
                                artist, albumId, artistId);
                        postDownloadStatus(task.mValues, uri, true);
                        saveFreeDownloadInfo(context, path, id);
                    }
                });
                // This also asks the system media scanner to index the file, in addition to the
                // app's own scan above.
                FileScanHelper.notifySystemScanFile(context, path);
            }
        });
    }

    /**
     * Only ids from an online source are linked; empty names and track numbers of zero or less are
     * left out, so the row keeps its scanned values for those columns.
     */
    private static void saveOnlineInfo(Context context, String path, String id, String title, String album, String artist, String albumId, String artistId, int albumNO) {
        int source = GlobalIds.getSource(id);
        if (!Sources.isOnline(source)) {
            return;
        }
        String onlineId = GlobalIds.getId(id);
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(title)) {
            values.put("title", title);
        }
        if (!TextUtils.isEmpty(album)) {
            values.put("album", album);
            // The album_id and artist_id columns receive the names, while the online ids go to the
            // online_album_id and online_artist_id columns below.
            values.put("album_id", album);
        }
        if (!TextUtils.isEmpty(artist)) {
            values.put("artist", artist);
            values.put("artist_id", artist);
        }
        if (albumNO > 0) {
            values.put("track", albumNO);
        }
        values.put("online_id", onlineId);
        // Stores the association time in milliseconds since the epoch.
        values.put("associated", System.currentTimeMillis());
        if (!TextUtils.isEmpty(artistId)) {
            values.put("online_artist_id", artistId);
        }
        if (!TextUtils.isEmpty(albumId)) {
            values.put("online_album_id", albumId);
        }
        values.put("online_source", source);
        // If no scanned row has this path, the update changes nothing and no error is raised.
        SqlUtils.update(context, MusicStoreBase.ScannedAudios.URI, values, Strings.formatStd("%s=?", "_data"), new String[] {path});

        MusicLog.i(TAG, Strings.formatStd("Add onlineId to ScannedAudios table, path=%s, associate source=%d, associate title=%s atist=%s album=%s albumNo=%d id=%s artistid=%s albumId=%s",
                path, source, title, artist, album, albumNO, onlineId, artistId, albumId));
    }

    /**
     * Builds a search song from the names and ids and queues a cover, lyric and avatar download,
     * each only when its required names are present and the target file is not already on disk.
     */
    private static void downloadAlbumAndLyric(Context context, String id, final String title, final String album, final String artist, String albumId, String artistId) {
        final Song song = Song.createEmpty();
        song.mName = title;
        song.mArtistName = artist;
        song.mAlbumName = album;
        // For an invalid global id, the source and id keep the defaults from Song.createEmpty, so
        // the searches rely on names and the artist and album ids.
        if (GlobalIds.isValid(id)) {
            song.mSource = GlobalIds.getSource(id);
            song.mId = GlobalIds.getId(id);
        }
        song.mArtistId = artistId;
        song.mAlbumId = albumId;
        // 1 = album, 2 = lyric, 0 = avatar
        final ResourceSearchInfo info = ResourceSearchInfo.create(1, song);
        // The cover file name depends on album and artist, so at least one of them must be
        // non-empty.
        if (!TextUtils.isEmpty(artist)
                || !TextUtils.isEmpty(album)) {
            String fileName = StorageConfig.getAlbumFileName(album, artist);
            File file = new File(StorageConfig.getAlbumDirForMain(true), fileName);
            // A null result from findExistFile means the file is absent, and only then is a
            // download started.
            if (StorageUtils.findExistFile(file) == null) {
                AlbumDownloadManager.get().downloadAsync(info, null);
            }
        }

        if (!TextUtils.isEmpty(title)) {
            // generate derives the lyric search (type 2) from the same song, just as type 0 is
            // used for the avatar below.
            final ResourceSearchInfo searchInfo = info.generate(2);
            String fileName = StorageConfig.getLyricFileName(title, artist);
            final File file = new File(StorageConfig.getLyricDirForMain(true), fileName);
            if (StorageUtils.findExistFile(file) == null) {
                DownloadExecutors.forLyric().submit(new Command() {
                    @Override
                    public void execute(OnProgressUpdateListener listener) {
                        ResourceDownloader.download(searchInfo, file);
                    }
                }, 0, true);
            }
        }

        if (!TextUtils.isEmpty(artist)) {
            final ResourceSearchInfo searchInfo = info.generate(0);
            String fileName = StorageConfig.getAvatarFileName(artist);
            final File file = new File(StorageConfig.getAvatarDirForMain(true), fileName);
            if (StorageUtils.findExistFile(file) == null) {
                DownloadExecutors.forAvatar().submit(new Command() {
                    @Override
                    public void execute(OnProgressUpdateListener listener) {
                        ResourceDownloader.download(searchInfo, file);
                    }
                }, 0, true);
            }
        }
    }

    /**
     * Posts two events: a statistics event, only when the global id is valid and the download URI
     * is known, and a feedback event, which is always sent.
     */
    private static void postDownloadStatus(MusicDownloadInfo.DownloadValue value, String uri, boolean success) {
        String id = value.mGlobalId;
        if (GlobalIds.isValid(id)
                && uri != null) {
            MusicTrackEvent.buildCount("download_track", MusicTrackEvent.TO_MI_STAT)
                    .setCategory("运营数据")
                    .put("id", id)
                    .put("歌曲名", value.mTitle)
                    .put("歌手名", value.mArtist)
                    .put("歌单名", value.mAlbum)
                    .put("is_success", success)
                    .apply();
        }

        JSONObject bundle = new JSONObject();
        bundle.put("id", id);
        bundle.put("track_name", value.mTitle);
        bundle.put("album_name", value.mAlbum);
        bundle.put("artist_name", value.mArtist);
        bundle.put("is_success", success);
        if (!success) {
            // The active network type is attached only for failures, to accompany the error in the
            // feedback event.
            bundle.put("network_type", NetworkUtil.getActiveNetworkTypeName(ApplicationHelper.instance().getContext()));
        }
        // List details are added only when the task records a reference, and its optional page and
        // group fields only when they are non-empty.
        if (value.mRef != null) {
            bundle.put("list_type", value.mRef.type);
            bundle.put("list_id", value.mRef.id);
            bundle.put("list_name", value.mRef.name);
            if (!TextUtils.isEmpty(value.mRef.pageName)) {
                bundle.put("source_page", value.mRef.pageName);
            }
            if (!TextUtils.isEmpty(value.mRef.sourceGroup)) {
                bundle.put("source_group", value.mRef.sourceGroup);
            }
            if (!TextUtils.isEmpty(value.mRef.sourceRefType)) {
                bundle.put("source_ref_type", value.mRef.sourceRefType);
            }
        }

        MusicTrackEvent.buildCount("download", MusicTrackEvent.TO_FEEDBACK)
                .putAll(JSON.toJSONObject(bundle))
                .apply();
    }

    /**
     * Inserts a row pairing the full global id string with the MD5 sum of the downloaded file.
     */
    private static void saveFreeDownloadInfo(Context context, String mFilePath, String mOnlineId) {
        final ContentValues values = new ContentValues();
        File target = new File(mFilePath);
        values.put("id", mOnlineId);
        values.put("file_md5", MD5.MD5Sum(target));
        context.getContentResolver().insert(FreeDownloadProvider.CONTENT_URI, values);
    }
}
