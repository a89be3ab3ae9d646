/*
 * Builds three songs, waits for the library to show them, then creates two playlists. It checks
 * that the Playlists entry lists each one with its song count. Opening one must show only that
 * playlist's songs.
 */
package com.miui.player.display.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miui.player.R;
import com.miui.player.testing.Device;
import com.miui.player.testing.Library;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** My playlists: the home page's Playlists entry lists the playlists; a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDynamicGridTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void listsThePlaylistsAndOpensOneWithItsSongs() throws Exception {
        mDevice.addSong("Pop", "Title 0", "Artist", "Album", 60);
        mDevice.addSong("Pop", "Title 1", "Artist", "Album", 60);
        mDevice.addSong("Pop", "Title 2", "Artist", "Album", 60);
        mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Title 2"));
        // The playlists are made only after the wait, so the songs they name already exist in the
        // library.
        Library.playlist("Road", "Title 2", "Title 0");
        Library.playlist("Night", "Title 1");

        mDevice.click(mDevice.activity().findViewById(R.id.playlist));
        // The counts tell the singular and plural labels apart: Road has 2 songs and Night has 1.
        mDevice.waitFor(() -> mDevice.texts().containsAll(List.of("Road", "2 songs", "Night", "1 song")));

        mDevice.click(mDevice.find("Road"));
        List<String> texts = mDevice.texts();
        assertTrue(texts.toString(), texts.contains("Road"));
        // Title 2 precedes Title 0, matching the order the playlist was given, not title order.
        assertTrue(texts.toString(), texts.contains("Title 0") && texts.indexOf("Title 2") < texts.indexOf("Title 0"));
        assertFalse(texts.contains("Title 1"));
    }
}
