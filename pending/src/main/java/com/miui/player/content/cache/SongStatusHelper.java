package com.miui.player.content.cache;

import com.xiaomi.music.online.model.Song;

/**
 * The download state of a song, read from FileStatusCache under the song's file key.
 */
public class SongStatusHelper {

    private SongStatusHelper() {
    }

    /**
     * Never null: a song the cache doesn't know gets a status of STATUS_NONE.
     */
    public static FileStatus getFileStatus(Song song) {
        FileStatus status = FileStatusCache.instance().get(FileStatusCache.getFileKey(song));
        return status != null ? status : new FileStatus();
    }

    public static boolean isDownloadedSong(Song song) {
        return getFileStatus(song).isDownloadSuccess();
    }
}
