/*
 * Drives the playlists page through the Device rule. It seeds two playlists, opens the
 * new-playlist dialog and types names into its input. After each name it checks whether OK is
 * enabled and which toast appears. It then calls PlaylistManager.newPlaylist directly with names
 * that must fail, creates a playlist through OK, and waits for it to be listed.
 */
package com.miui.player.component.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.miui.player.R;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.testing.Device;
import com.miui.player.testing.Library;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Create a playlist: the name dialog of the playlists page offers a free name, refuses an
 * empty, reserved or taken one, strips line breaks and cuts long names; OK makes the playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class NameInputDialogTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void createsAPlaylistFromTheNameDialogAndRefusesBadNames() {
        mDevice.launch();
        Library.playlist("Road");
        Library.playlist("Playlist 1");
        mDevice.click(mDevice.activity().findViewById(R.id.playlist));
        mDevice.click(mDevice.activity().findViewById(R.id.new_playlist));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.input);
        // "Playlist 1" already exists, so the suggested name skips to the next free number, 2.
        assertEquals("Playlist 2", input.getText().toString());

        // Each name is passed as the assertion message, so a failure reports which name left OK
        // enabled. The list covers a blank, a taken name, a name padded with spaces and two more.
        for (String refused : new String[] {" ", "Road", " Favorites ", "All songs", "New playlist"}) {
            input.setText(refused);
            assertFalse(refused, dialog.findViewById(R.id.ok).isEnabled());
        }
        input.setText("Long\ndrive");
        assertEquals("Longdrive", input.getText().toString());
        // settle lets the toast posted by the text change show before it is read.
        mDevice.settle();
        assertEquals("A playlist name can't have line breaks", ShadowToast.getTextOfLatestToast());
        input.setText("x".repeat(201));
        // 201 characters are cut to 200, the longest name the input keeps.
        assertEquals(200, input.length());
        mDevice.settle();
        assertEquals("The playlist name is too long", ShadowToast.getTextOfLatestToast());
        // newPlaylist returns 0 for a name it refuses, here a taken name and an empty one, without
        // going through the dialog.
        assertEquals(0L, PlaylistManager.newPlaylist(mDevice.activity(), "Road", 0, null, null, null, true));
        assertEquals(0L, PlaylistManager.newPlaylist(mDevice.activity(), "", 0, null, null, null, true));

        input.setText("Drive");
        assertTrue(dialog.findViewById(R.id.ok).isEnabled());
        mDevice.click(dialog.findViewById(R.id.ok));
        // waitFor polls until the new name shows among the page's texts.
        mDevice.waitFor(() -> mDevice.texts().contains("Drive"));
    }
}
