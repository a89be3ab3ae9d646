package com.miui.player.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.miui.player.R;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.testing.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The launch (J01): the disclaimer comes first, and once it is accepted and storage granted, the
 * local songs home (J05) lists what the scan (J04) found in the Music folder, without the songs
 * the length filter hides. Links (J02) to the online pages, which are off, open home.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicBrowserActivityTest {
    private final Device mDevice = new Device();

    @Test
    public void acceptingTheDisclaimerOpensTheLocalSongsHome() throws Exception {
        mDevice.addSong("Pop", "Title 0", "Artist", "Album", 60);
        mDevice.addSong("Pop", "Title 1", "Artist", "Album", 60);
        mDevice.addSong("Pop", "Jingle", "Artist", "Album", 10);
        Activity activity = mDevice.start(Device.launcherIntent());
        assertFalse(mDevice.texts().contains("Songs"));

        mDevice.accept();
        mDevice.waitFor(() -> mDevice.texts().contains("Title 1"));
        List<String> texts = mDevice.texts();
        assertTrue(texts.toString(), texts.contains("Title 0") && texts.contains("Songs"));
        assertFalse(texts.contains("Jingle"));
        assertFalse(activity.isFinishing());
        assertFalse(PreferenceCache.getBoolean(activity, "agree_music_user_term"));
    }

    /** The online pages are off: their links open home, and an online play link plays nothing. */
    @Test
    public void onlineLinksOpenNoOnlinePage() throws Exception {
        mDevice.addSong("Pop", "Title 0", "Artist", "Album", 60);
        mDevice.open("miui-music://detail/123?type=105");
        assertTrue(mDevice.texts().contains("Title 0"));
        mDevice.open("miui-music://service?songIds=[\"1\"]");
        assertTrue(mDevice.texts().contains("Title 0"));
        assertFalse(mDevice.texts().contains("01:00"));
    }

    @Test
    public void decliningTheDisclaimerFinishes() {
        Activity activity = mDevice.start(Device.launcherIntent());
        mDevice.click(ShadowDialog.getLatestDialog().findViewById(R.id.cancel));
        assertTrue(activity.isFinishing());
        assertTrue(PreferenceCache.getBoolean(activity, "agree_music_user_term"));
    }
}
