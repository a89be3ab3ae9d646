/*
 * Runs the folder filter on a simulated device. Two songs in separate folders are added. The
 * picker link opens as a one-shot page, and unticking Rock then confirming finishes the activity.
 * A relaunch then leaves out that folder's song. The picker still lists the hidden folder, so
 * ticking it again brings the song back.
 */
package com.miui.player.display.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miui.player.testing.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choosing the folders whose songs are shown: an unchecked folder leaves the library. */
@RunWith(RobolectricTestRunner.class)
public class FolderPickerTest {
    @Test
    public void uncheckedFolderIsHidden() throws Exception {
        Device device = new Device();
        device.addSong("Pop", "River Song", "Anna Berg", "First Steps", 62);
        device.addSong("Rock", "Night Drive", "The Lanterns", "City Lines", 90);
        device.open("miui-music://folder_picker?fullActivity=true&miback=true");
        device.click(device.find("Rock"));
        device.click(device.find("OK"));
        assertTrue(device.activity().isFinishing());

        // A fresh launch is needed here because OK on the picker finished the activity above.
        device.launch();
        assertTrue(device.texts().contains("River Song"));
        assertFalse(device.texts().contains("Night Drive"));
        device.open("miui-music://folder_picker");
        assertTrue(device.texts().contains("Rock"));
        device.click(device.find("Rock"));
        device.click(device.find("OK"));
        assertTrue(device.texts().contains("Night Drive"));
    }
}
