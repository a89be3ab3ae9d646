/*
 * Selects two of three songs by long press plus tap, then runs each bar action in turn: play next,
 * share and delete. It then removes a song inside a playlist. The order of actions matters: delete
 * comes last on the songs page, because it removes the files that share and play next refer to.
 * The playlist removal is checked to drop the entry without deleting the file.
 */
package com.miui.player.display.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.miui.player.R;
import com.miui.player.testing.Device;
import com.miui.player.testing.Library;
import com.miui.player.util.ServiceProxyHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/**
 * Multi-select: a long press on a song selects it; the bar plays the selection next,
 * shares its files, deletes it, and in a playlist removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SongMultiChoiceRooCardTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void actsOnTheSelectedSongs() throws Exception {
        for (String title : new String[] {"Title 0", "Title 1", "Title 2"}) {
            mDevice.addSong("Pop", title, "Artist", "Album", 60);
        }
        mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Title 2"));
        Library.playlist("Road", "Title 0", "Title 1");

        // The long press starts selection mode, and after that a plain click adds a song instead
        // of playing it.
        mDevice.longClick(mDevice.find("Title 1"));
        mDevice.click(mDevice.find("Title 2"));
        assertTrue(mDevice.texts().contains("2 selected"));
        // There is no Remove action outside a playlist.
        assertNull(mDevice.activity().findViewById(R.id.action_remove));
        tap(R.id.action_add_to_next);
        // The queue holds Title 2 first although Title 1 was picked first.
        assertArrayEquals(new String[] {id("Title 2"), id("Title 1")}, ServiceProxyHelper.getService().getQueue());
        tap(R.id.action_share);
        // The first intent sent out wraps the actual send intent in EXTRA_INTENT.
        Intent send = mDevice.sentOut().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(List.of(file("Title 2"), file("Title 1")), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        tap(R.id.action_delete);
        mDevice.click(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        // Deleting removes the files from disk, not just the library rows.
        assertFalse(new File(file("Title 1").getPath()).exists() || new File(file("Title 2").getPath()).exists());
        mDevice.activity().onBackPressed();
        mDevice.waitFor(() -> !mDevice.texts().contains("Title 1") && mDevice.texts().contains("Title 0"));

        mDevice.click(mDevice.activity().findViewById(R.id.playlist));
        mDevice.click(mDevice.find("Road"));
        // Title 0 is the only song left in Road, since Title 1 was deleted.
        mDevice.longClick(mDevice.find("Title 0"));
        tap(R.id.action_remove);
        mDevice.click(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        mDevice.activity().onBackPressed();
        mDevice.waitFor(() -> mDevice.texts().toString().contains("· 0 songs"));
        // Removing a song from a playlist empties Road but leaves its file on disk.
        assertTrue(new File(file("Title 0").getPath()).exists());
    }

    /**
     * The helper asserts the action is enabled before clicking, so a disabled button fails here
     * instead of silently doing nothing.
     */
    private void tap(int action) {
        View button = mDevice.activity().findViewById(action);
        assertTrue(button.isEnabled());
        mDevice.click(button);
    }

    /**
     * This takes the first library match for the title. The queue is compared by these global ids.
     */
    private static String id(String title) {
        return Library.songs(title).get(0).getGlobalId();
    }

    /**
     * The expected URI is rebuilt from the folder and title that addSong used.
     */
    private static Uri file(String title) {
        return Uri.fromFile(new File(Device.musicFolder(), "Pop/" + title + ".mp3"));
    }
}
