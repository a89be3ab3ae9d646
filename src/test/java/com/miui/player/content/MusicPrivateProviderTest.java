package com.miui.player.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miui.player.testing.Device;
import com.miui.player.testing.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Reorder a playlist (J31): the provider's move call; the playlist's page lists the new order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MusicPrivateProviderTest {
    private final Device mDevice = new Device();

    @Test
    public void moveItemReordersThePlaylist() throws Exception {
        for (String title : new String[] {"A", "B", "C"}) {
            mDevice.addSong("Pop", title, "Artist", "Album", 60);
        }
        mDevice.launch();
        long id = Library.playlist("Road", "A", "B", "C");
        assertEquals(List.of("A", "B", "C"), order(id));

        // play orders count from 1: the first song goes to the end, then the last to the middle
        assertTrue(MusicPrivateProvider.moveItem(mDevice.activity().getContentResolver(), id, 1, 3));
        assertEquals(List.of("B", "C", "A"), order(id));
        assertTrue(MusicPrivateProvider.moveItem(mDevice.activity().getContentResolver(), id, 3, 2));
        assertEquals(List.of("B", "A", "C"), order(id));
        assertFalse(MusicPrivateProvider.moveItem(mDevice.activity().getContentResolver(), id, 2, 2));
    }

    /** The titles the playlist's page lists, top to bottom. */
    private List<String> order(long id) {
        mDevice.open("miui-music://display/playlist/" + id);
        List<String> texts = mDevice.texts();
        texts.retainAll(List.of("A", "B", "C"));
        return texts;
    }
}
