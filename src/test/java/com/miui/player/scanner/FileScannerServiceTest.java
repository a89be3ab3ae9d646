/*
 * Builds the Music folder's contents with mDevice.addSong and checks the library two ways: rows
 * reads the scanned-audio table straight from the content provider, and mDevice.texts shows what
 * the app lists. The first test scans by bringing the app to the front twice. The other tests call
 * the scanner directly, once over the folder and once for a single file with a completion
 * callback. rows sorts by title, so each expected list is in title order whatever order the files
 * were added in.
 */
package com.miui.player.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.miui.player.content.MusicStoreBase;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The scan: each time the app comes to the front, the Music folder's files enter the
 * library with their tags; files too small or too short are stored but not listed, and a deleted
 * file leaves the library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class FileScannerServiceTest {
    @Rule
    public final Device mDevice = new Device();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void comingToTheFrontScansTheMusicFolderIntoTheLibrary() throws Exception {
        // Lengths are given in seconds and the table stores milliseconds, so 60 becomes 60000.
        mDevice.addSong("Pop", "Alpha", "Ann", "First", 60);
        File bravo = mDevice.addSong("Rock", "Bravo", "Bob", "Second", 45);
        mDevice.addSong("Rock", "Jingle", "Bob", "Second", 10);
        mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Bravo"));
        assertEquals(Arrays.asList("Alpha|Ann|First|60000", "Bravo|Bob|Second|45000", "Jingle|Bob|Second|10000"),
                rows());
        // Jingle, at 10 seconds, has a row in the table but no entry in the list.
        assertFalse(mDevice.texts().contains("Jingle"));

        assertTrue(bravo.delete());
        mDevice.addSong("Pop", "Charlie", "Cid", "Third", 30);
        // Starting the launcher intent brings the app to the front again, which rescans: Bravo's
        // row goes and Charlie's arrives.
        mDevice.start(Device.launcherIntent());
        mDevice.waitFor(() -> mDevice.texts().contains("Charlie"));
        assertEquals(Arrays.asList("Alpha|Ann|First|60000", "Charlie|Cid|Third|30000", "Jingle|Bob|Second|10000"),
                rows());
        List<String> texts = mDevice.texts();
        assertTrue(texts.toString(), texts.contains("Alpha") && !texts.contains("Bravo") && !texts.contains("Jingle"));
    }

    @Test
    public void skipListedFoldersAndHiddenOnesOutsideTheWhiteListAreNotScanned() throws Exception {
        File music = Device.musicFolder();
        mDevice.addSong("Kept", "Kept", "Ann", "First", 60);
        mDevice.addSong("Skipped", "Skipped", "Ann", "First", 60);
        mDevice.addSong("Hidden", "Hidden", "Ann", "First", 60);
        mDevice.addSong("Listed", "Listed", "Ann", "First", 60);
        // Hidden and Listed each get a .nomedia file; only Listed is white-listed, and Skipped is
        // left out by its path.
        assertTrue(new File(music, "Hidden/.nomedia").createNewFile());
        assertTrue(new File(music, "Listed/.nomedia").createNewFile());
        FileScanStrategy.getInstance().addSkipDirectory(Collections.singleton(new File(music, "Skipped").getPath()));
        FileScanStrategy.getInstance().addWhiteList(Collections.singleton(new File(music, "Listed").getPath()));

        FileScannerImpl.create().scanDirectory(mContext, music.getPath(), false);
        // Only Kept and Listed remain: the skip list drops Skipped, .nomedia drops Hidden, and the
        // white list overrides .nomedia for Listed.
        assertEquals(Arrays.asList("Kept|Ann|First|60000", "Listed|Ann|First|60000"), rows());
    }

    /** A song whose file was deleted leaves the library when the app scans that one file. */
    @Test
    public void aSingleFileScanOfADeletedSongTakesItOutOfTheLibrary() throws Exception {
        File alpha = mDevice.addSong("Pop", "Alpha", "Ann", "First", 60);
        mDevice.addSong("Pop", "Bravo", "Bob", "Second", 60);
        FileScannerImpl.create().scanDirectory(mContext, Device.musicFolder().getPath(), false);
        assertTrue(alpha.delete());
        // A one-element array lets the callback lambda set a flag that the test polls.
        boolean[] done = {false};
        FileScanHelper.scanFile(mContext, alpha.getPath(), false, () -> done[0] = true);
        mDevice.waitFor(() -> done[0]);
        assertEquals(Arrays.asList("Bravo|Bob|Second|60000"), rows());
    }

    /** The scanned songs as title|artist|album|duration, by title. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Try-with-resources closes the cursor; columns follow the projection, so index 3 is the
        // duration read as a long, giving rows such as Alpha|Ann|First|60000.
        try (Cursor c = mContext.getContentResolver().query(MusicStoreBase.ScannedAudios.URI,
                new String[] {"title", "artist", "album", "duration"}, null, null, "title")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getLong(3));
            }
        }
        return rows;
    }
}
