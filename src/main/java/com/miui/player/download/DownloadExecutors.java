/*
 * Gives each download category one shared CommandExecutorImpl, created on first request.
 */
package com.miui.player.download;

import com.miui.player.executor.CommandExecutor;
import com.miui.player.executor.CommandExecutorImpl;

public class DownloadExecutors {

    private static final int TYPE_LYRIC = 0;
    private static final int TYPE_ALBUM = 1;
    private static final int TYPE_PLAYLIST_ICON = 2;
    private static final int TYPE_MUSIC = 3;
    private static final int TYPE_SHOW_LINK = 4;
    private static  final int TYPE_AVATAR = 5;

    /**
     * Indexed by the TYPE_ constants 0 to 5; the array size of 6 must grow with any new type.
     */
    private static CommandExecutor[] sCommandExecutors = new CommandExecutor[6];

    private DownloadExecutors() {
    }

    public static CommandExecutor forPlaylistIcon() {
        return getExecutor(TYPE_PLAYLIST_ICON);
    }

    public static CommandExecutor forLyric() {
        return getExecutor(TYPE_LYRIC);
    }

    public static CommandExecutor forAlbum() {
        return getExecutor(TYPE_ALBUM);
    }

    public static CommandExecutor forMusic() {
        return getExecutor(TYPE_MUSIC);
    }

    public static CommandExecutor forShowLink() {
        return getExecutor(TYPE_SHOW_LINK);
    }

    public static CommandExecutor forAvatar() {
        return getExecutor(TYPE_AVATAR);
    }

    /**
     * Synchronized so that concurrent first calls create only one executor per type.
     */
    synchronized private static CommandExecutor getExecutor(int type) {
        if (sCommandExecutors[type] == null) {
            sCommandExecutors[type] = new CommandExecutorImpl();
        }
        return sCommandExecutors[type];
    }
}
