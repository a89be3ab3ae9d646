package com.miui.player.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * External storage roots and the app's places on them. The primary storage is always known; other
 * storages (SD cards) become known once getAllStoragePaths has found them, and from then on the
 * methods that take no Context cover them too.
 */
public final class StorageUtils {
    private static final String TAG = "StorageUtils";

    private static final String MUSIC_ROOT = "/MIUI/music";
    private static final String EXTERNAL_TEMP = "/.temp";
    private static final String ANDROID_DATA = "/Android/data/";

    /**
     * Secondary storage roots found so far in this process.
     */
    private static final List<String> sSecondaryPaths = new CopyOnWriteArrayList<String>();

    private StorageUtils() {
    }

    private static String getPrimaryPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Roots of every mounted storage, the primary first, e.g. "/storage/emulated/0" and
     * "/storage/1234-5678". A storage root is what its app-specific folder sits under.
     */
    public static List<String> getAllStoragePaths(Context context) {
        List<String> paths = new ArrayList<String>();
        paths.add(getPrimaryPath());
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                // An entry is null while its storage is not available.
                if (dir == null) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                int index = path.indexOf(ANDROID_DATA);
                if (index > 0) {
                    String root = path.substring(0, index);
                    if (!paths.contains(root)) {
                        paths.add(root);
                    }
                }
            }
        }
        for (int i = 1; i < paths.size(); i++) {
            if (!sSecondaryPaths.contains(paths.get(i))) {
                sSecondaryPaths.add(paths.get(i));
            }
        }
        return paths;
    }

    /**
     * The known storage roots, the primary first.
     */
    static List<String> getKnownStoragePaths() {
        List<String> paths = new ArrayList<String>();
        paths.add(getPrimaryPath());
        for (String path : sSecondaryPaths) {
            if (!paths.contains(path)) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * The app's music folder on the primary storage: "<external storage>/MIUI/music".
     */
    public static String getMusicRoot() {
        return getPrimaryPath() + MUSIC_ROOT;
    }

    /**
     * A folder for short-lived files (share images, cropped covers); created when missing.
     * StorageCache empties it.
     */
    public static File getExternalTemp() {
        File dir = new File(getMusicRoot() + EXTERNAL_TEMP);
        dir.mkdirs();
        return dir;
    }

    /**
     * The file itself when it exists, else the file at the same place on another known storage
     * that exists, else null.
     */
    public static File findExistFile(File file) {
        if (file.exists()) {
            return file;
        }
        String leaf = getLeafPath(file.getAbsolutePath());
        if (leaf == null) {
            return null;
        }
        for (String root : getKnownStoragePaths()) {
            File candidate = new File(root + leaf);
            if (candidate.exists()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The part of a path after its storage root, starting with '/': "/storage/emulated/0/MIUI/music"
     * gives "/MIUI/music". Null when the path is on no known storage.
     */
    public static String getLeafPath(String absolutePath) {
        for (String root : getKnownStoragePaths()) {
            if (absolutePath.startsWith(root + "/")) {
                return absolutePath.substring(root.length());
            }
        }
        return null;
    }

    /**
     * Free bytes on the primary storage that the app may use.
     */
    public static long getAvailableBlocks() {
        StatFs stat = new StatFs(getPrimaryPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
