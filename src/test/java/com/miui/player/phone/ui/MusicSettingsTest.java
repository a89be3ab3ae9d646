/*
 * Opens the settings page through a miui-music deep link and checks each item by its effect.
 * Clicks on the two document rows are read back from the intents the device records as sent out.
 * The disclaimer switch is checked by a fresh launcher start, which must show a dialog holding an
 * OK view.
 */
package com.miui.player.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.miui.player.R;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings page a link opens: the version, the two documents' links, which go to the
 * browser, and the disclaimer switch, which brings the disclaimer back on the next launch.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicSettingsTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void eachItemWorks() {
        mDevice.open("miui-music://settings/basic");
        Activity settings = mDevice.activity();
        assertTrue(mDevice.texts().toString(), settings instanceof MusicSettings && mDevice.texts().contains("Version 1.0-1"));

        mDevice.click(mDevice.find(settings.getString(R.string.user_agreement)));
        // sentOut keeps outgoing intents in order. Index 0 is the user agreement link and index 1
        // the privacy policy link.
        Intent link = mDevice.sentOut().get(0);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(settings.getString(R.string.user_agreement_url), link.getDataString());
        mDevice.click(mDevice.find(settings.getString(R.string.privacy_policy)));
        assertEquals(settings.getString(R.string.privacy_policy_url), mDevice.sentOut().get(1).getDataString());

        mDevice.click(mDevice.find(settings.getString(R.string.show_user_term_title)));
        // Starting the launcher intent acts as the next launch. The disclaimer, switched back on,
        // must then be the latest dialog and be showing.
        mDevice.start(Device.launcherIntent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
    }
}
