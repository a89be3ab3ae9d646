/*
 * Robolectric tests that use the Device rule to tap through the app. The first plays songs and
 * reads the play history straight from the app's provider. It then opens the history page and
 * clears it through its confirm dialog. The second makes one song fail to prepare and checks where
 * playback goes and which toast shows.
 */
package com.miui.player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.miui.player.R;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * What the service does when a song is prepared (the play history, its page and its clear)
 * and when it can't be (the message, and the queue moves on).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerListenerTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * A new Device for each test gives a fresh app with empty storage, so only the songs each test
     * adds exist.
     */
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void playedSongsAreCountedShownLatestFirstAndCleared() throws Exception {
        mDevice.addSong("Pop", "Alpha", "Artist A", "Album A", 600);
        mDevice.addSong("Pop", "Beta", "Artist B", "Album B", 600);
        mDevice.launch();
        play("Beta");
        play("Alpha");
        play("Beta");
        // Beta was played twice and Alpha once, so the counts are 2 and 1; rows come ordered by
        // title, not by when they were played.
        assertEquals(Arrays.asList("Alpha 1", "Beta 2"), history());

        // the recently played page, from a link that carries its item
        String item = "{\"ui_type\":{\"type\":\"loader_container\"},\"next_url\":\"miui-music://display/history/music\"}";
        mDevice.open("miui-music://display/history/music?item=" + Uri.encode(item));
        List<String> texts = mDevice.texts();
        // Beta was played last, so its row shows above Alpha's; indexOf gives -1 for a missing
        // text, so the next check makes sure Alpha's row is there at all.
        assertTrue(texts.toString(), texts.indexOf("Artist B | Album B") < texts.indexOf("Artist A | Album A"));
        assertTrue(texts.contains("Artist A | Album A"));

        mDevice.click(mDevice.activity().findViewById(R.id.header_action_history_clear));
        assertTrue(mDevice.texts().contains("All songs will be removed from the play history."));
        mDevice.click(mDevice.find("OK"));
        // Confirming with OK empties the stored history, not only the page.
        assertEquals(Arrays.asList(), history());
        assertFalse(mDevice.texts().contains("Artist B | Album B"));
    }

    @Test
    public void aSongThatCannotPlayIsSkippedWithItsMessage() throws Exception {
        mDevice.addSong("Pop", "Alpha", "Artist A", "Album A", 600);
        File broken = mDevice.addSong("Pop", "Beta", "Artist B", "Album B", 600);
        mDevice.addSong("Pop", "Gamma", "Artist C", "Album C", 600);
        // the device's decoder fails on the file
        for (DataSource source : new DataSource[] {DataSource.toDataSource(broken.getAbsolutePath()),
                DataSource.toDataSource(mApp, Uri.fromFile(broken))}) {
            // The failure is registered for both the path and the file uri, so prepare throws
            // whichever of the two the player is given.
            ShadowMediaPlayer.addException(source, new IOException("Prepare failed.: status=0x1"));
        }
        mDevice.launch();
        play("Gamma");
        mDevice.tap(mDevice.find("Beta"));
        // tap does not settle, so this runs the device until the service reports Alpha playing,
        // failing after 30 s.
        mDevice.waitFor(() -> mDevice.plays("Alpha"));
        assertEquals("Unsupported format or damaged file", ShadowToast.getTextOfLatestToast());
    }

    private void play(String title) {
        mDevice.waitFor(() -> mDevice.find(title) != null);
        mDevice.tap(mDevice.find(title));
        // Waits until the service plays this title and is not buffering, so each play is counted
        // before the next tap.
        mDevice.waitFor(() -> mDevice.plays(title));
        // back from the now-playing screen to the list
        mDevice.activity().onBackPressed();
        mDevice.settle();
    }

    /** The play history's rows: title and count, by title. */
    private List<String> history() {
        List<String> rows = new java.util.ArrayList<>();
        // The selection joins the audio rows to the history rows on global_id; try-with-resources
        // closes the cursor.
        try (Cursor cursor = mApp.getContentResolver().query(MusicStoreBase.PlayHistory.URI_AUDIO_DETAIL,
                new String[] {"title", "play_count"}, "audios.global_id=play_history.global_id", null, "title")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getInt(1));
            }
        }
        return rows;
    }
}
