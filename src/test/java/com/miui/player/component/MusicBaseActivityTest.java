package com.miui.player.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.miui.player.R;
import com.miui.player.component.dialog.FreeDownloadingDialog;
import com.miui.player.testing.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Links the main activity dispatches: to web pages and other apps (J60), and to the online pages
 * that the region switches keep off, beside an ad slot, which offer nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicBaseActivityTest {
    private final Device mDevice = new Device();

    @Test
    public void webAndOtherAppLinksSendTheirViewIntents() {
        mDevice.open("miui-music://web?browser_view=true&url=" + Uri.encode("https://example.com/page"));
        Intent web = mDevice.sentOut().get(0);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/page", web.getDataString());

        mDevice.open("miui-music://out_browser?package=com.example.browser&url=" + Uri.encode("https://example.com/app"));
        Intent other = mDevice.sentOut().get(1);
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("com.example.browser", other.getPackage());
        assertEquals("https://example.com/app", other.getDataString());
    }

    @Test
    public void onlinePagesAndAdsOfferNothing() throws Exception {
        mDevice.addSong("Pop", "Local Song", "Artist", "Album", 60);
        Activity home = null;
        for (String link : new String[] {"miui-music://display/home/online", "miui-music://global_music?page_type=bucket&id=7",
                "miui-music://global_music?page_type=recommend&id=3", "miui-music://global_music?page_type=video&id=5"}) {
            home = mDevice.open(link);
            mDevice.waitFor(() -> mDevice.texts().contains("Local Song"));
            assertFalse(link, home.isFinishing());
        }

        FreeDownloadingDialog downloading = new FreeDownloadingDialog();
        downloading.show(home.getFragmentManager(), FreeDownloadingDialog.TAG);
        mDevice.settle();
        View adSlot = downloading.getDialog().findViewById(R.id.album_ad_frame);
        assertTrue(adSlot != null);
        assertNotEquals(View.VISIBLE, adSlot.getVisibility());
    }
}
