/*
 * Starts Beta from the list and reads the posted notification, id 2, through Robolectric's
 * NotificationManager shadow. The PendingIntents of the first two actions are sent directly, as a
 * tap would send them: the first pauses and the second skips. notification() is called again after
 * each step, so the checks see the notification as it was last posted.
 */
package com.miui.player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * While a song plays, the notification shows it, and its play/pause and next buttons drive
 * the service as the system sends their intents.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationBuilderTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void theNotificationShowsTheSongAndItsButtonsDriveTheService() throws Exception {
        mDevice.addSong("Pop", "Alpha", "Artist A", "Album A", 600);
        mDevice.addSong("Pop", "Beta", "Artist B", "Album B", 600);
        mDevice.launch();
        mDevice.waitFor(() -> mDevice.find("Beta") != null);
        mDevice.tap(mDevice.find("Beta"));
        // service() can be null until the service exists, hence the null check.
        mDevice.waitFor(() -> service() != null && service().isPlaying());
        mDevice.settle();

        Notification shown = notification();
        assertEquals("Beta", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist B", shown.extras.getString(Notification.EXTRA_TEXT));
        // The notification is ongoing while a song plays, so it cannot be swiped away; the flag
        // clears once playback is paused.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        shown.actions[0].actionIntent.send();
        mDevice.settle();
        assertFalse(service().isPlaying());
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);

        notification().actions[1].actionIntent.send();
        // Next from Beta goes to Alpha, and the notification title follows.
        mDevice.waitFor(() -> mDevice.plays("Alpha"));
        mDevice.settle();
        assertEquals("Alpha", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    private Notification notification() {
        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(2);
        if (notification == null) {
            // The failure message lists every posted notification, showing which ids were posted
            // instead.
            throw new AssertionError("no notification; " + shadowOf(manager).getAllNotifications());
        }
        return notification;
    }

    private MediaPlaybackService service() {
        return mDevice.service(MediaPlaybackService.class);
    }
}
