/*
 * Fetches a URL over HTTP into a new local file, reports progress and state changes to an optional
 * listener, and keeps the file only if the download finishes. download() gets the stream from
 * NetworkUtil.doHttpGet, which returns the expected size and a completion flag through one-element
 * arrays. It pre-sizes the file, copies the data in 1 KB chunks, and settles the final state in
 * its finally block. Afterwards it records a statistics event for .jpg and .lrc files.
 */
package com.xiaomi.music.util;

import android.os.SystemClock;

import com.xiaomi.music.network.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;

public class Downloads {
    static final String TAG = "Downloads";
    /**
     * Listener state codes; download() uses the bare literals 1 to 5 for these same values, so
     * both must change together.
     */
    public static final int STATE_UNINIT = 0;
    public static final int STATE_START = 1;
    public static final int STATE_IN_PROCESS = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_CANCELED = 5;

    public static interface OnDownloadListener {
        /**
         * Called after each chunk is written; returning false cancels the download, which ends in
         * state 5 and deletes the partial file.
         */
        boolean onProgressUpdate(File file, String url, long downloaded, long total);

        void onStateChanged(File file, String url, int state, long total);
    }

    /**
     * 下载 url 到 file, file 已存在或父目录创建失败时返回 false
     * @return 下载完成时返回 true
     */
    public static boolean download(File file, String url, OnDownloadListener listener) {
        long total = 0L;
        if (file.exists()) {
            MusicLog.i(TAG, "file already exists, path" + file.getAbsolutePath());
            return false;
        } else if (!FileOperations.ensureParentExists(file)) {
            MusicLog.i(TAG, "create dir failed, path" + file.getAbsolutePath());
            return false;
        } else {
            BufferedInputStream in = null;
            OutputStream f = null;
            int state = 0;
            long downloadedLength = 0L;
            // Out-parameters that doHttpGet fills with the completion flag and the content length;
            // they start as false and 0.
            boolean[] isCompleted = new boolean[1];
            long[] fileSize = new long[1];

            int length;
            long startTime;
            try {
                //第一步:拿到流 且 保存文件长度
                MusicLog.i(TAG, "Start connect, path=" + file);
                startTime = SystemClock.uptimeMillis();
                in = new BufferedInputStream(NetworkUtil.doHttpGet(url, 20000, 20000, fileSize, isCompleted));
                MusicLog.p(TAG, "Connect time path=" + file + ", time=" + (SystemClock.uptimeMillis() - startTime
                        ) + ", total=" + fileSize[0]);
                // Creating the stream creates the file; only a listener-less download is buffered,
                // so with a listener every chunk reaches the file before progress is reported.
                f = new FileOutputStream(file);
                if (listener == null) {
                    f = new BufferedOutputStream(f);
                }

                total = fileSize[0];
                // Pre-allocates the known length; this relies on the file already existing, and
                // the boolean result is ignored.
                if (total > 0L) {
                    ensureFileSize(file, fileSize[0]);
                }

                if (listener != null) {
                    listener.onStateChanged(file, url, 1, fileSize[0]);
                }

                state = 1;
                byte[] buffer = new byte[1024];

                while (true) {
                    // Reaching the loop sets state 2, so the finally block can tell a download
                    // that started from one that failed before the stream opened.
                    state = 2;
                    if ((length = in.read(buffer, 0, buffer.length)) == -1) {
                        break;
                    }
                    f.write(buffer, 0, length);
                    downloadedLength += (long) length;
                    // 监听返回 false 时取消下载
                    if (listener != null && !listener.onProgressUpdate(file, url, downloadedLength, fileSize[0])) {
                        state = 5;
                        break;
                    }
                }

                f.flush();
            } catch (ClientProtocolException e) {
                MusicLog.e(TAG, "File=" + file + ", url=" + url, e);
                isCompleted[0] = false;
            } catch (URISyntaxException e) {
                MusicLog.e(TAG, "File=" + file + ", url=" + url, e);
                isCompleted[0] = false;
            } catch (IOException e) {
                isCompleted[0] = false;
                MusicLog.e(TAG, "File=" + file + ", url=" + url, e);
            } finally {
                StreamHelper.closeSafe(in);
                StreamHelper.closeSafe(f);

                // Example: fileSize 5000, read as four chunks of 1024 and one of 904, gives
                // downloadedLength 5000, so the state becomes 3.
                if (state == 2 && (fileSize[0] == downloadedLength || isCompleted[0])) {
                    state = 3;
                }

                // A state of 0, 1 or 2 left by an exception or an incomplete read becomes failed
                // (4).
                if (state != 5 && state != 3) {
                    state = 4;
                }

                // Removing partial files keeps a retry from being refused by the file.exists()
                // check.
                if (state != 3) {
                    file.delete();
                }
                MusicLog.i(TAG, "File=" + file + ", url=" + url + ", state=" + state);
                if (listener != null) {
                    listener.onStateChanged(file, url, state, fileSize[0]);
                }
            }

            // This runs after the finally block, so a deleted file reports a length of 0.
            String downloadType = getDownloadTypeForStatistics(file);
            if (downloadType != null) {
                MusicTrackEvent.buildCalculate(EVENT_ASSOCIATE_DOWNLOAD_RESOURCE_COST_FLOW, file.length(), MusicTrackEvent.TO_MI_STAT).setCategory("开发数据").put(KEY_DOWNLOAD_TYPE, downloadType).apply();
            }

            return state == 3;
        }
    }

    /**
     * Returns the cover label for jpg and the lyrics label for lrc; any other extension gives
     * null, and no event is sent.
     */
    private static String getDownloadTypeForStatistics(File file) {
        String ext = FileNameUtils.getFileExtension(file.getAbsolutePath());
        if ("jpg".equals(ext)) {
            return "封面";
        } else {
            return "lrc".equals(ext) ? "歌词" : null;
        }
    }

    // 预先设置文件大小
    private static boolean ensureFileSize(File path, long size) {
        // Returns false if the file is missing; setLength extends or truncates the file to size.
        if (path.exists()) {
            RandomAccessFile f = null;

            try {
                f = new RandomAccessFile(path, "rw");
                f.setLength(size);
                MusicLog.i(TAG, "Ensure file size success: path=" + path + ", size=" + size);
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                StreamHelper.closeSafe(f);
            }
        }
        MusicLog.i(TAG, "Ensure file size failed: path=" + path + ", size=" + size);
        return false;
    }

    public static final String KEY_DOWNLOAD_TYPE = "download_type";
    public static final String EVENT_ASSOCIATE_DOWNLOAD_RESOURCE_COST_FLOW = "associate_download_resource_cost_flow";
}
