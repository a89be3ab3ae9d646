package com.xiaomi.music.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class FileOperations {
    private static final String TAG = "FileOperations";
    private static final int BUFFER_SIZE = 8192;

    private FileOperations() {
    }

    /**
     * Copies the rest of in to out; neither is closed. False when reading or writing fails.
     */
    public static boolean copyFile(InputStream in, OutputStream out) {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            MusicLog.w(TAG, "copy failed", e);
            return false;
        }
    }

    /**
     * Copies the file at src to dst, making dst's folder when needed.
     */
    public static boolean copyFile(String src, String dst) {
        File dstFile = new File(dst);
        if (!ensureParentExists(dstFile)) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dstFile);
            return copyFile(in, out);
        } catch (IOException e) {
            MusicLog.w(TAG, "copy failed, src=" + src + ", dst=" + dst, e);
            return false;
        } finally {
            StreamHelper.closeSafe(in);
            StreamHelper.closeSafe(out);
        }
    }

    /**
     * True when the folder exists or was made.
     */
    public static boolean ensureDirExists(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * True when the file's folder exists or was made.
     */
    public static boolean ensureParentExists(File file) {
        File parent = file.getParentFile();
        return parent == null || ensureDirExists(parent);
    }

    /**
     * True when the file exists or was made (empty), with its folder.
     */
    public static boolean ensureFileExists(File file) {
        if (file.exists()) {
            return true;
        }
        try {
            return ensureParentExists(file) && file.createNewFile();
        } catch (IOException e) {
            MusicLog.w(TAG, "create failed, file=" + file, e);
            return false;
        }
    }

    public static String readUTF8StringFromFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return StreamHelper.toString(in);
        } finally {
            StreamHelper.closeSafe(in);
        }
    }

    public static void writeUTF8StringToFile(File file, String s) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        } finally {
            StreamHelper.closeSafe(out);
        }
    }
}
