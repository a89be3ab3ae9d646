/*
 * Starts the preview activity with a VIEW intent on a seeded file's uri. It then checks the shown
 * tags and length, and reads the play button's drawable resource id through Robolectric's drawable
 * shadow to tell playing from paused.
 */
package com.miui.player.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.miui.player.R;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * An audio file another app opens with ACTION_VIEW plays in the preview, with its tags and
 * length; its button pauses it. (The downloads list's way in: DownloadListTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPreviewTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void anotherAppsAudioFilePlays() throws Exception {
        File file = mDevice.addSong("Downloads", "Preview Me", "Singer", "Album", 60);
        Activity preview = mDevice.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/mpeg"));
        mDevice.accept();
        List<String> texts = mDevice.texts();
        // The 60-second song must show as 01:00, that is, minutes and seconds with two digits
        // each.
        assertTrue(texts.toString(), texts.contains("Preview Me") && texts.contains("Singer") && texts.contains("01:00"));
        ImageView button = preview.findViewById(R.id.btn_play);
        // The pause icon right after start means playback began without a tap. One click must
        // switch it to the play icon.
        assertEquals(R.drawable.icon_pause, shadowOf(button.getDrawable()).getCreatedFromResId());

        mDevice.click(button);
        assertEquals(R.drawable.icon_play, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
