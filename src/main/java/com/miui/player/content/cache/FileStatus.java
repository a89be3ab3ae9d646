/*
 * Snapshot of a file's download state: status code, progress and bitrate. Every status constant
 * except NONE is read from DownloadManagerHelper when the class loads. The setters are
 * package-private, so only classes in this package change a snapshot, and the merge helper works
 * on a clone so the real status is not changed.
 */
package com.miui.player.content.cache;

import com.miui.player.util.DownloadManagerHelper;
import com.miui.player.util.QualityUtils;

public class FileStatus implements Cloneable {
	 public static final int STATUS_NONE = 0x0;
	 public static final int STATUS_PENDING = DownloadManagerHelper.getInstance().getPendingStatusValue();
	 public static final int STATUS_RUNNING = DownloadManagerHelper.getInstance().getRunningStatusValue();
	 public static final int STATUS_PAUSED = DownloadManagerHelper.getInstance().getPausedStatusValue();
	 public static final int STATUS_SUCCESSFUL = DownloadManagerHelper.getInstance().getSuccessfulStatusValue();
	 public static final int STATUS_FAILED = DownloadManagerHelper.getInstance().getFailedStatusValue();
	
	private int mStatus;
	private int mProgress;
	private int mBitrate;

	FileStatus() {
	}

	void setStatus(int status) {
		mStatus = status;
	}

	void setProgress(int progress) {
		mProgress = progress;
	}

	void setBitrate(int bitrate) {
		mBitrate = bitrate;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getProgress() {
		return mProgress;
	}

	public int getBitrate() {
		return mBitrate;
	}

	public int getDownloadStatus(int quality) {
		// The stored bitrate is turned into a quality through QualityUtils; the status is reported
		// only when that quality equals the one asked for, and NONE otherwise.
		int bitrateQuality = QualityUtils.fromBitrate(mBitrate);
		if (bitrateQuality == quality) {
			return getStatus();
		}

		return STATUS_NONE;
	}

	public boolean isDownloadSuccess() {
		return mStatus == STATUS_SUCCESSFUL;
	}
	
	public boolean isSameAs(FileStatus other) {
		final int status = this.mStatus;
		final int cmpStatus = other.getStatus();
		if (status != cmpStatus) {
			return false;
		}
		
		final int bitrate = this.mBitrate;
		final int cmpBitrate = other.getBitrate();
		if (bitrate != cmpBitrate) {
			return false;
		}
		
		// Progress counts only while running; for example, two PAUSED states with equal bitrate
		// and progress 30 and 60 are the same.
		if (this.mStatus == STATUS_RUNNING) {
			final int progress = this.mProgress;
			final int cmpProgress = other.getProgress();
			return progress == cmpProgress;
		} else {
			return true;
		}
	}
	
	public static FileStatus mergeRealWithTempStatus(FileStatus real, FileStatus temp) {
		// When one side is null the other object itself is returned, not a copy.
		if (real == null) {
			return temp;
		}
		if (temp == null) {
			return real;
		}

		FileStatus copyStatus = real.getCopyStatus();
		// A pending temp status shows only when the real status is NONE; for example, real RUNNING
		// with temp PENDING stays RUNNING.
		if (temp.getStatus() == STATUS_PENDING && copyStatus.getStatus() == STATUS_NONE) {
			copyStatus.setStatus(STATUS_PENDING);
		}

		return copyStatus;
	}
	
	public FileStatus getCopyStatus() {
		FileStatus sourceStatus = null;
		try {
			// Object.clone copies the three int fields; since the class implements Cloneable, the
			// catch branch is not reached here and the null return follows only from it.
			sourceStatus = (FileStatus) clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return sourceStatus;
	}

	public boolean isHighestDownloaded() {
		// Checks success for quality code 0 through getDownloadStatus, so a successful download at
		// another bitrate does not count.
		return getDownloadStatus(0) == STATUS_SUCCESSFUL;
	}
}
