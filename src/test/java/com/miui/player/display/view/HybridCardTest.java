package com.miui.player.display.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.miui.player.R;
import com.miui.player.testing.Device;
import com.xiaomi.music.hybrid.HybridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A page whose item is a hybrid card (from a link) loads the card's web page in its hybrid
 * view, with the app's features there for the page's script.
 */
@RunWith(RobolectricTestRunner.class)
public class HybridCardTest {
    @Test
    public void theCardLoadsItsPage() {
        Device device = new Device();
        String item = "{\"ui_type\":{\"type\":\"hybrid\"},\"data\":{\"type\":\"hybrid\",\"detail\":{\"url\":\"https://example.com/page.html\"}}}";
        device.open("miui-music://display/web_page?item=" + Uri.encode(item));
        HybridView page = device.activity().findViewById(R.id.hybrid);
        assertEquals("https://example.com/page.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(shadowOf(page).getJavascriptInterface(HybridView.JS_INTERFACE));
    }
}
