/*
 * Fills an empty playlist three ways and checks that a song already present is not added twice.
 * Road receives Title 0 from the song menu, then Title 1 and Title 0 from multi-select, then Title
 * 2 and Title 0 from the picker. The page must end with three songs, each shown once. The second
 * test fills favourites through the picker and checks that the artist and album favourite pages
 * list the picked song.
 */
package com.miui.player.display.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miui.player.R;
import com.miui.player.testing.Device;
import com.miui.player.testing.Library;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/**
 * Add songs to a playlist from a song's menu, from multi-select and from the song picker,
 * each song once; favourites take songs from the picker and their pages list them.
 */
@RunWith(RobolectricTestRunner.class)
public class SongPickerLoaderContainerTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void addsSongsFromAListFromMultiSelectAndFromThePickerOnceEach() throws Exception {
        mDevice.addSong("Pop", "Title 0", "Artist", "Album", 60);
        mDevice.addSong("Pop", "Title 1", "Artist", "Album", 60);
        mDevice.addSong("Pop", "Title 2", "Artist", "Album", 60);
        mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Title 2"));
        // Road starts empty, so every count below comes only from the adds.
        Library.playlist("Road");

        mDevice.click(Device.near(mDevice.find("Title 0"), R.id.item_menu));
        mDevice.click(mDevice.find("Add to playlist"));
        mDevice.click(mDevice.find("Road"));
        assertEquals("Added to playlist", ShadowToast.getTextOfLatestToast());

        mDevice.longClick(mDevice.find("Title 1"));
        // Title 0 is already in Road, so this selection brings only Title 1 in as new.
        mDevice.click(mDevice.find("Title 0"));
        mDevice.click(mDevice.activity().findViewById(R.id.action_add));
        mDevice.click(mDevice.find("Road"));
        // Back leaves selection mode before the playlists entry is used.
        mDevice.activity().onBackPressed();

        mDevice.click(mDevice.activity().findViewById(R.id.playlist));
        mDevice.click(mDevice.find("Road"));
        pick("Title 2", "Title 0");
        // Of Title 2 and Title 0, only Title 2 is new, hence "1 song added".
        assertEquals("1 song added", ShadowToast.getTextOfLatestToast());
        mDevice.activity().onBackPressed();
        mDevice.waitFor(() -> mDevice.texts().contains("Title 2"));
        List<String> texts = mDevice.texts();
        // The total of 3 confirms that Title 0, offered three times, was stored once.
        assertTrue(texts.toString(), texts.toString().contains("· 3 songs"));
        for (String title : new String[] {"Title 0", "Title 1", "Title 2"}) {
            assertEquals(texts.toString(), 1, Collections.frequency(texts, title));
        }
    }

    @Test
    public void favouritesTakeSongsFromThePickerAndTheirPagesListThem() throws Exception {
        mDevice.addSong("Pop", "Title 0", "Artist 0", "Album 0", 60);
        mDevice.addSong("Pop", "Title 1", "Artist 1", "Album 1", 60);
        mDevice.open("miui-music://display/playlist/99");
        pick("Title 1");
        mDevice.activity().onBackPressed();
        mDevice.waitFor(() -> mDevice.texts().contains("Title 1"));
        // Only the picked song is listed; Title 0 was never ticked.
        assertFalse(mDevice.texts().contains("Title 0"));
        for (String page : new String[] {"artist/Artist%201", "album/Album%201"}) {
            // The names are URL-encoded in the path, with %20 for the space.
            mDevice.open("miui-music://display/favorite_song/" + page + "/music");
            assertTrue(mDevice.texts().toString(), mDevice.texts().contains("Title 1"));
        }
    }

    /** On a playlist's page: Add songs, Local music, check the songs, confirm. */
    private void pick(String... titles) {
        mDevice.click(mDevice.find("Add songs"));
        mDevice.click(mDevice.activity().findViewById(R.id.local_song));
        for (String title : titles) {
            mDevice.click(mDevice.find(title));
        }
        mDevice.click(mDevice.activity().findViewById(R.id.button));
    }
}
