package com.miui.player.content.toolbox;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import com.miui.player.testing.Device;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import miui.util.FeatureParser;

/**
 * On a MIUI device with preset music, the first scan builds the preset playlist of the songs
 * the assets' config names in the preset folder, and the playback service loads it into the
 * empty queue. The device gets its own sandbox (instrumentedPackages), as the app reads the
 * system's MIUI property once a process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "miui.util")
public class PresetMusicHelperTest {
    @Test
    public void theFirstScanBuildsAndLoadsThePresetPlaylist() throws Exception {
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        FeatureParser.FEATURES.put("support_preset_music", true);
        Device device = new Device();
        File folder = new File(StorageUtils.getMusicRoot(), "小米预置无损音乐");
        device.addSong(new File(folder, "Preset One.mp3"), "Preset One", "Artist", "Album", 60);
        device.addSong(new File(folder, "Preset Two.mp3"), "Preset Two", "Artist", "Album", 60);
        device.addSong(new File(folder, "Other.mp3"), "Other", "Artist", "Album", 60);
        device.launch();
        device.waitFor(() -> ServiceProxyHelper.getQueue() != null && ServiceProxyHelper.getQueue().length > 0);

        Set<String> titles = new HashSet<>();
        Set<String> ids = new HashSet<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.miui.player.private/playlists_audio_map/detail"), new String[] {"title", "global_id"},
                "playlist_id IN (SELECT _id FROM playlists WHERE list_type=-2 AND name='$preset_music$')", null, null)) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
                ids.add(c.getString(1));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("Preset One", "Preset Two")), titles);
        assertEquals(ids, new HashSet<>(Arrays.asList(ServiceProxyHelper.getQueue())));
    }
}
