/*
 * Uses the Device rule to add songs to the media library, launch the app and play one, then drives
 * the now-playing "more" menu. The ringtone test switches the write-settings app op between
 * errored and allowed. It checks the outgoing intent, the toast and the default ringtone. The
 * delete test checks that the queue loses only the song the confirm dialog was opened for, even
 * after playback has moved on.
 */
package com.miui.player.component.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import com.miui.player.R;
import com.miui.player.testing.Device;
import com.miui.player.testing.Library;
import com.miui.player.util.ServiceProxyHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Set a song as ringtone from the now-playing screen's menu: without the user's grant to
 * write system settings, its settings screen is asked for; with it, the ringtone is the song.
 */
@RunWith(RobolectricTestRunner.class)
public class NowplayingMoreDialogTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void setsThePlayingSongAsRingtoneOnceWritingSettingsIsGranted() throws Exception {
        // The returned file's absolute path is used later to find the song's media store row.
        File file = mDevice.addSong("Pop", "Title 0", "Artist", "Album", 600);
        Activity activity = mDevice.launch();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for this app's uid and package makes the write-settings check fail, so the
        // first attempt must ask for the settings screen instead.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        mDevice.waitFor(() -> mDevice.texts().contains("Title 0"));
        mDevice.click(mDevice.find("Title 0"));

        mDevice.click(activity.findViewById(R.id.more));
        mDevice.click(mDevice.find("Set as ringtone"));
        // sentOut holds the intents the app started, and the grant request is expected first.
        Intent request = mDevice.sentOut().get(0);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        // The package data URI makes the settings screen open on this app's entry.
        assertEquals("package:" + activity.getPackageName(), request.getDataString());
        assertEquals(activity.getString(R.string.prompt_grant_write_settings_permission), ShadowToast.getTextOfLatestToast());
        // Without the grant nothing was written, so the default ringtone is still unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The same menu path runs again, now with the op allowed.
        mDevice.click(activity.findViewById(R.id.more));
        mDevice.click(mDevice.find("Set as ringtone"));
        // The song's row is found by its file path so that the expected content URI can be built
        // from its id.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                new String[] {file.getAbsolutePath()}, null)) {
            c.moveToFirst();
            // The ringtone must be the external audio URI with the row's id appended.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0)),
                    RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        }
        // The success toast's format is filled with the song title.
        assertEquals(activity.getString(R.string.set_ringtones_successful, "Title 0"), ShadowToast.getTextOfLatestToast());
    }

    /** Delete in now playing's menu removes the song the confirm dialog names, though the next one started meanwhile. */
    @Test
    public void deletesTheSongTheConfirmDialogNames() throws Exception {
        // Title 0 gets 30 against 600 for Title 1, so Title 0 ends and Title 1 starts while the
        // confirm dialog is still open.
        mDevice.addSong("Pop", "Title 0", "Artist", "Album", 30);
        mDevice.addSong("Pop", "Title 1", "Artist", "Album", 600);
        Activity activity = mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Title 1"));
        mDevice.click(mDevice.find("Title 0"));
        mDevice.click(activity.findViewById(R.id.more));
        mDevice.click(mDevice.find("Delete"));
        // The first text on screen is the confirm dialog naming Title 0.
        assertEquals("Title 0", mDevice.texts().get(0));
        // Waiting for Title 1 to play makes the current song differ from the one the dialog names.
        mDevice.waitFor(() -> mDevice.plays("Title 1"));
        mDevice.click(mDevice.find("Delete"));
        // Only Title 1's global id is left in the queue, so the song that was deleted is Title 0,
        // not the one playing at confirmation.
        assertArrayEquals(new String[] {Library.songs("Title 1").get(0).getGlobalId()}, ServiceProxyHelper.getService().getQueue());
    }
}
