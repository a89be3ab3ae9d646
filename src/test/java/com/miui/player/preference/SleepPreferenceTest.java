/*
 * Starts a one-hour song, turns on the sleep timer from the settings page, and steps Robolectric's
 * main-looper clock to see playback stop at the 30-minute mark. The page is checked three times:
 * the summary before, the toast and countdown that replace it, and the summary again once the
 * timer has gone off. Time moves only through idleFor, so the 29-minute and 1-minute steps add up
 * to the default 30.
 */
package com.miui.player.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.miui.player.R;
import com.miui.player.service.MediaPlaybackService;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The sleep timer the user sets on the settings page stops the song playing when it goes
 * off.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepPreferenceTest {
    /**
     * Used only to read string resources for the texts the page shows.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void sleepTimerSetInTheSettingsStopsPlayback() throws Exception {
        mDevice.addSong("Pop", "Title", "Artist", "Album", 3600);
        mDevice.launch();
        mDevice.click(mDevice.find("Title"));
        MediaPlaybackService service = mDevice.service(MediaPlaybackService.class);
        assertTrue(service.isPlaying());
        mDevice.activity().onBackPressed();
        mDevice.settle();

        mDevice.click(mDevice.find(mApp.getString(R.string.service_and_settings)));
        String title = mApp.getString(R.string.sleep_mode_title);
        assertTrue(mDevice.texts().contains(mApp.getString(R.string.sleep_mode_summary)));
        mDevice.click(mDevice.find(title));
        // the default 30 minutes, told and counted down in place of the summary
        assertEquals("Music will stop in 30 minutes", ShadowToast.getTextOfLatestToast());
        // The countdown is the text just after the title; 29:5x allows for a few seconds passing
        // since the click.
        String remaining = mDevice.texts().get(mDevice.texts().indexOf(title) + 1);
        assertTrue(remaining, remaining.matches("29:5\\d|30:00"));

        // At 29 minutes, one short of the timer, the song still plays; the last minute sets the
        // timer off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        mDevice.settle();
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        mDevice.settle();
        assertFalse(service.isPlaying());

        // the page opened again shows the timer off
        mDevice.activity().onBackPressed();
        mDevice.settle();
        mDevice.click(mDevice.find(mApp.getString(R.string.service_and_settings)));
        assertTrue(mDevice.texts().contains(mApp.getString(R.string.sleep_mode_summary)));
    }
}
