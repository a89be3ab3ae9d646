/*
 * Starts Alpha, the last of three rows, and taps the mode button through repeat all, repeat one,
 * shuffle and back to repeat all. At each step it checks the button's content description and the
 * service's repeat and shuffle values. After each mode change, endTheSong seeks close to the end
 * of the ten-minute song so the service moves on by itself, and the test checks which song
 * follows. The fields share the service and the control layout with that helper.
 */
package com.miui.player.phone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.miui.player.R;
import com.miui.player.service.MediaPlaybackService;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The play-mode button of the now-playing screen cycles repeat all, repeat one and shuffle,
 * and what plays after a song ends follows the mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayModeManagerTest {
    @Rule
    public final Device mDevice = new Device();
    private MediaPlaybackService mService;
    private View mScreen;

    @Test
    public void theModeButtonDecidesWhatFollowsASong() throws Exception {
        mDevice.addSong("Pop", "Alpha", "Artist A", "Album A", 600);
        mDevice.addSong("Pop", "Beta", "Artist B", "Album B", 600);
        mDevice.addSong("Pop", "Gamma", "Artist C", "Album C", 600);
        Activity activity = mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Alpha"));
        // the last song of the list: Gamma, Beta, Alpha
        mDevice.tap(mDevice.find("Alpha"));
        mDevice.waitFor(() -> mDevice.plays("Alpha") && activity.findViewById(R.id.control_layout) != null);
        mService = mDevice.service(MediaPlaybackService.class);
        mScreen = activity.findViewById(R.id.control_layout);
        View mode = mScreen.findViewById(R.id.play_mode);
        assertEquals("Play mode: repeat all", mode.getContentDescription());

        // repeat all: the end of the last song goes on with the first
        endTheSong();
        // Gamma is the first row, so moving from Alpha to Gamma shows the wrap of repeat all.
        mDevice.waitFor(() -> mDevice.plays("Gamma"));

        mDevice.tap(mode);
        // The service reports repeat one as repeat mode 1.
        mDevice.waitFor(() -> mService.getRepeatMode() == 1
                && "Play mode: repeat one".equals(mode.getContentDescription()));
        endTheSong();
        // A position under 10000 ms shows Gamma started over, instead of still sitting near the
        // 590000 ms mark it was sought to.
        mDevice.waitFor(() -> mDevice.plays("Gamma") && mService.position() < 10000);

        mDevice.tap(mode);
        mDevice.waitFor(() -> mService.getShuffleMode() == 1
                && "Play mode: shuffle".equals(mode.getContentDescription()));
        // Turning on shuffle also sets the repeat mode to 0.
        assertEquals(0, mService.getRepeatMode());
        endTheSong();
        // Waits for real playback near the start of a track, so the track name read next belongs
        // to the song that followed.
        mDevice.waitFor(() -> mService.isPlaying() && !mService.isBuffering() && mService.position() < 10000);
        assertNotEquals("Gamma", mService.getTrackName());

        mDevice.tap(mode);
        mDevice.waitFor(() -> mService.getShuffleMode() == 0
                && "Play mode: repeat all".equals(mode.getContentDescription()));
        // Leaving shuffle does not bring back a repeat value; repeat stays 0 while the button
        // reads repeat all.
        assertEquals(0, mService.getRepeatMode());
    }

    /** A tap at the far end of the seek bar, once the screen knows the song's length. */
    private void endTheSong() {
        // 10:00 on screen means the 600-second length is known, so a seek-bar position maps onto
        // that duration.
        mDevice.waitFor(() -> Device.texts(mScreen).contains("10:00"));
        SeekBar seekBar = mScreen.findViewById(android.R.id.progress);
        // x lies 99.5% of the way across the track between the paddings. On 600 s that is about
        // 597 s, just short of the end.
        float x = seekBar.getPaddingLeft()
                + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.995f;
        long now = SystemClock.uptimeMillis();
        float y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, which completes a tap.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A position above 590000 ms confirms the seek landed near the end before the caller waits
        // for the next song.
        mDevice.waitFor(() -> mService.position() > 590000);
    }
}
