package com.miui.player.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.miui.player.R;
import com.miui.player.service.MediaPlaybackService;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import entagged.audioformats.AudioFileIO;
import entagged.audioformats.Tag;

/**
 * Edit song info from the now-playing screen's menu: the new tags are written to the file,
 * now playing and the library show the song under them.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyInfoFragmentTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void writesTheTagsToTheFileAndTheLibraryShowsThem() throws Exception {
        File file = mDevice.addSong("Pop", "Title 0", "Artist", "Album", 600);
        Activity activity = mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Title 0"));
        mDevice.click(mDevice.find("Title 0"));
        mDevice.click(activity.findViewById(R.id.more));
        mDevice.click(mDevice.find("Edit song info"));
        type(R.id.song_name_line, "Sunrise");
        type(R.id.artist_name_line, "Band");
        type(R.id.album_name_line, "Morning");
        mDevice.click(activity.findViewById(R.id.right));

        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals("Sunrise", tag.getFirstTitle());
        assertEquals("Band", tag.getFirstArtist());
        assertEquals("Morning", tag.getFirstAlbum());
        // now playing, back on top, and its service take the new tags of the song they play
        mDevice.waitFor(() -> Device.texts(activity.findViewById(R.id.title_bar)).equals(Arrays.asList("Sunrise", "Band")));
        assertEquals("Sunrise", mDevice.service(MediaPlaybackService.class).getTrackName());
        activity.onBackPressed();
        mDevice.waitFor(() -> mDevice.texts().contains("Band | Morning"));
        assertTrue(mDevice.texts().contains("Sunrise"));
    }

    private void type(int line, String text) {
        ((EditText) mDevice.activity().findViewById(line).findViewById(R.id.name)).setText(text);
    }
}
