package com.miui.player.util;

import android.os.Environment;
import android.text.TextUtils;

import com.xiaomi.music.util.FileNameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's folders and file names. Everything lives under the music root,
 * "<storage>/MIUI/music": songs in "mp3", album covers in "album", artist pictures in "avatar",
 * lyrics in "lyric" and playlist covers in "playlist". "ForMain" means the primary storage,
 * "ForAll" every known storage (see {@link StorageUtils}).
 */
public final class StorageConfig {
    private static final String TAG = "StorageConfig";

    private static final String DIR_MP3 = "/mp3";
    private static final String DIR_ALBUM = "/album";
    private static final String DIR_AVATAR = "/avatar";
    private static final String DIR_LYRIC = "/lyric";
    private static final String DIR_PLAYLIST = "/playlist";

    private static final String EXT_SONG = "mp3";
    private static final String EXT_IMAGE = "jpg";
    private static final String EXT_LYRIC = "lrc";

    private static final String NAME_SEPARATOR = "_";
    /**
     * Characters no file name may hold; each becomes '_'.
     */
    private static final String INVALID_NAME_CHARS = "[\\\\/:*?\"<>|]";

    private StorageConfig() {
    }

    private static File getDirForMain(String name, boolean create) {
        File dir = new File(StorageUtils.getMusicRoot() + name);
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * @param create true to create the folder when missing, where a file is about to be written
     */
    public static File getMp3DirForMain(boolean create) {
        return getDirForMain(DIR_MP3, create);
    }

    public static File getAlbumDirForMain(boolean create) {
        return getDirForMain(DIR_ALBUM, create);
    }

    public static File getAvatarDirForMain(boolean create) {
        return getDirForMain(DIR_AVATAR, create);
    }

    public static File getLyricDirForMain(boolean create) {
        return getDirForMain(DIR_LYRIC, create);
    }

    public static File getPlaylistDirForMain(boolean create) {
        return getDirForMain(DIR_PLAYLIST, create);
    }

    /**
     * Downloaded app updates go to the public Downloads folder (see DownloadAndInstallApk).
     */
    public static File getUpgradeApkDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * The song folder's path on every known storage, the primary first, without a trailing '/'.
     */
    public static List<String> getAllMp3DirForAll() {
        String leaf = StorageUtils.getLeafPath(getMp3DirForMain(false).getAbsolutePath());
        List<String> dirs = new ArrayList<String>();
        for (String root : StorageUtils.getKnownStoragePaths()) {
            dirs.add(root + leaf);
        }
        return dirs;
    }

    public static File[] getAllExistMp3DirForAll() {
        List<File> dirs = new ArrayList<File>();
        for (String path : getAllMp3DirForAll()) {
            File dir = new File(path);
            if (dir.isDirectory()) {
                dirs.add(dir);
            }
        }
        return dirs.toArray(new File[dirs.size()]);
    }

    public static String[] getAllExistMp3DirPathForAll() {
        File[] dirs = getAllExistMp3DirForAll();
        String[] paths = new String[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            paths[i] = dirs[i].getAbsolutePath();
        }
        return paths;
    }

    /**
     * True for a file directly inside a song folder of the app, on any known storage.
     */
    public static boolean isMiuiDownloadMusic(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String folder = FileNameUtils.getFolderPath(path);
        for (String dir : getAllMp3DirForAll()) {
            if (folder.equals(dir + File.separator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name a downloaded song is stored under, without extension: the non-empty parts joined
     * with '_', e.g. "Title_Artist_Album", or "Title" when artist and album are unknown. It is
     * also the key of the song's download status.
     */
    public static String getSongFileName(String title, String artist, String album) {
        return join(title, artist, album);
    }

    public static String getSongFileNameWithExt(String title, String artist, String album, String ext) {
        return getSongFileName(title, artist, album) + "." + ext;
    }

    /**
     * The extension of the given path when it has one (a song already stored), else "mp3", the
     * format online songs are downloaded in.
     */
    public static String getSongFileNameExtBySource(int source, String path) {
        String ext = FileNameUtils.getExtension(path);
        return TextUtils.isEmpty(ext) ? EXT_SONG : ext;
    }

    public static String getAlbumFileName(String album, String artist) {
        return join(album, artist) + "." + EXT_IMAGE;
    }

    public static String getAvatarFileName(String artist) {
        return join(artist) + "." + EXT_IMAGE;
    }

    public static String getLyricFileName(String title, String artist) {
        return join(title, artist) + "." + EXT_LYRIC;
    }

    /**
     * An existing lyric file for the song: a downloaded one in the lyric folder, else an ".lrc"
     * next to the song file; null when there is none.
     */
    public static File getLyricFile(String title, String artist, String songPath) {
        File file = StorageUtils.findExistFile(new File(getLyricDirForMain(false), getLyricFileName(title, artist)));
        if (file != null) {
            return file;
        }
        String lyricPath = TextUtils.isEmpty(songPath) ? null : replaceExtName(songPath, EXT_LYRIC);
        if (lyricPath != null) {
            file = new File(lyricPath);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * "/a/b.mp3" with "jpg" gives "/a/b.jpg"; null when the file name has no extension.
     */
    public static String replaceExtName(String path, String ext) {
        String name = FileNameUtils.getNameIncludeExt(path);
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            return null;
        }
        return path.substring(0, path.length() - name.length() + dot + 1) + ext;
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(NAME_SEPARATOR);
            }
            sb.append(part);
        }
        return sb.toString().replaceAll(INVALID_NAME_CHARS, NAME_SEPARATOR);
    }
}
