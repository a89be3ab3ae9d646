/*
 * Detects whether the platform DownloadManager offers pause, resume and restart operations, and
 * invokes them by reflection when it does. A single shared instance is built when the class is
 * first used. Its constructor reads the download provider's version code and looks up each method,
 * and a flag stays true only when both checks pass. The static methods consult those flags and do
 * nothing when an operation is unsupported, logging reflection failures instead of throwing.
 * Removal goes through the public DownloadManager.remove call and can also delete the downloaded
 * file.
 */
package com.android.providers.downloads.ui.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.miui.player.app.ApplicationHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Strings;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemDownloadHelper {
	private static final String TAG = "SystemDownloadHelper";

	private static final int MIN_SUPPORTED_VERSION = 80226001;
	private static final int MIN_UNSUPPORTED_VERSION = 70629001;
	private static final String DOWNLOAD_MANAGER_PACKAGE_NAME = "com.android.providers.downloads";
	public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
	/**
	 * Built during class initialization, which reads the application context, so ApplicationHelper
	 * must be ready before any static member here is touched.
	 */
	private static final SystemDownloadHelper sInstances = new SystemDownloadHelper();

	public static final int PAUSED_BY_APP = 5;
	public static final int PAUSE_INSUFFICIENT_SPACE = 6;
	public static final int PAUSE_IN_POWER_SAVE_MODE = 7;

	private Method mMethodResumeDownload;
	private Method mMethodPauseDownload;
	private Method mMethodRemoveRecordOnly;
	private Method mMethodRestartDownload;
	/**
	 * These start false, so on N and above they stay false when the package lookup throws or
	 * returns null.
	 */
	private boolean mIsResumeEnable = false;
	private boolean mIsPauseEnable = false;
	private boolean mIsRestartEnable = false;
	/**
	 * Never written after initialization, so speed display is always reported as supported.
	 */
	private boolean mIsDisplaySpeedEnable = true;

	public SystemDownloadHelper() {
		// Below N no version gate applies, and only the reflective lookups below decide support.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			PackageManager packageManager = ApplicationHelper.instance().getContext().getPackageManager();
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(DOWNLOAD_MANAGER_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
				if (packageInfo != null) {
					final int versionCode = packageInfo.versionCode;
					MusicLog.i(TAG, "download manager version=" + versionCode);
					// versions in [MIN_UNSUPPORTED_VERSION, MIN_SUPPORTED_VERSION) lack these operations
					if (MIN_UNSUPPORTED_VERSION <= versionCode
							&& versionCode < MIN_SUPPORTED_VERSION) {
						mIsResumeEnable = false;
						mIsPauseEnable = false;
						mIsRestartEnable = false;
					} else {
						mIsResumeEnable = true;
						mIsPauseEnable = true;
						mIsRestartEnable = true;
					}
				} else {
					MusicLog.i(TAG, "get packageInfo fail.");
				}
			} catch (PackageManager.NameNotFoundException e) {
				MusicLog.e(TAG, "", e);
			}
		} else {
			mIsResumeEnable = true;
			mIsPauseEnable = true;
			mIsRestartEnable = true;
		}
		// Each method is looked up only if its version flag survived, and a missing method clears
		// that flag, so a true flag means the matching Method field is non-null.
		if(mIsResumeEnable) {
			try {
				mMethodResumeDownload = DownloadManager.class.getMethod("resumeDownload", long[].class);
			} catch (NoSuchMethodException e) {
				mIsResumeEnable = false;
				MusicLog.e(TAG, "", e);
			}
		}
		if(mIsPauseEnable) {
			try {
				mMethodPauseDownload = DownloadManager.class.getMethod("pauseDownload", long[].class);
			} catch (NoSuchMethodException e) {
				mIsPauseEnable = false;
				MusicLog.e(TAG, "", e);
			}
		}
		if (mIsRestartEnable) {
			try {
				mMethodRestartDownload = DownloadManager.class.getMethod("restartDownload", long[].class);
			} catch (NoSuchMethodException e) {
				mIsRestartEnable = false;
				MusicLog.e(TAG, "", e);
			}
		}
		MusicLog.i(TAG, Strings.formatStd("Support resume=%b, support pause=%b, " +
				"support restartDownload=%b", mIsResumeEnable, mIsPauseEnable,
				mIsRestartEnable));
	}

	/**
	 * Pause and resume are reported together, so both must be available for either operation to
	 * run.
	 */
	public static boolean isSupportResumeAndPause() {
		return sInstances.mIsResumeEnable && sInstances.mIsPauseEnable;
	}

	public static boolean isSupportRestartDownload() {
		return sInstances.mIsRestartEnable;
	}

	public static boolean isSupportDisplaySpeed() {
		return sInstances.mIsDisplaySpeedEnable;
	}

	public static void resumeDownload(long... ids) {
		if(isSupportResumeAndPause()) {
			DownloadManager manager = (DownloadManager) ApplicationHelper.instance()
					.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
			try {
				// The long[] is wrapped in an Object[] so reflection passes it as the single
				// long[] argument.
				sInstances.mMethodResumeDownload.invoke(manager, new Object[]{ids});
			} catch (IllegalAccessException e) {
				MusicLog.e(TAG, "", e);
			} catch (InvocationTargetException e) {
				MusicLog.e(TAG, "", e);
			}
		}
	}

	public static void pauseDownload(long... ids) {
		if(isSupportResumeAndPause()) {
			DownloadManager manager = (DownloadManager) ApplicationHelper.instance()
					.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
			try {
				sInstances.mMethodPauseDownload.invoke(manager, new Object[]{ids});
			} catch (IllegalAccessException e) {
				MusicLog.e(TAG, "", e);
			} catch (InvocationTargetException e) {
				MusicLog.e(TAG, "", e);
			}
		}
	}

	/**
	 * No capability flag guards this, since remove is a public DownloadManager method. It returns
	 * the number of records removed.
	 */
	private static int remove(long... ids) {
		DownloadManager manager = (DownloadManager) ApplicationHelper.instance()
				.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		return manager.remove(ids);
	}

	/**
	 * Runs only when restartDownload was found; otherwise the call does nothing.
	 */
	public static void restartDownload(long... ids) {
		if (isSupportRestartDownload()) {
			DownloadManager manager = (DownloadManager) ApplicationHelper.instance()
					.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
			try { 
				sInstances.mMethodRestartDownload.invoke(manager, new Object[]{ids});
			} catch (IllegalAccessException e) {
				MusicLog.e(TAG, "", e);
			} catch (InvocationTargetException e) {
				MusicLog.e(TAG, "", e);
			}
		}
	}

	/**
	 * The download record is removed first. The file on disk is deleted only when remove is true
	 * and path is non-empty, and the return value is the count from DownloadManager.remove,
	 * whatever happens to the file.
	 */
	public static int deleteDownload(long id, boolean remove, String path) {
		int r = SystemDownloadHelper.remove(id);
		if (remove && !TextUtils.isEmpty(path)) {
			File file = new File(path);
			file.delete();
		}
		return r;
	}
}
