package com.xiaomi.music.scanner;

/**
 * What a file scanner reports to and asks of the app while it walks the storage.
 */
public interface FileScannerClient {
    void scanFile(String path, long lastModified, long fileSize, boolean isDir, boolean scanDelete);

    boolean shouldSkipDirectory(String path);

    boolean isAudioExtension(String path);

    int getStateInWhiteList(String path);

    long getLastModifyFromDB(boolean isDir, String path);

    void handleIntResult(int what, int arg);

    void handleByteArrayResult(int what, byte[] arg);
}
