/*
 * Holds the shared registry of running downloads and the value types that describe them. sTasks
 * maps a TaskInfo key, compared by its type#id string, to the DownloadTask being fetched. Removing
 * a task also clears its temporary downloading mark in FileStatusCache. DownloadValue is an
 * immutable snapshot of a Song's metadata and target path, made only through build or buildList.
 */
package com.miui.player.download;

import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.cache.FileStatusCache;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.StorageConfig;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongLink;
import com.xiaomi.music.util.Pools;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MusicDownloadInfo {

    /**
     * A ConcurrentHashMap, so lookups and updates may come from different threads. It rejects null
     * keys and values, so putTask needs both to be non-null.
     */
    private static final Map<TaskInfo, DownloadTask> sTasks = new ConcurrentHashMap<TaskInfo, MusicDownloadInfo.DownloadTask>();

    public static DownloadTask get(TaskInfo info) {
        return sTasks.get(info);
    }

    public static void putTask(TaskInfo info, DownloadTask task) {
        sTasks.put(info, task);
    }

    /**
     * Returns the removed task, or null if none was registered, in which case the cache is left
     * untouched.
     */
    public static DownloadTask removeTask(TaskInfo info) {
        DownloadTask task = sTasks.remove(info);
        if (task != null) {
            FileStatusCache.instance().removeTempDownloading(task.mFileKey);
        }
        return task;
    }

    public static class TaskInfo {

        public static final int TYPE_DOWNLOAD_MANAGER = 0;
        public static final int TYPE_HUNGAMA_SDK = 1;

        public final int mType;
        public final String mId;

        public TaskInfo(int type, String id) {
            mType = type;
            mId = id;
        }

        /**
         * Hash and equality both derive from toString, so two TaskInfo objects with the same type
         * and id hit the same map entry. For example, type 1 with id "42" gives "1#42".
         */
        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public String toString() {
            // The pooled builder is released only after toString has copied its text into result.
            Pools.Pool<StringBuilder> pool = Pools.getStringBuilderPool();
            StringBuilder builder = pool.acquire();
            builder.append(mType);
            builder.append("#");
            builder.append(mId);
            String result = builder.toString();
            pool.release(builder);
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            // Compares against the other object's string form, so equality rests solely on that
            // text and not on the class of o.
            return toString().equals(o.toString());
        }
    }

    /**
     * The entry stored per running download. removeTask clears the temporary mark for mFileKey;
     * the bitrate, song values and candidate links travel with it.
     */
    public static class DownloadTask {
        public final String mFileKey;
        public final int mBitrate;
        public final DownloadValue mValues;
        public final List<SongLink> mLinks;

        public DownloadTask(String fileKey, int bitrate, DownloadValue values, List<SongLink> links) {
            mFileKey = fileKey;
            mBitrate = bitrate;
            mValues = values;
            mLinks = links;
        }
    }

    /**
     * Private, so instances come only from build.
     */
    public static final class DownloadValue {
        public final String mGlobalId;
        public final String mTitle;
        public final String mArtist;
        public final String mArtistId;
        public final String mAlbum;
        public final String mAlbumId;
        public final int mAlbumNO;
        public final String mBitrates;
        public final String mPath;
        public final long mDuration;
        public final QueueDetail mRef;

        private DownloadValue(String globalId, String title, String artist, String artistId, String album,
                String albumId, int albumNO, String bitrates, String path, long duration, QueueDetail ref) {
            mGlobalId = globalId;
            mTitle = title;
            mArtist = artist;
            mArtistId = artistId;
            mAlbum = album;
            mAlbumId = albumId;
            mAlbumNO = albumNO;
            mBitrates = bitrates;
            mPath = path;
            mDuration = duration;
            mRef = ref;
        }

        /**
         * Lists.transform returns a lazy view, so build runs on every access and each get yields a
         * new DownloadValue. Later changes to songs show through the view.
         */
        public static List<DownloadValue> buildList(List<Song> songs, final QueueDetail queue) {
            return Lists.transform(songs, new Function<Song, MusicDownloadInfo.DownloadValue>() {
                @Override
                public DownloadValue apply(Song song) {
                    return build(song, queue);
                }
            });
        }

        public static DownloadValue build(Song song, QueueDetail queue) {
            String path;
            // When the song has no stored path, the target path goes in the main music directory,
            // named from name, artist and album with a source-based extension.
            if (TextUtils.isEmpty(song.mPath)) {
                String filename = StorageConfig.getSongFileNameWithExt(song.mName, song.mArtistName, song.mAlbumName,
                        StorageConfig.getSongFileNameExtBySource(song.mSource, null));
                path = new File(StorageConfig.getMp3DirForMain(false), filename).getAbsolutePath();
            } else {
                path = song.mPath;
            }
            // The global id combines song id and source; FavoriteDownloadManager later splits it
            // back with GlobalIds.getSource and getId.
            return new DownloadValue(GlobalIds.toGlobalId(song.mId, song.mSource), song.mName, song.mArtistName,
                    song.mArtistId, song.mAlbumName, song.mAlbumId, song.mAlbumNO, song.mAllRate, path, song.mDuration,
                    queue);
        }
    }
}
