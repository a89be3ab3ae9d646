/*
 * Places the small and middle widgets before anything plays and the big one while a song plays, so
 * the first two can only be filled by status broadcasts sent later. All three views come from
 * Robolectric's ShadowAppWidgetManager, and the helpers read titles and button icons out of them.
 * Clicks on widget buttons go to the service, and settle lets the resulting broadcasts reach the
 * widgets before the assertions run.
 */
package com.miui.player.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miui.player.R;
import com.miui.player.service.MediaPlaybackService;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The three home-screen widgets show the playing song and its state from the service's
 * status broadcasts (one placed while it plays asks for the status), and their buttons drive the
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class AbsMusicWidgetProviderTest {
    @Rule
    public final Device mDevice = new Device();
    /**
     * Robolectric's shadow of the app's AppWidgetManager, which creates widgets for a provider
     * class and layout and returns their views.
     */
    private final ShadowAppWidgetManager mWidgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

    @Test
    public void widgetsShowTheSongAndItsStateAndTheirButtonsDriveTheService() throws Exception {
        mDevice.addSong("Pop", "Alpha", "Artist A", "Album A", 600);
        mDevice.addSong("Pop", "Beta", "Artist B", "Album B", 600);
        View small = widget(mWidgets.createWidget(MusicSmallWidgetProvider.class, R.layout.widget_layout_small));
        View middle = widget(mWidgets.createWidget(MusicMiddleWidgetProvider.class, R.layout.widget_layout_middle));
        mDevice.launch();
        mDevice.waitFor(() -> mDevice.find("Beta") != null);
        mDevice.tap(mDevice.find("Beta"));
        mDevice.waitFor(() -> service() != null && service().isPlaying());
        // Runs pending work so the playing status reaches the two widgets placed before launch.
        mDevice.settle();
        View big = widget(mWidgets.createWidget(MusicBigWidgetProvider.class, R.layout.widget_layout_big));
        // A second settle so the big widget, placed only now, is filled before the checks.
        mDevice.settle();
        for (View widget : new View[] {small, middle, big}) {
            assertEquals("Beta", text(widget, R.id.textview_title));
            assertEquals("Artist B", text(widget, R.id.textview_singer));
            assertEquals(R.drawable.icon_pause, icon(widget, R.id.btn_play));
            // Progress above zero shows the widgets also got the playback position, not just the
            // song.
            assertTrue(((ProgressBar) widget.findViewById(R.id.progress)).getProgress() > 0);
        }

        // The middle widget's play button pauses the service; the untouched small widget must
        // switch to the play icon too.
        middle.findViewById(R.id.btn_play).performClick();
        mDevice.settle();
        assertFalse(service().isPlaying());
        assertEquals(R.drawable.icon_play, icon(small, R.id.btn_play));

        // Next on the big widget moves the service from Beta to Alpha, and the other widgets
        // follow.
        big.findViewById(R.id.btn_next).performClick();
        mDevice.waitFor(() -> mDevice.plays("Alpha"));
        mDevice.settle();
        assertEquals("Alpha", text(small, R.id.textview_title));
        assertEquals(R.drawable.icon_pause, icon(middle, R.id.btn_play));
    }

    private View widget(int id) {
        return mWidgets.getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static int icon(View widget, int id) {
        // The shadow records the drawable resource the icon was created from, which is how the
        // play and pause icons are told apart.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private MediaPlaybackService service() {
        return mDevice.service(MediaPlaybackService.class);
    }
}
