/*
 * Maps a file path to a display label by checking whether the path starts with any storage root
 * joined to one of several known folders. A static list of AppFolder entries is built once in the
 * class initializer, in a fixed order. getAppName walks that list and returns the first matching
 * entry's name, or a default label when nothing matches. Each check asks StorageUtils for every
 * storage path through the application context, so a match depends on which storage roots exist at
 * call time.
 */
package com.miui.player.util;

import android.content.Context;
import android.text.TextUtils;

import com.miui.player.app.ApplicationHelper;

import java.util.ArrayList;

public class AppFolderHelper {
    /**
     * Order matters: getAppName returns the first entry whose folders match, so an earlier entry
     * wins if two prefixes could both match.
     */
    private static ArrayList<AppFolder> sAppFolders = new ArrayList<>();

    static {
        // The first entry's only folder is computed once at class load from StorageConfig's main
        // mp3 directory, so later changes to that directory are not seen here.
        String miuiMp3 = StorageUtils.getLeafPath(StorageConfig.getMp3DirForMain(false).getAbsolutePath());
        sAppFolders.add(new AppFolder("小米", new String[] {
                miuiMp3
        }));
        sAppFolders.add(new AppFolder("酷狗", new String[]{
                "/kgmusic/download/",
                "/Android/data/com.kugou.android/kgmusic/download/",
        }));
        sAppFolders.add(new AppFolder("QQ", new String[]{
                "/qqmusic/song/",
                "/Android/data/com.tencent.qqmusic/files/qqmusic/song/",
        }));
        sAppFolders.add(new AppFolder("网易", new String[]{
                "/netease/cloudmusic/Music/",
                "/Android/data/com.netease.cloudmusic/files/Documents/Music/",
        }));
        sAppFolders.add(new AppFolder("酷我", new String[]{
                "/KuwoMusic/music/",
                "/Android/data/cn.kuwo.player/",
        }));
        sAppFolders.add(new AppFolder("虾米", new String[]{
                "/xiami/audios/",
                "/Android/data/fm.xiami.main/xiami/audios/",
        }));
    }

    /**
     * A null or empty path skips the search and gets the default label. For example, if a storage
     * path is /storage/emulated/0, then /storage/emulated/0/qqmusic/song/a.mp3 matches the QQ
     * entry.
     */
    public static String getAppName(String path) {
        if (!TextUtils.isEmpty(path)) {
            for (AppFolder af : sAppFolders) {
                if (af.contain(path)) {
                    return af.mName;
                }
            }
        }
        return "其它";
    }

    public static class AppFolder {
        public final String mName;
        public final String[] mFolders;

        public AppFolder(String name, String[] folders) {
            mName = name;
            mFolders = folders;
        }

        /**
         * This is a plain string-prefix test of storage root plus folder, tried for every folder
         * against every storage path. The path must be non-null; getAppName guarantees that before
         * calling.
         */
        public boolean contain(String path) {
            Context context = ApplicationHelper.instance().getContext();
            for (String folder : mFolders) {
                for (String storage : StorageUtils.getAllStoragePaths(context)) {
                    if (path.startsWith(storage + folder)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
