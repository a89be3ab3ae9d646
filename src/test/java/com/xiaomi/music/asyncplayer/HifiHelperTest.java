package com.xiaomi.music.asyncplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.miui.player.service.MediaPlaybackService;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's HiFi switch broadcasts its toggle to the players. This device has no HiFi
 * output (no ro.audio.hifi), so the service's player takes no HiFi helper and the song plays on
 * as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class HifiHelperTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void hifiToggleLeavesThePlayerOfADeviceWithoutHifiAsItIs() throws Exception {
        mDevice.addSong("Pop", "Title", "Artist", "Album", 3600);
        mDevice.launch();
        mDevice.click(mDevice.find("Title"));
        MediaPlaybackService service = mDevice.service(MediaPlaybackService.class);
        assertTrue(service.isPlaying());
        String id = service.getGlobalId();
        long position = service.position();
        int broadcasts = shadowOf(mApp).getBroadcastIntents().size();

        mApp.sendBroadcast(new Intent("com.miui.player.musicservicecommand").putExtra("command", "toggleHiFi")
                .putExtra("hifi_state", "hifi_mode=true"));
        mDevice.settle();
        assertTrue(service.isPlaying());
        assertEquals(id, service.getGlobalId());
        assertTrue(service.position() > position);
        // the toggle itself, and no change of the service's state
        assertEquals(broadcasts + 1, shadowOf(mApp).getBroadcastIntents().size());
    }
}
