/*
 * Seeds one song through the Device rule, launches the library, then writes a row straight into
 * the scanned-audio table with notifications turned off, so that only a media broadcast can make
 * the open list read it again. Removal follows the same pattern with the eject broadcast. The test
 * ends by reading the priority-storage flag, clearing it and reading it back. Each settle call
 * comes before the visible texts are checked.
 */
package com.miui.player.phone.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.miui.player.content.MusicStoreBase;
import com.miui.player.receiver.PriorityStorageBroadcastReceiver;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The system's media mount and eject broadcasts make the open library read the scanned
 * songs again; the priority-storage flag keeps what it is set to.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneApplicationHelperTest {
    @Rule
    public final Device mDevice = new Device();
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void mountAndEjectRefreshTheLibrary() throws Exception {
        mDevice.addSong("Pop", "Title 0", "Artist", "Album", 60);
        mDevice.launch();
        // The first song has to be on screen before the quiet insert. A later appearance of Carded
        // can then come only from the mount broadcast.
        mDevice.waitFor(() -> mDevice.texts().contains("Title 0"));
        // the songs of a card, in the library without a word to the page
        File card = new File(Device.musicFolder(), "Card/Carded.mp3");
        // should_notify=false keeps the provider's change from reaching observers. That is why the
        // assertion just after the insert expects Carded to stay hidden.
        Uri quiet = MusicStoreBase.ScannedAudios.URI.buildUpon().appendQueryParameter("should_notify", "false").build();
        ContentValues values = new ContentValues();
        values.put("_data", card.getAbsolutePath());
        values.put("title", "Carded");
        values.put("artist", "Artist");
        values.put("album", "Album");
        values.put("duration", 60000);
        values.put("_size", 1000000);
        mApp.getContentResolver().insert(quiet, values);
        mDevice.settle();
        assertFalse(mDevice.texts().contains("Carded"));
        // The broadcast carries the card's folder, not the song file, as a file uri. If the next
        // assertion fails, its message prints every visible text.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card.getParentFile())));
        mDevice.settle();
        assertTrue(mDevice.texts().toString(), mDevice.texts().contains("Carded"));

        // A quiet delete leaves the stale row on screen, so the eject broadcast below is what must
        // take it away.
        mApp.getContentResolver().delete(quiet, "title=?", new String[] {"Carded"});
        mDevice.settle();
        assertTrue(mDevice.texts().contains("Carded"));
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(card.getParentFile())));
        mDevice.settle();
        assertFalse(mDevice.texts().contains("Carded"));

        // The flag reads true at the start of this test, and setting it to false must read back
        // false.
        assertTrue(PriorityStorageBroadcastReceiver.isPriorityStorage(mApp));
        PriorityStorageBroadcastReceiver.setPriorityStorage(mApp, false);
        assertFalse(PriorityStorageBroadcastReceiver.isPriorityStorage(mApp));
    }
}
