package com.miui.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.miui.player.R;
import com.miui.player.service.MediaPlaybackService;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The local songs page hands its list to the service, which plays it; the now-playing screen
 * opens on the song and, back on the list, the now-playing bar shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceProxyHelperTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void listsShuffleAndSongTapsPlayTheirQueue() throws Exception {
        mDevice.addSong("Pop", "Alpha", "Artist A", "Album A", 600);
        mDevice.addSong("Pop", "Beta", "Artist B", "Album B", 600);
        mDevice.addSong("Pop", "Gamma", "Artist C", "Album C", 600);
        Activity activity = mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Gamma"));
        View bar = activity.findViewById(R.id.nowplaying_bar);

        // nothing loaded yet: the bar offers to shuffle the whole library
        assertEquals(Arrays.asList("Tap to shuffle all songs"), Device.texts(bar));
        mDevice.tap(bar);
        mDevice.waitFor(() -> playing() && mDevice.texts().contains(service().getTrackName()));
        MediaPlaybackService service = service();
        assertEquals(3, service.getQueueSize());
        back();

        // the library in name order; a tapped song plays in the order of its list instead, which
        // shows the latest songs first
        assertEquals("Alpha", service.getTrackName());
        mDevice.tap(mDevice.find("Gamma"));
        mDevice.waitFor(() -> mDevice.plays("Gamma"));
        assertEquals(0, service.getQueuePosition());
        assertEquals(3, service.getQueueSize());
        mDevice.waitFor(() -> mDevice.texts().containsAll(Arrays.asList("Gamma", "Artist C")));
        back();
        assertEquals(Arrays.asList("Gamma", "Artist C"), Device.texts(bar));

        // shuffle all: the songs in a new order, in shuffle mode
        service.setPlayMode(0, 0);
        long queues = queueChanges();
        mDevice.tap(mDevice.find("Shuffle all"));
        mDevice.waitFor(() -> service.getShuffleMode() == 1 && queueChanges() > queues);
        back();
        assertTrue(playing());
        assertEquals(3, service.getQueueSize());
        assertEquals(Arrays.asList(service.getTrackName(), service.getArtistName()), Device.texts(bar));
    }

    private void back() {
        mDevice.activity().onBackPressed();
        mDevice.settle();
    }

    private static long queueChanges() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.miui.player.queuechanged".equals(intent.getAction())).count();
    }

    private MediaPlaybackService service() {
        return mDevice.service(MediaPlaybackService.class);
    }

    private boolean playing() {
        return service() != null && service().isPlaying() && !service().isBuffering();
    }
}
