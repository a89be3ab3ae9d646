/*
 * Maintains the private audio table that backs songs by global ID, and cleans up the files and
 * rows tied to those songs. The fill methods turn Song objects into rows and bulk-insert them
 * uniquely on global_id, and fillAndSort reports which IDs went in, in input order. The
 * updateDetail methods patch or upsert one row. trimAsync runs trim at most once per 24-hour
 * period on a low-priority thread. trim deletes online rows that have no downloaded file and are
 * not kept by a playlist or by BaseQueue. deleteTracks removes songs from the playback service,
 * playlists, disk, the scanned-audio table and MediaStore, in that order.
 */
package com.miui.player.content.toolbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.MusicStore;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.content.Sources;
import com.miui.player.content.cache.FileStatusCache;
import com.miui.player.service.BaseQueue;
import com.miui.player.stat.LocalStatHelper;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.StorageConfig;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.online.model.ResourceSearchResult;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.CollectionHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.ScheduleExecutor;
import com.xiaomi.music.util.Threads;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * All members are static, so the class holds no state of its own between calls.
 */
public class AudioTableManager {
    static final String TAG = "AudioTableManager";
    /**
     * Used as the period for trimAsync: 86400000 ms is 24 hours.
     */
    private static final long AUDIO_LIFE = 86400000;
    /**
     * Key under which ScheduleExecutor records the last trim, so that repeated trimAsync calls
     * inside one period are skipped.
     */
    private static final String SCHEDULE_TRIM_AUDIO = "trim_audio_table";

    /**
     * 会对Song的全局ID进行追加并排序
     */
    public static ArrayList<String> fillAndSort(List<Song> songs) {
        return fillAndSort(songs, true);
    }

    /**
     * 会对Song的全局ID进行追加并排序
     */
    public static ArrayList<String> fillAndSort(List<Song> songs, boolean notify) {
        ArrayList<String> sortedGlobalIds = Lists.newArrayList();
        Set<String> addedGlobalIds = Sets.newHashSet();
        int filled = fill(songs, addedGlobalIds, notify);

        // When every song was prepared, the IDs are copied straight through without checking the
        // set.
        if (filled == songs.size()) {
            for (Song source : songs) {
                sortedGlobalIds.add(source.getGlobalId());
            }
        } else {
            for (Song source : songs) {
                String globalId = source.getGlobalId();

                if (addedGlobalIds.contains(globalId)) {
                    sortedGlobalIds.add(globalId);
                }
            }
        }

        return sortedGlobalIds;
    }

    public static int fill(List<Song> songs) {
        return fill(songs, Sets.newHashSet(), true);
    }

