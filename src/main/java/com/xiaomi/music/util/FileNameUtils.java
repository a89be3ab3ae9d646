package com.xiaomi.music.util;

import java.io.File;

/**
 * Path helpers. Directories are written with a trailing separator ("/sdcard/Music/").
 */
public final class FileNameUtils {

    private FileNameUtils() {
    }

    /**
     * The last path segment, extension included: "/a/b.mp3" gives "b.mp3".
     */
    public static String getNameIncludeExt(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    /**
     * The last path segment without its extension: "/a/b.mp3" gives "b", "/a/Music" gives "Music".
     */
    public static String getName(String path) {
        String name = getNameIncludeExt(path);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension of the last path segment as written, without the dot; "" when it has none.
     */
    public static String getExtension(String path) {
        String name = getNameIncludeExt(path);
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * The file's extension in lower case: "/a/Cover.JPG" gives "jpg".
     */
    public static String getFileExtension(String path) {
        return getExtension(path).toLowerCase();
    }

    /**
     * The folder holding the file, with its trailing separator: "/a/b.mp3" gives "/a/".
     */
    public static String getFolderPath(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(0, path.lastIndexOf(File.separatorChar) + 1);
    }

    /**
     * A directory in the form the folder lists use: "/a/b" gives "/a/b/".
     */
    public static String normalizeDirectoryName(String directory) {
        if (directory != null && !directory.endsWith(File.separator)) {
            directory = directory + File.separator;
        }
        return directory;
    }
}
