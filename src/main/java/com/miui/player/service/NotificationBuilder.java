/*
 * Turns the service's current track and play state into a NotificationInfo and tracks whether one
 * has been handed out. sendNotificationBar posts it under id 2, while
 * prepareForegroundServiceNotification returns it for the caller to use. Both set
 * mHasNotification, and only onDeleteNotification clears it. getNotification reads the service on
 * each call, so the result reflects the state at call time.
 */
package com.miui.player.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.player.R;
import com.miui.player.notification.NotificationHelper;
import com.miui.player.util.ThemeResolver;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.NotificationInfo;

class NotificationBuilder {

    private static final String TAG = "NotificationBuilder";

    private final MediaPlaybackService mService;
    /**
     * True after either entry point gets a non-null notification, false after
     * onDeleteNotification.
     */
    private boolean mHasNotification;

    public NotificationBuilder(MediaPlaybackService service) {
        mService = service;
    }

    public void sendNotificationBar() {
        NotificationInfo notification = getNotification();
        if (notification == null) {
            return;
        }

        NotificationHelper.notify(mService, 2, notification);
        mHasNotification = true;
    }

    public NotificationInfo prepareForegroundServiceNotification() {
        NotificationInfo notification = getNotification();
        if (notification == null) {
            return null;
        }

        mHasNotification = true;
        return notification;
    }

    public NotificationInfo getNotification() {
        final String trackName = mService.getTrackName();

        Context context = mService.getApplicationContext();
        // An empty or null track name switches to the no-song layout, with placeholder strings,
        // the app icon as bitmap, and no play or next actions.
        boolean hasSong = !TextUtils.isEmpty(trackName);
        String title = hasSong ? trackName : mService.getString(R.string.no_song_title);
        String subtitle = hasSong ? UIHelper.getLocaleArtistName(context,
                mService.getArtistName()) : mService.getString(R.string.no_song_subtitle);
        boolean isPlaying = mService.isPlaying();

        NotificationInfo.Builder notificationBuilder = new NotificationInfo.Builder();
        // set intent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Tapping opens the home screen through the app's own URI scheme, with extras asking for a
        // play popup titled with the track or placeholder.
        Uri fullScreenPlayerUri = Uri.parse("miui-music://display/home?miref=notification_bar");
        intent.setData(fullScreenPlayerUri);
        intent.putExtra("popup_type", "play");
        // set title to the popup window
        intent.putExtra("popup_title", title);
        notificationBuilder.setIntent(intent);
        // set delete intent, user remove notification bar
        Intent deleteIntent = new Intent(mService, mService.getClass());
        deleteIntent.setPackage(mService.getPackageName());
        deleteIntent.setAction("com.miui.player.delete_notification");
        PendingIntent deletePendingIntent = PendingIntent.getService(mService, 2, deleteIntent, 0);
        notificationBuilder.setDeleteIntent(deletePendingIntent);

        notificationBuilder.setPrimaryTitle(title);
        notificationBuilder.setSecondTitle(subtitle);

        Bitmap bitmap = hasSong ? mService.mAlbumBitmap : BitmapFactory
                .decodeResource(mService.getResources(), R.drawable.app_music);
        notificationBuilder.setAlbumBitmap(bitmap);
        // do not support float window now
        notificationBuilder.setEnableFloat(false);
        if (hasSong) {
            ThemeResolver resolver = ThemeResolver.forNotification();
            NotificationInfo.NotificationAction playAction = new NotificationInfo.NotificationAction();
            // The play button icon is chosen by the current play state and rebuilt on every call,
            // so callers must rebuild the notification after play or pause to update it.
            if (isPlaying) {
                playAction.actionIcon = resolver.resolve(9);
            } else {
                playAction.actionIcon = resolver.resolve(10);
            }
            notificationBuilder.setPlayAction(playAction);

            NotificationInfo.NotificationAction nextAction = new NotificationInfo.NotificationAction();
            nextAction.actionIcon = resolver.resolve(8);
            notificationBuilder.setNextAction(nextAction);
        }

        // Ongoing only while playing, so the notification can be dismissed once playback stops.
        notificationBuilder.setOngoing(isPlaying);
        MusicLog.d(TAG, "send notification, isPlaying:" + isPlaying);
        return notificationBuilder.build();
    }

    /**
     * Only clears the flag; the posted notification itself is not cancelled here.
     */
    public void onDeleteNotification() {
        mHasNotification = false;
        MusicLog.d(TAG, "on delete notification");
    }

    public boolean hasNotification() {
        return mHasNotification;
    }


}
