/*
 * Drives the launcher activity through the Device rule. The first test reads the disclaimer
 * dialog, taps accept, checks the storage request and that the song shows only after the answer,
 * then relaunches and expects no new dialog and the library at once. The other tests follow online
 * links with the online pages off, and decline the disclaimer.
 */
package com.miui.player.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.widget.CheckBox;

import com.miui.player.R;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The first launch: the disclaimer comes first; accepting it asks for storage, and with
 * storage granted the local library home shows; the ticked choice holds on the next launch.
 * Links to the online pages, which are off, open home.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicBrowserActivityTest {
    /**
     * As a rule, a fresh Device is made for each test.
     */
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void acceptingTheDisclaimerAsksForStorageThenOpensTheHomeAndIsKept() throws Exception {
        // Added before launch so the home has a known title to wait for.
        mDevice.addSong("Pop", "Title", "Artist", "Album", 60);
        Activity activity = mDevice.start(Device.launcherIntent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Texts in the dialog's order: title, body (its HTML rendered to plain text), the checkbox
        // label, then the negative and positive buttons.
        assertEquals(Arrays.asList(activity.getString(R.string.impunity_declaration_title),
                Html.fromHtml(activity.getString(R.string.impunity_declaration_content)).toString(),
                activity.getString(R.string.impunity_declaration_ignore),
                activity.getString(R.string.impunity_declaration_negative_text),
                activity.getString(R.string.impunity_declaration_positive_text)),
                Device.texts(dialog.getWindow().getDecorView()));
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkbox)).isChecked());
        // Nothing is requested before the disclaimer is accepted.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        mDevice.click(dialog.findViewById(R.id.ok));
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // While the storage request awaits an answer, the song is not shown; after
        // mDevice.accept() the home must come to list it.
        assertFalse(mDevice.texts().contains("Title"));
        mDevice.accept();
        mDevice.waitFor(() -> mDevice.texts().contains("Title"));

        activity.finish();
        Activity next = mDevice.start(Device.launcherIntent());
        // The latest dialog still being the first launch's shows that the second launch opened no
        // disclaimer, the ticked box having kept the choice.
        assertTrue(next != activity && ShadowDialog.getLatestDialog() == dialog);
        assertTrue(mDevice.texts().toString(), mDevice.texts().contains("Title"));
    }

    /** The online pages are off: their links open home, and an online play link plays nothing. */
    @Test
    public void onlineLinksOpenNoOnlinePage() throws Exception {
        mDevice.addSong("Pop", "Title 0", "Artist", "Album", 60);
        // Type 105 points to an online detail page; seeing the local song means the link landed on
        // the home instead.
        mDevice.open("miui-music://detail/123?type=105");
        assertTrue(mDevice.texts().contains("Title 0"));
        // An online play link for song id "1"; the local song lasts 60 seconds, so "01:00" would
        // appear if a playing page showed it.
        mDevice.open("miui-music://service?songIds=[\"1\"]");
        assertTrue(mDevice.texts().contains("Title 0"));
        assertFalse(mDevice.texts().contains("01:00"));
    }

    @Test
    public void decliningTheDisclaimerFinishes() {
        // A launch without songs; the test looks only at the dialog.
        Activity activity = mDevice.start(Device.launcherIntent());
        mDevice.click(ShadowDialog.getLatestDialog().findViewById(R.id.cancel));
        // Declining finishes the activity without ever asking for storage.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
