/*
 * Immutable record of one row in the download list. It covers real downloads read from the
 * download provider as well as header and empty-state placeholder rows, and mViewType tells them
 * apart. Instances are made only through Builder, whose public fields build() copies into the
 * final fields. Fields never set on the builder stay at zero or null, so a placeholder row carries
 * id 0 and a null title.
 */
package com.android.providers.downloads.ui.loader;

import android.app.DownloadManager;

public class DownloadInfo {

    /**
     * There are three empty-state placeholders, one real download row and one section header.
     * DownloadInfoLoader emits ALL_EMPTY as the only row when neither section has anything.
     */
    public static final int VIEW_TYPE_ALL_EMPTY = 0;
    public static final int VIEW_TYPE_DOWNLOADING_EMPTY = 1;
    public static final int VIEW_TYPE_DOWNLOADED_EMPTY = 2;
    public static final int VIEW_TYPE_DOWNLOAD = 3;
    public static final int VIEW_TYPE_TITLE = 4;

    public final int mViewType;
    /**
     * Row id in the download provider; DeleteDownloadsTask passes it to
     * SystemDownloadHelper.deleteDownload.
     */
    public final long mDownloadId;
    public final String mTitle;
    public final String mDownloadUri;
    public final String mMediaType;
    /**
     * DownloadInfoLoader leaves this null when neither the file-name column nor a file-scheme
     * local URI yields a path.
     */
    public final String mFilePath;
    public final String mLocalUri;
    /**
     * Status and reason codes as stored by the download provider; isDownloaded reads mStatus.
     */
    public final int mStatus;
    public final int mReason;
    public final long mLastModify;
    public final long mTotalBytes;
    public final long mCurrentBytes;
    /**
     * Bytes per second, estimated by DownloadInfoLoader from successive loads. It is 0 on first
     * sight and after a stale or reset baseline.
     */
    public final long mCurrentSpeed;

    private DownloadInfo(int viewType, long downloadId, String title, String downloadUri, String mediaType,
                         String filePath, String localUri, int status, int reason, long lastModify,
                         long totalBytes, long currentBytes, long currentSpeed) {
        mViewType = viewType;
        mDownloadId = downloadId;
        mTitle = title;
        mDownloadUri = downloadUri;
        mMediaType = mediaType;
        mFilePath = filePath;
        mLocalUri = localUri;
        mStatus = status;
        mReason = reason;
        mLastModify = lastModify;
        mTotalBytes = totalBytes;
        mCurrentBytes = currentBytes;
        mCurrentSpeed = currentSpeed;
    }

    /**
     * True only for DownloadManager.STATUS_SUCCESSFUL; pending, running, paused and failed rows
     * all return false.
     */
    public boolean isDownloaded() {
        return mStatus == DownloadManager.STATUS_SUCCESSFUL;
    }

    /**
     * Mutable, chainable collector. One builder can call build() repeatedly, and each call
     * produces a new snapshot of its current fields.
     */
    public static class Builder {
        public int mViewType;
        public long mDownloadId;
        public String mTitle;
        public String mDownloadUri;
        public String mMediaType;
        public String mFilePath;
        public String mLocalUri;
        public int mStatus;
        public int mReason;
        public long mLastModify;
        public long mTotalBytes;
        public long mCurrentBytes;
        public long mCurrentSpeed;

        public Builder() {

        }

        /**
         * Values are copied at call time, so later setter calls do not change instances already
         * built.
         */
        public DownloadInfo build() {
            return new DownloadInfo(mViewType, mDownloadId, mTitle, mDownloadUri, mMediaType,
                    mFilePath, mLocalUri, mStatus, mReason, mLastModify, mTotalBytes, mCurrentBytes, mCurrentSpeed);
        }

        public Builder setViewType(int viewType) {
            this.mViewType = viewType;
            return this;
        }

        public Builder setDownloadId(long downloadId) {
            this.mDownloadId = downloadId;
            return this;
        }

        public Builder setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        public Builder setDownloadUri(String downloadUri) {
            this.mDownloadUri = downloadUri;
            return this;
        }

        public Builder setMediaType(String mediaType) {
            this.mMediaType = mediaType;
            return this;
        }

        public Builder setFilePath(String filePath) {
            this.mFilePath = filePath;
            return this;
        }

        public Builder setLocalUri(String localUri) {
            this.mLocalUri = localUri;
            return this;
        }

        public Builder setStatus(int status) {
            this.mStatus = status;
            return this;
        }

        public Builder setReason(int reason) {
            this.mReason = reason;
            return this;
        }

        public Builder setLastModify(long lastModify) {
            this.mLastModify = lastModify;
            return this;
        }

        public Builder setTotalBytes(long totalBytes) {
            this.mTotalBytes = totalBytes;
            return this;
        }

        public Builder setCurrentBytes(long currentBytes) {
            this.mCurrentBytes = currentBytes;
            return this;
        }

        public Builder setCurrentSpeed(long currentSpeed) {
            this.mCurrentSpeed = currentSpeed;
            return this;
        }
    }

}
