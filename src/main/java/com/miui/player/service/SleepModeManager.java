/*
 * Schedules and cancels an exact wakeup alarm that broadcasts com.miui.player.SLEEP_MODE_FIRE to
 * this package after a chosen number of minutes, and reports the time left. The synchronized
 * public methods all share the deadline held in mSleepTime.
 */
package com.miui.player.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.miui.player.R;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.util.MusicLog;

class SleepModeManager {

	static final String TAG = "SleepModeManager";

	static final int MSG_FIRE = 1;

	private final Context mContext;
	/**
	 * Deadline on the elapsedRealtime clock; 0 means no timer. isEnabled stays true past the
	 * deadline until a non-positive value resets it.
	 */
	private long mSleepTime;

	public SleepModeManager(Context context) {
		mContext = context;
	}

	public synchronized boolean isEnabled() {
		return mSleepTime > 0;
	}

	public synchronized void setTimeInMinutes(long sleepAfterMinutes) {
		if (sleepAfterMinutes > 0) {
			setTimer(sleepAfterMinutes);
		} else {
			deleteTimer();
		}
	}

	public synchronized long getRemainTime() {
		return Math.max(mSleepTime - android.os.SystemClock.elapsedRealtime(), 0L);
	}

	private void setTimer(long sleepAfterMinutes) {
		MusicLog.i(TAG, "set timer, sleepAfterMinutes=" + sleepAfterMinutes);
		// For 30 minutes this adds 30 * 60 * 1000 = 1,800,000 ms to the current elapsed realtime.
		mSleepTime = SystemClock.elapsedRealtime() + sleepAfterMinutes * 60 * 1000;
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, mSleepTime, getSender());
		
		UIHelper.toastSafe(mContext.getResources().getQuantityString(R.plurals.Nquit_warning, (int) sleepAfterMinutes, sleepAfterMinutes));
	}

	/**
	 * Builds an equal PendingIntent each time, so the cancel in deleteTimer matches the alarm that
	 * setTimer registered.
	 */
	private PendingIntent getSender() {
		Intent intent = new Intent("com.miui.player.SLEEP_MODE_FIRE");
		intent.setPackage(mContext.getPackageName());
		return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void deleteTimer() {
		MusicLog.i(TAG, "delete timer");
		mSleepTime = 0;
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getSender());
	}
}