    /**
     * Returns how many rows were prepared, not how many the bulk insert reported, and adds each
     * prepared ID to addedGlobalIds so that callers can filter on it. The notify flag decides
     * whether the insert URI is wrapped to notify observers.
     */
    private static int fill(List<Song> songs, Set<String> addedGlobalIds, boolean notify) {
        long start = SystemClock.uptimeMillis();
        ContentValues[] array = new ContentValues[songs.size()];
        int count = 0;
        for (Song source : songs) {
            ContentValues values = new ContentValues();

            String globalId = source.getGlobalId();

            // An invalid ID, or one already added in this call or passed in by the caller, is
            // skipped, so duplicates in songs produce a single row.
            if (GlobalIds.isValid(globalId) && !addedGlobalIds.contains(globalId)) {
                values.put("global_id", globalId);

                int s = source.mSource;
                // A song with a negative source, an empty mId or an empty mName is dropped and not
                // counted.
                if (s < 0) {
                    continue;
                }

                values.put("source", s);

                if (TextUtils.isEmpty(source.mId)) {
                    continue;
                }

                values.put("audio_id", source.mId);

                if (TextUtils.isEmpty(source.mName)) {
                    continue;
                }

                values.put("title", source.mName);

                // Optional text columns are written only when non-empty, so an empty value never
                // overwrites what the insert would otherwise keep.
                putString(values, "artist", source.mArtistName);
                putString(values, "album", source.mAlbumName);
                putString(values, "artist_id", source.mArtistId);
                putString(values, "album_id", source.mAlbumId);
                putString(values, "album_art", source.mAlbumUrl);
                putString(values, "lyric_url", source.mLyricUrl);
                putString(values, "_data", source.mPath);
                putString(values, "bitrates", source.mAllRate);

                putString(values, "online_id", source.mOnlineId);
                putString(values, "online_album_id", source.mOnlineAlbumId);
                putString(values, "online_artist_id", source.mOnlineArtistId);

                values.put("duration", source.mDuration);
                values.put("track", source.mAlbumNO);
                values.put("_size", source.mSize);
                values.put("hide_album", source.mHideAlbum);
                values.put("hide_lyric", source.mHideLyric);
                values.put("online_source", source.mOnlineSource);

                // The row is recorded and counted before the path check below, so a failing song
                // is already in the set when the exception leaves the method and nothing is
                // inserted.
                addedGlobalIds.add(globalId);
                array[count++] = values;

                int itemSource = GlobalIds.getSource(globalId);
                // A non-online source must carry a file path; an empty _data throws
                // IllegalArgumentException and aborts the whole batch.
                if (!Sources.isOnline(itemSource) && TextUtils.isEmpty(values.getAsString("_data"))) {
                    throw new IllegalArgumentException("not online music with empty path, globalId" +
                            globalId + ", title:" + source.mName);
                }
            }
        }

        // Trims the array to the prepared rows, because skipped songs leave null slots at the end.
        if (count < array.length) {
            ContentValues[] tmp = new ContentValues[count];
            System.arraycopy(array, 0, tmp, 0, count);
            array = tmp;
        }
        // Inserts uniquely on global_id; the size is only logged and does not affect the return
        // value.
        int size = SqlUtils.bulkInsertUniquely(ApplicationHelper.instance().getContext(),
                MusicStore.wrapWithNotify(MusicStoreBase.Audios.URI_PRIVATE, notify),
                array, "global_id", false).size();

        MusicLog.p(TAG, "fill() costs " + (SystemClock.uptimeMillis() - start) + ", count=" + size);


        return count;
    }

    /**
     * Only album_id and artist_id are filled when the stored value is empty, whereas album_art and
     * lyric_url are overwritten whenever detail has them. A missing row leaves values empty and
     * returns false, and no insert is attempted.
     */
    public static boolean updateDetail(Context context, String globalId, ResourceSearchResult detail) {
        //参数校验
        if (!GlobalIds.isValid(globalId))
            return false;

        //首先检查当前数据库中歌曲信息
        Uri uri = MusicStoreBase.Audios.getItemUri(GlobalIds.getSource(globalId), GlobalIds.getId(globalId), false);
        String[] checkCols = new String[]{
                "album_id",
                "artist_id",
        };

        // Reads at most one row with just the two checked columns; their order matches the
        // getString(0) and getString(1) calls below.
        Cursor cursor = SqlUtils.query(context, uri, checkCols, null, null, null, 1);
        if (cursor == null) {
            return false;
        }

        ContentValues values = new ContentValues();
        try {
            if (cursor.moveToFirst()) {
                String albumId = cursor.getString(0);
                String artistId = cursor.getString(1);

                if (TextUtils.isEmpty(albumId) && !TextUtils.isEmpty(detail.mAlbumId)) {
                    values.put("album_id", detail.mAlbumId);
                }

                if (!TextUtils.isEmpty(detail.mAlbumUrl)) {
                    values.put("album_art", detail.mAlbumUrl);
                }

                if (TextUtils.isEmpty(artistId) && !TextUtils.isEmpty(detail.mArtistId)) {
                    values.put("artist_id", detail.mArtistId);
                }

                if (!TextUtils.isEmpty(detail.mLyricUrl)) {
                    values.put("lyric_url", detail.mLyricUrl);
                }
            }
        } finally {
            cursor.close();
        }

        // Returns true only when at least one column changed and the update touched a row.
        if (values.size() > 0) {
            return SqlUtils.update(context, uri, values, null, null) > 0;
        }

        return false;
    }

