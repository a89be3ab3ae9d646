/*
 * Keeps a partly downloaded file on disk, with a companion ".info" file recording which byte
 * sections of it have been written. The constructor loads the sections, and discards both files
 * unless both exist and the stored modification time matches the data file's. setupCache opens the
 * RandomAccessFile that read and write need. close saves the sections stamped with the file's new
 * modification time, so a later instance accepts them. Public methods synchronize on the instance
 * because readers and writers share one file pointer.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.FileOperations;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class SharedFileCache implements Closeable {
    static final String TAG = "SharedFileCache";

    private final File mFile;
    private final File mInfoFile;
    private final FileCacheInfo mSections;
    private RandomAccessFile mDataFile;

    /**
     * create cache file class, load section info from file if cache file exists.
     */
    public SharedFileCache(File filePath) {
        mFile = filePath;
        mInfoFile = new File(mFile.getParentFile(), getInfoNameByDataName(mFile.getName()));
        mSections = restoreFileCacheInfo();

        // A timestamp mismatch means the data file changed after the last close, so its sections
        // cannot be relied on.
        if (!mFile.exists() || !mInfoFile.exists()
            || mSections.getLastModified() != mFile.lastModified()) {
            abandonCache();
        }
    }

    /**
     * Returns 0 for a non-positive length, and -1 at or past the end of the file. It returns -2
     * when nothing is written at offsetInFile yet, or when I/O fails. Otherwise it returns the
     * bytes read, capped at the readable length. Example: with section [0,1000), asking for 4096
     * bytes at 800 reads 200.
     */
    public synchronized int read(byte[] buffer, int offset, int length, long offsetInFile) {
        if (length <= 0) {
            return 0;
        }
        long contentLength = mFile.length();
        if (offsetInFile >= contentLength) {
            return -1;
        }

        long availableBytes = mSections.getReadableLength(offsetInFile);
        if (availableBytes <= 0) {
            return -2;
        }
        if (length > availableBytes) {
            length = (int) availableBytes;
        }

        try {
            // Skipping the seek keeps sequential reads cheap.
            if (offsetInFile != mDataFile.getFilePointer()) {
                mDataFile.seek(offsetInFile);
            }
            return mDataFile.read(buffer, offset, length);
        } catch (IOException e) {
            MusicLog.e(TAG, "file=" + mFile + ", offset=" + offsetInFile, e);
            return -2;
        }
    }

    public synchronized void write(byte[] buffer, int offset, int length, long offsetInFile) {
        // Data already covered is not rewritten. With section [0,1000), 500 bytes at 200 are
        // skipped because 800 readable bytes are at least 500. A partly covered block is written
        // in full.
        if (length <= 0 || mSections.getReadableLength(offsetInFile) >= length) {
            return;
        }

        try {
            mDataFile.seek(offsetInFile);
            mDataFile.write(buffer, offset, length);
            // The section is recorded only after the write succeeds.
            mSections.addSection(offsetInFile, offsetInFile + length);
        } catch (IOException e) {
            MusicLog.e(TAG, "file=" + mFile + ", offset=" + offsetInFile, e);
        }
    }

    public synchronized long getReadableLength(long offsetInFile) {
        return mSections.getReadableLength(offsetInFile);
    }

    /**
     * Gives -1 until some data is written. After that it gives the file length, which setupCache
     * has already set to the full content length.
     */
    public synchronized long getContentLength() {
        if (!mSections.hasReadable()) {
            MusicLog.d(TAG, "no usable data exist, file=" + mFile);
            return -1;
        }
        return mFile.length();
    }

    /**
     * If the file is already open, this only checks that its size matches. Otherwise an existing
     * file of another length is abandoned together with its info file, and a non-directory at the
     * parent path is deleted before mkdirs. Only a positive contentLength preallocates the file.
     * The result tells whether the data file is open.
     */
    public synchronized boolean setupCache(long contentLength) {
        if (mDataFile != null) {
            try {
                return mDataFile.length() == contentLength;
            } catch (IOException e) {
                return false;
            }
        }

        try {
            if (mFile.exists() && mFile.length() != contentLength) {
                abandonCache();
            }
            if (!mFile.exists()) {
                File parent = mFile.getParentFile();
                if (!parent.isDirectory()) {
                    parent.delete();
                }
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                mFile.createNewFile();
            }

            mDataFile = new RandomAccessFile(mFile, "rw");
            if (contentLength > 0) {
                mDataFile.setLength(contentLength);
            }
        } catch (IOException e) {
            StreamHelper.closeSafe(mDataFile);
            mDataFile = null;
        }

        return mDataFile != null;
    }

    @Override
    public synchronized void close() {
        // The timestamp stored in the sections is read back from the file rather than taken from
        // now. It therefore equals what the constructor compares against, even if the file system
        // rounds times.
        if (StreamHelper.closeSafe(mDataFile)) {
            long now = System.currentTimeMillis();
            mFile.setLastModified(now);
            mSections.setLastModified(mFile.lastModified());
            saveFileCacheInfo();
        }
    }

    public synchronized long lastModified() {
        return mFile.lastModified();
    }

    /**
     * Clears the sections and deletes both files. mDataFile becomes null, so setupCache will
     * reopen the file.
     */
    private void abandonCache() {
        MusicLog.w(TAG, "abandon cache, file=" + mFile);
        StreamHelper.closeSafe(mDataFile);
        mSections.clear();
        mFile.delete();
        mInfoFile.delete();
        mDataFile = null;
    }

    private void saveFileCacheInfo() {
        String infoStr = mSections.encode();
        FileOperations.ensureFileExists(mInfoFile);
        try {
            FileOperations.writeUTF8StringToFile(mInfoFile, infoStr);
        } catch (IOException e) {
            MusicLog.e(TAG, "fail to save info file, file=" + mInfoFile, e);
        }
    }

    /**
     * A failed read passes null to FileCacheInfo.decode.
     */
    private FileCacheInfo restoreFileCacheInfo() {
        String infoStr = null;
        try {
            infoStr = FileOperations.readUTF8StringFromFile(mInfoFile);
        } catch (IOException e) {
            MusicLog.i(TAG, "fail to read info file, file=" + mInfoFile);
        }
        return FileCacheInfo.decode(infoStr);
    }

    /**
     * The cache counts as complete only when the readable run from offset 0 spans the whole file.
     * A 5000-byte file with [0,5000) qualifies, but one with [0,4000) and [4100,5000) does not.
     */
    public synchronized boolean copyToIfCompletion(File dest) {
        long length = mFile.length();
        if (length <= 0 || length != mSections.getReadableLength(0)) {
            return false;
        }
        return FileOperations.copyFile(mFile.getAbsolutePath(), dest.getAbsolutePath());
    }

    /**
     * Uses the same completeness rule as copyToIfCompletion.
     */
    public synchronized File getCachedFile() {
        long length = mFile.length();
        if (length <= 0 || length != mSections.getReadableLength(0)) {
            return null;
        }
        return mFile;
    }

    /**
     * The info file sits in the same directory and is named after the data file with ".info"
     * appended.
     */
    public static String getInfoNameByDataName(String dataName) {
        return dataName + ".info";
    }
}
