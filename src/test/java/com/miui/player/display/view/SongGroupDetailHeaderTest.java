/*
 * Plays the Road playlist, then deletes playlists from their pages while watching the playback
 * service. Deleting Night, which is not playing, must leave Road's track playing. Deleting Road,
 * which is the queue's source, must stop playback and empty the queue. The delete helper waits for
 * each playlist to vanish, so each service check runs after the deletion.
 */
package com.miui.player.display.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miui.player.R;
import com.miui.player.testing.Device;
import com.miui.player.testing.Library;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.ServiceProxyHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Delete a playlist from its page: it leaves the playlists page; the playback service goes
 * on with another playlist, and is reset when the deleted one is the one playing.
 */
@RunWith(RobolectricTestRunner.class)
public class SongGroupDetailHeaderTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void deletingThePlayingPlaylistResetsTheService() throws Exception {
        mDevice.addSong("Pop", "Title 0", "Artist", "Album", 600);
        mDevice.addSong("Pop", "Title 1", "Artist", "Album", 600);
        mDevice.launch();
        long road = Library.playlist("Road", "Title 0");
        Library.playlist("Night", "Title 1");
        mDevice.click(mDevice.activity().findViewById(R.id.playlist));
        mDevice.click(mDevice.find("Road"));
        mDevice.click(mDevice.find("Play all"));
        MediaPlaybackServiceProxy service = ServiceProxyHelper.getService();
        mDevice.waitFor(service::isPlaying);
        // The queue id is the playlist's id as a string, which ties the service to Road.
        assertEquals(String.valueOf(road), service.getQueueId());
        // Going back returns to the playlists list, where the delete helper starts.
        mDevice.activity().onBackPressed();

        delete("Night");
        assertTrue(service.isPlaying());
        assertEquals("Title 0", service.getTrackName());
        delete("Road");
        assertFalse(mDevice.texts().toString(), mDevice.texts().contains("Road"));
        assertFalse(service.isPlaying());
        assertEquals(0, service.getQueueSize());
    }

    /**
     * The helper opens the playlist's page, taps Delete and confirms the latest dialog. It waits
     * both before and after: before, so the row is there; after, so the deletion has reached the
     * list.
     */
    private void delete(String playlist) {
        mDevice.waitFor(() -> mDevice.texts().contains(playlist));
        mDevice.click(mDevice.find(playlist));
        mDevice.click(mDevice.find("Delete"));
        mDevice.click(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        mDevice.waitFor(() -> !mDevice.texts().contains(playlist));
    }
}
