/*
 * Exercises MusicBaseActivity through what reaches it from outside: explicit intents, miui-music
 * links opened through Device, and key events dispatched directly. Each test adds song files and
 * opens the app, then reads the texts, current activity, started or sent-out intents and service
 * state that Device and Robolectric shadows expose. Order within a test matters, because later
 * links land on the activity earlier ones left on top, and the identity checks confirm that it is
 * the same instance.
 */
package com.miui.player.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.miui.player.R;
import com.miui.player.component.dialog.FreeDownloadingDialog;
import com.miui.player.phone.ui.MusicSettings;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * Links and intents from other apps and the keys that move between pages, as they
 * reach the running MusicBrowserActivity; links to web pages and other apps, and to the
 * online pages that the region switches keep off, beside an ad slot, which offer nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicBaseActivityTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void linksAndIntentsOpenTheirPages() throws Exception {
        mDevice.addSong("Pop", "Alpha", "Ann", "First", 60);
        File bravo = mDevice.addSong("Rock", "Bravo", "Bob", "Second", 60);
        MusicBaseActivity activity = (MusicBaseActivity) mDevice.start(
                new Intent("com.miui.player.PLAYBACK_VIEWER").setPackage("com.miui.player"));
        // Launch dialogs are accepted before the first page's texts are read.
        mDevice.accept();
        String noSong = activity.getString(R.string.no_song_title);
        // With nothing playing, the playback viewer shows the no-song title.
        assertTrue(mDevice.texts().toString(), mDevice.texts().contains(noSong));

        mDevice.open("miui-music://display/playlist");
        List<String> texts = mDevice.texts();
        // The playlist page shows its title and the playback view is gone.
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.local_page_playlist))
                && !texts.contains(noSong));

        mDevice.open("miui-music://settings");
        assertTrue(mDevice.activity() instanceof MusicSettings);
        // The settings activity keeps the link as its intent data.
        assertEquals(Uri.parse("miui-music://settings"), mDevice.activity().getIntent().getData());
        mDevice.activity().onBackPressed();
        mDevice.settle();
        // Back from settings must return to the same activity instance, not a new one.
        assertTrue(activity == mDevice.activity());

        mDevice.start(new Intent("com.miui.player.MIUI_MUSIC_PLAYER").setPackage("com.miui.player"));
        // Song names appear only once the library has loaded, so the test waits instead of reading
        // at once.
        mDevice.waitFor(() -> mDevice.texts().contains("Bravo"));
        texts = mDevice.texts();
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.dialog_song_view_type))
                && texts.contains("Alpha"));

        mDevice.open("miui-music://playback");
        assertTrue(mDevice.texts().contains(noSong));

        // The path is URL-encoded because it holds slashes and would otherwise break the query.
        mDevice.open("miui-music://display/home?local_song_path=" + Uri.encode(bravo.getPath()));
        // Playback starts asynchronously, so the service state is awaited before the song is read.
        mDevice.waitFor(() -> activity.getService().getState().isPlaying());
        assertTrue(mDevice.texts().toString(), mDevice.texts().contains("Bravo"));
        assertEquals(bravo.getPath(), activity.getService().getState().getSong().mPath);
        // The link is handled by the running activity; none is started in its place.
        assertTrue(activity == mDevice.activity());
    }

    @Test
    public void backReturnsToThePageBelowAndTwiceOnHomeExitsAndMenuOpensSettings() throws Exception {
        mDevice.addSong("Pop", "Alpha", "Ann", "First", 60);
        Activity activity = mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Alpha"));
        String viewBy = activity.getString(R.string.dialog_song_view_type);
        mDevice.click(mDevice.find(activity.getString(R.string.local_page_playlist)));
        // Leaving the home page removes its view-by option from the screen.
        assertFalse(mDevice.texts().contains(viewBy));

        press(activity, KeyEvent.KEYCODE_BACK);
        mDevice.settle();
        assertTrue(mDevice.texts().contains(viewBy) && mDevice.texts().contains("Alpha"));

        press(activity, KeyEvent.KEYCODE_MENU);
        // The settings launch is read from the shadow's queue of started activities, not run; Menu
        // targets the basic section.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals(Uri.parse("miui-music://settings/basic"), settings.getData());

        // the second press counts only within the code's 2 s, so the clock stands still between
        press(activity, KeyEvent.KEYCODE_BACK);
        // idle runs queued main-thread work without moving the clock, so the toast appears and the
        // second press still falls inside the window.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.back_confirm), ShadowToast.getTextOfLatestToast());
        // The first press only warns; the second finishes the activity.
        assertFalse(activity.isFinishing());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    /** A press and release of the key, as the window hands them to the activity. */
    private static void press(Activity activity, int key) {
        // Both down and up are sent, since the activity may act on either.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void webAndOtherAppLinksSendTheirViewIntents() {
        mDevice.open("miui-music://web?browser_view=true&url=" + Uri.encode("https://example.com/page"));
        // sentOut lists the intents sent to other apps in order: index 0 is the first link's,
        // index 1 the second's.
        Intent web = mDevice.sentOut().get(0);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/page", web.getDataString());

        mDevice.open("miui-music://out_browser?package=com.example.browser&url=" + Uri.encode("https://example.com/app"));
        Intent other = mDevice.sentOut().get(1);
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        // The link's package parameter becomes the target package of the VIEW intent.
        assertEquals("com.example.browser", other.getPackage());
        assertEquals("https://example.com/app", other.getDataString());
    }

    @Test
    public void onlinePagesAndAdsOfferNothing() throws Exception {
        mDevice.addSong("Pop", "Local Song", "Artist", "Album", 60);
        Activity home = null;
        // Each online link must still show the local song, and the activity must not finish.
        for (String link : new String[] {"miui-music://display/home/online", "miui-music://global_music?page_type=bucket&id=7",
                "miui-music://global_music?page_type=recommend&id=3", "miui-music://global_music?page_type=video&id=5"}) {
            home = mDevice.open(link);
            mDevice.waitFor(() -> mDevice.texts().contains("Local Song"));
            assertFalse(link, home.isFinishing());
        }

        FreeDownloadingDialog downloading = new FreeDownloadingDialog();
        // home is non-null here because the loop ran over four links; the dialog is shown on the
        // last one opened.
        downloading.show(home.getFragmentManager(), FreeDownloadingDialog.TAG);
        mDevice.settle();
        View adSlot = downloading.getDialog().findViewById(R.id.album_ad_frame);
        assertTrue(adSlot != null);
        // The ad frame exists in the dialog's layout but is not visible.
        assertNotEquals(View.VISIBLE, adSlot.getVisibility());
    }
}
