/*
 * Drives one playback session through the now-playing screen and then through the bar, using three
 * ten-minute songs with Beta started from the list. After each tap the test polls with
 * mDevice.waitFor until the service, the texts on screen and the play/pause picture all agree,
 * instead of asserting at once. The same View references (screen, title, bar) are reused across
 * steps. mService is fetched only once playback has begun. icon reads the button's drawable
 * resource through Robolectric's shadow, and touch builds a raw press and release for the seek
 * bar.
 */
package com.miui.player.phone.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miui.player.R;
import com.miui.player.service.MediaPlaybackService;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Play/pause, next, previous and seek from the now-playing screen and from the bar; the
 * service, the screen and the bar agree on the song and its state.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayControllerTest {
    @Rule
    public final Device mDevice = new Device();
    /**
     * Set from mDevice only once the first song plays; null before that.
     */
    private MediaPlaybackService mService;

    @Test
    public void screenAndBarDriveTheService() throws Exception {
        mDevice.addSong("Pop", "Alpha", "Artist A", "Album A", 600);
        mDevice.addSong("Pop", "Beta", "Artist B", "Album B", 600);
        mDevice.addSong("Pop", "Gamma", "Artist C", "Album C", 600);
        Activity activity = mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Beta"));
        mDevice.tap(mDevice.find("Beta"));
        // Ready when Beta plays and the screen's play/pause button shows the pause picture, which
        // it shows while a song is playing.
        mDevice.waitFor(() -> mDevice.plays("Beta") && activity.findViewById(R.id.control_layout) != null
                && icon(activity.findViewById(R.id.control_layout)) == R.drawable.nowplaying_bar_pause);
        mService = mDevice.service(MediaPlaybackService.class);
        View screen = activity.findViewById(R.id.control_layout);
        View title = activity.findViewById(R.id.title_bar);

        // Pausing swaps the button to the play picture; the next step checks that skipping from a
        // paused state starts playback again.
        mDevice.tap(screen.findViewById(R.id.play_controller_pause));
        mDevice.waitFor(() -> !mService.isPlaying() && icon(screen) == R.drawable.nowplaying_bar_play);
        mDevice.tap(screen.findViewById(R.id.play_controller_next));
        // From Beta, next lands on Alpha in this queue's order, and the pause picture shows it is
        // playing again.
        mDevice.waitFor(() -> mDevice.plays("Alpha") && Device.texts(title).contains("Alpha")
                && icon(screen) == R.drawable.nowplaying_bar_pause);
        mDevice.tap(screen.findViewById(R.id.play_controller_prev));
        // Back to Beta; 10:00 is its 600-second length as minutes and seconds.
        mDevice.waitFor(() -> mDevice.plays("Beta") && Device.texts(title).contains("Beta")
                && Device.texts(screen).contains("10:00"));

        // a tap three quarters along the seek bar: 07:30 of 10:00
        SeekBar seekBar = screen.findViewById(android.R.id.progress);
        // The track lies between the paddings, so three quarters along it is paddingLeft plus 3/4
        // of the width left over; on a 600000 ms song that is 450000 ms.
        touch(seekBar, seekBar.getPaddingLeft()
                + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 3 / 4f);
        // The upper bound of 460000 leaves ten seconds of playback after the seek, and the tap
        // must leave the song playing.
        mDevice.waitFor(() -> mService.position() >= 450000 && mService.isPlaying());
        assertTrue(mService.position() < 460000);
        TextView current = screen.findViewById(R.id.currenttime);
        // A prefix of 07:3 accepts any time from 07:30 to 07:39.
        mDevice.waitFor(() -> current.getText().toString().startsWith("07:3"));

        mDevice.activity().onBackPressed();
        mDevice.settle();
        // The bar lists the title and then the artist, in that order.
        View bar = activity.findViewById(R.id.nowplaying_bar);
        assertEquals(Arrays.asList("Beta", "Artist B"), Device.texts(bar));
        mDevice.tap(bar.findViewById(R.id.play_controller_pause));
        mDevice.waitFor(() -> !mService.isPlaying());
        mDevice.tap(bar.findViewById(R.id.play_controller_next));
        mDevice.waitFor(() -> mDevice.plays("Alpha") && Device.texts(bar).contains("Alpha")
                && icon(bar) == R.drawable.nowplaying_bar_pause);
        // A second pause; this time the checks are plain assertions after settle, not a poll.
        mDevice.tap(bar.findViewById(R.id.play_controller_pause));
        mDevice.waitFor(() -> !mService.isPlaying());
        mDevice.settle();
        assertEquals(R.drawable.nowplaying_bar_play, icon(bar));
        assertEquals(Arrays.asList("Alpha", "Artist A"), Device.texts(bar));

        // the screen opened from the bar shows the song the bar shows
        mDevice.tap(bar);
        // Looked up again from the activity on each poll because the screen is reopened from the
        // bar, and it must show the bar's song, Alpha by Artist A.
        mDevice.waitFor(() -> activity.findViewById(R.id.title_bar) != null && Device.texts(
                activity.findViewById(R.id.title_bar)).containsAll(Arrays.asList("Alpha", "Artist A")));
        // Opening the screen does not resume the paused song.
        assertTrue(!mService.isPlaying());
    }

    /** The picture the play/pause button shows. */
    private static int icon(View controller) {
        ImageView button = controller.findViewById(R.id.play_controller_pause);
        // Compares the resource id the drawable was created from, so the check names a drawable
        // rather than comparing pixels.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** A finger down and up at x along the view. */
    private void touch(View view, float x) {
        // Both events share the down time and the same point at half the view's height, and the up
        // comes 50 ms later, giving a press and release at x with no move in between.
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