    /**
     * Upsert: tries an update of the item URI first and inserts into the private table only when
     * no row was updated. Empty values return false without touching the database.
     */
    public static boolean updateDetail(Context context, String globalId, ContentValues values) {
        if (!GlobalIds.isValid(globalId)) {
            return false;
        }

        int source = GlobalIds.getSource(globalId);
        String audioId = GlobalIds.getId(globalId);
        boolean ret = false;

        if (values.size() > 0) {
            Uri uri = MusicStoreBase.Audios.getItemUri(source, audioId, false);
            ret = SqlUtils.update(context, uri, values, null, null) > 0;

            if (!ret) {
                // The insert uses values as given, so the caller must include global_id and the
                // other required columns for the new row to be useful.
                uri = SqlUtils.insert(context, MusicStoreBase.Audios.URI_PRIVATE, values);
                ret = uri != null;
            }
        }

        return ret;
    }

    /**
     * Skips both null and empty strings.
     */
    private static void putString(ContentValues values, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            values.put(key, value);
        }
    }

    /**
     * ScheduleExecutor runs the callable at most once per AUDIO_LIFE. The work goes to a separate
     * minimum-priority thread so that the caller returns at once, and the callable reports success
     * as soon as the thread is started.
     */
    public static void trimAsync() {
        ScheduleExecutor.executeOnceInPeriod(
                ApplicationHelper.instance().getContext(), SCHEDULE_TRIM_AUDIO,
                AUDIO_LIFE, new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        Thread thread = new Thread(TAG) {
                            @Override
                            public void run() {
                                // Locks on the playlist-members URI object, so the trim never
                                // overlaps other code that synchronizes on the same object.
                                synchronized (MusicStore.Playlists.Members.URI_ALL) {
                                    long start = SystemClock.uptimeMillis();
                                    int count = trim();
                                    MusicLog.i(TAG, "trim audio table cache"
                                            + " cost=" + (SystemClock.uptimeMillis() - start)
                                            + ", delete count=" + count);
                                }
                            }

                        };
                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();

                        return true;
                    }
                });
    }

    /**
     * Works in four steps. It collects the global IDs to keep from distinct playlist members, then
     * hands the same set to BaseQueue.readAudioIds. It lists every file name in the existing mp3
     * directories. It marks each online row whose expected file name is absent, and finally
     * deletes the marked rows that are not kept. Returns the number of IDs deleted; a null cursor
     * simply contributes nothing.
     */
    private static int trim() {
        Context context = ApplicationHelper.instance().getContext();
        Set<String> allKeptMembers = Sets.newHashSet();
        Set<String> invalidOnlineMembers = Sets.newHashSet();

        Cursor c = SqlUtils.query(context, MusicStore.wrapWithDistinct(
                MusicStore.wrapWithExclude(MusicStore.Playlists.Members.URI_ALL, false), "audio_global_id"),
                new String[]{"audio_global_id"}, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    allKeptMembers.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }

        BaseQueue.readAudioIds(allKeptMembers);

        //所有已下载音频文件
        Set<String> allExistingFiles = Sets.newHashSet();
        File[] dirs = StorageConfig.getAllExistMp3DirForAll();
        // A directory whose list() returns null is skipped.
        for (File file : dirs) {
            String[] list = file.list();
            if (list != null) {
                allExistingFiles.addAll(Arrays.asList(list));
            }
        }

        c = SqlUtils.query(context, MusicStore.wrapWithDistinct(
                MusicStoreBase.Audios.URI_PRIVATE, "global_id"),
                new String[]{"global_id", "title", "artist", "album"},
                null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String globalId = c.getString(0);
                    String title = c.getString(1);
                    String artist = c.getString(2);
                    String album = c.getString(3);

                    int source = GlobalIds.getSource(globalId);
                    // Only online rows are candidates; local rows are never trimmed here.
                    if (Sources.isOnline(source)) {
                        // The expected name is built from title, artist and album with the
                        // extension chosen for the source, so a row counts as downloaded only when
                        // a file with exactly that name exists.
                        String audioFile = StorageConfig.getSongFileNameWithExt(title, artist, album,
                                StorageConfig.getSongFileNameExtBySource(source, null));
                        if (allExistingFiles.contains(audioFile)) {
                            continue;
                        }
                        invalidOnlineMembers.add(c.getString(0));
                    }
                }
            } finally {
                c.close();
            }
        }

        // Playlist or queue membership wins over a missing file.
        invalidOnlineMembers.removeAll(allKeptMembers);
        List<String> list = Lists.newArrayList();
        list.addAll(invalidOnlineMembers);
        // Deletes in batches of 100 IDs per IN clause, which keeps each SQL statement bounded. For
        // example, 250 IDs would take three deletes.
        CollectionHelper.handleBatch(list, 100, new CollectionHelper.OnceHandler<String>() {
            @Override
            public void handle(List<String> subList) {
                String where = SqlUtils.concatStringAsSet(subList);
                String selection = "global_id" + " IN " + where;
                SqlUtils.delete(context, MusicStoreBase.Audios.URI_PRIVATE, selection, null);
            }
        });
        return list.size();
    }


    /**
     * Callback run after deleteTracks finishes, on the caller's thread for small lists and on the
     * AsyncTask's post-execute thread for large ones.
     */
    public interface OnHandleCompletion {
        void onCompleted();
    }

    public static void deleteTracks(Context context, List<Song> sources, boolean deleteAllbitrates, OnHandleCompletion completion, boolean deleteOnlineRecordOfLocalSong) {
        // Fewer than 20 songs are deleted synchronously on the calling thread. Larger lists run in
        // an AsyncTask with the application context, so that no activity context is held. The
        // start and end toasts appear only in that path.
        if (sources.size() < 20) {
            deleteTracksInternal(context, sources, deleteAllbitrates, deleteOnlineRecordOfLocalSong);
            if (completion != null) {
                completion.onCompleted();
            }

        } else {
            final Context appContext = context.getApplicationContext();
            UIHelper.toastSafe(R.string.delete_file_start);
            AsyncTaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    deleteTracksInternal(appContext, sources, deleteAllbitrates, deleteOnlineRecordOfLocalSong);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    UIHelper.toastSafe(R.string.delete_file_end);
                    if (completion != null) {
                        completion.onCompleted();
                    }
                }
            });
        }
    }

    /**
     * The order matters: songs are first removed from the playback service and playlists, then
     * files are deleted, then the scanned-audio rows, then MediaStore, and FileStatusCache is
     * notified last. The aggregate keys expand each song to every global ID sharing its key in the
     * private table. Those local IDs are removed from the service, and they replace the given IDs
     * for playlist deletion when deleteOnlineRecordOfLocalSong is set.
     */
    private static void deleteTracksInternal(Context context, List<Song> sources, boolean deleteAllbitrates, boolean deleteOnlineRecordOfLocalSong) {
        if (sources == null || sources.size() == 0) {
            return;
        }

        List<String> globalIds = new ArrayList<>();
        for (Song s : sources) {
            globalIds.add(s.getGlobalId());
        }
        List<AggregateKey> keys = AggregateManager.getAggregateKeys(context, globalIds);
        CollectionHelper.filterNullElement(keys);
        List<String> localGlobalIds = AggregateManager.getGlobalIds(context,
                MusicStoreBase.Audios.URI_PRIVATE,
                keys);

        ServiceProxyHelper.removeTracks(localGlobalIds.toArray(new String[localGlobalIds.size()]));

        if (deleteOnlineRecordOfLocalSong) {
            PlaylistManager.deleteMembersDirectly(context, localGlobalIds);
        } else {
            PlaylistManager.deleteMembersDirectly(context, globalIds);
        }

        final List<String> deletedPaths = Lists.newArrayList();
        Set<String> deleteFileNames = new HashSet<>();
        Set<String> deleteFilePaths = new HashSet<>();
        for (Song source : sources) {
            String globalId = source.getGlobalId();
            String trackName = source.mName;
            String artist = source.mArtistName;
            String album = source.mAlbumName;
            String path = source.mPath;

            // Songs without a global ID are skipped for file deletion, although their null ID was
            // already passed to the aggregate lookup.
            if (TextUtils.isEmpty(globalId)) {
                continue;
            }

            int s = GlobalIds.getSource(globalId);
            if (!Sources.isOnline(s)) {
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    // When all bitrates are requested for a file in the download directory, only
                    // its name is kept, so that a same-named copy in every mp3 directory is
                    // deleted below; otherwise the single path is deleted at once.
                    if (deleteAllbitrates && StorageConfig.isMiuiDownloadMusic(path)) {
                        //在迷你音乐目录的本地歌曲做所有码率判断
                        deleteFileNames.add(file.getName());
                    } else if (file.exists()) {
                        deleteFilePaths.add(path);
                        file.delete();
                        MusicLog.i(TAG, "delete filepath:" + path);
                        LocalStatHelper.deleteMusicStat();
                        deletedPaths.add(path);
                    }
                }
            } else {
                // Online songs have their files removed only when all bitrates are requested, by
                // the file name derived from title, artist and album.
                if (deleteAllbitrates) {
                    String fileName = StorageConfig.getSongFileNameWithExt(trackName, artist, album,
                            StorageConfig.getSongFileNameExtBySource(s, path));
                    deleteFileNames.add(fileName);
                }
            }
        }
        if (!deleteFileNames.isEmpty()) {
            List<String> musicDir = StorageConfig.getAllMp3DirForAll();
            // Each name is checked in every mp3 directory, so one name can delete several files
            // and add each path.
            for (String fileName : deleteFileNames) {
                for (String dir : musicDir) {
                    File file = new File(dir, fileName);
                    if (file.exists()) {
                        file.delete();
                        String filePath = file.getAbsolutePath();
                        MusicLog.i(TAG, "delete filepath:" + filePath);
                        LocalStatHelper.deleteMusicStat();
                        deletedPaths.add(filePath);
                        deleteFilePaths.add(filePath);
                    }
                }
            }
        }
        if (!deleteFilePaths.isEmpty()) {
            final List<String> tmp = new ArrayList<>(deleteFilePaths);
            // Removes scanned-audio rows by _data in batches of 20 paths per IN clause.
            CollectionHelper.handleBatch(tmp, 20, new CollectionHelper.OnceHandler<String>() {
                @Override
                public void handle(List<String> subList) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("_data").append(" IN").append(SqlUtils.concatStringAsSet(subList));
                    String where = sb.toString();
                    int delete = SqlUtils.delete(context, MusicStoreBase.ScannedAudios.URI, where, null);
                    MusicLog.i(TAG, "delete from ScanedAudios count:" + delete);
                }
            });
        }

        // On the main thread, the MediaStore delete is queued at low priority so the UI is not
        // blocked; off the main thread, or with no paths, it runs inline, where an empty list has
        // nothing to do.
        if (Threads.isMainThread() && !deletedPaths.isEmpty())
            AsyncTaskExecutor.executeInLowPriority(new Runnable() {
                @Override
                public void run() {
                    deleteFromMediaProvider(context, deletedPaths);
                }
            });
        else
            deleteFromMediaProvider(context, deletedPaths);

        FileStatusCache.instance().notifyContentChanged();
    }

    /**
     * Deletes MediaStore external audio rows whose DATA column matches the given paths, 20 per
     * statement.
     */
    private static void deleteFromMediaProvider(final Context context, List<String> paths) {
        CollectionHelper.handleBatch(paths, 20,
                new CollectionHelper.OnceHandler<String>() {
                    @Override
                    public void handle(List<String> subList) {
                        SqlUtils.delete(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Audio.Media.DATA + " IN " + SqlUtils.concatStringAsSet(subList), null);
                    }
                });
    }
}
