/*
 * Exercises the song row menu. start adds songs to folder Pop, launches and waits until the last
 * title shows; act and menu open a row's menu through the item_menu view next to its title, act
 * then taps an action, and menu reads the dialog's texts and dismisses it. Each test then checks
 * the play queue, a playlist's rows, the song files on disk or the intent sent out.
 */
package com.miui.player.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import com.miui.player.R;
import com.miui.player.content.MusicStore;
import com.miui.player.testing.Device;
import com.miui.player.testing.Library;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/**
 * The song menu and its actions: remove from a playlist or the favourites, delete
 * with or without the files, share a local song.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionHelperTest {
    @Rule
    public final Device mDevice = new Device();

    /**
     * Needs at least one title, since it waits on the last; each song is 60 seconds by Artist on
     * Album in folder Pop, stored as Pop/<title>.mp3 under the music folder.
     */
    private void start(String... titles) throws Exception {
        for (String title : titles) {
            mDevice.addSong("Pop", title, "Artist", "Album", 60);
        }
        mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains(titles[titles.length - 1]));
    }

    /** Opens the menu of the song's row and taps the action. */
    private void act(String title, String action) {
        // Device.near finds the menu button of the row that holds the title's text.
        mDevice.click(Device.near(mDevice.find(title), R.id.item_menu));
        mDevice.click(mDevice.find(action));
    }

    /**
     * The dialog is dismissed after reading so later finds do not see its texts; the first text is
     * the song's title.
     */
    private List<String> menu(String title) {
        mDevice.click(Device.near(mDevice.find(title), R.id.item_menu));
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = Device.texts(dialog.getWindow().getDecorView());
        dialog.dismiss();
        return texts;
    }

    @Test
    public void theSongMenuFitsTheListAndPlaysNext() throws Exception {
        start("Title 0", "Title 1");
        // In the library list the menu offers Delete; opened from a playlist, Remove takes its
        // place.
        assertEquals(List.of("Title 0", "Play next", "Add to playlist", "Delete", "Share"), menu("Title 0"));
        act("Title 1", "Play next");
        // With nothing queued, Play next leaves a queue of just that song's global id.
        assertArrayEquals(new String[] {Library.songs("Title 1").get(0).getGlobalId()}, ServiceProxyHelper.getService().getQueue());

        Library.playlist("Road", "Title 0");
        // The playlist view opens the list of playlists, where Road is tapped.
        mDevice.click(mDevice.activity().findViewById(R.id.playlist));
        mDevice.click(mDevice.find("Road"));
        assertEquals(List.of("Title 0", "Play next", "Add to playlist", "Remove", "Share"), menu("Title 0"));
    }

    /** Add to playlist, then a playlist whose id is 2 (as a restored or another app's one may have): the song is in it. */
    @Test
    public void addsASongToAPlaylistWhoseIdIsTwo() throws Exception {
        start("Title 0");
        // The row is inserted with an explicit _id of 2 through the private playlists URI, not
        // through PlaylistManager.
        ContentValues road = new ContentValues();
        road.put("_id", 2L);
        road.put("name", "Road");
        road.put("list_type", 0);
        mDevice.activity().getContentResolver().insert(MusicStore.Playlists.URI_PRIVATE, road);
        act("Title 0", "Add to playlist");
        mDevice.click(mDevice.find("Road"));
        // Opening the playlist by its id shows the song was added to that same row.
        mDevice.open("miui-music://display/playlist/2");
        assertTrue(mDevice.texts().toString(), mDevice.texts().contains("Title 0"));
    }

    @Test
    public void removesSongsFromAPlaylistAndFromTheFavouritesKeepingTheFiles() throws Exception {
        start("Title 0", "Title 1");
        Library.playlist("Road", "Title 0", "Title 1");
        // 99 is the favourites.
        Library.add(99, "Title 0");
        mDevice.click(mDevice.activity().findViewById(R.id.playlist));
        mDevice.click(mDevice.find("Road"));
        act("Title 0", "Remove");
        // Confirms the removal in its dialog with the checkbox left as it is.
        mDevice.click(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        mDevice.waitFor(() -> !mDevice.texts().contains("Title 0"));
        assertTrue(mDevice.texts().contains("Title 1"));

        mDevice.open("miui-music://display/playlist/99");
        act("Title 0", "Remove");
        mDevice.click(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        mDevice.waitFor(() -> !mDevice.texts().contains("Title 0"));
        // Removing from a playlist and from the favourites keeps the file and the library's row.
        assertTrue(new File(Device.musicFolder(), "Pop/Title 0.mp3").exists());
        assertEquals(1, Library.songs("Title 0").size());
    }

    @Test
    public void deletesSongsWithTheirFiles() throws Exception {
        start("Title 0", "Title 1");
        act("Title 0", "Delete");
        mDevice.click(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        mDevice.waitFor(() -> !mDevice.texts().contains("Title 0"));
        // Delete from the library list removes the file too.
        assertFalse(new File(Device.musicFolder(), "Pop/Title 0.mp3").exists());

        Library.playlist("Road", "Title 1");
        mDevice.click(mDevice.activity().findViewById(R.id.playlist));
        mDevice.click(mDevice.find("Road"));
        act("Title 1", "Remove");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        mDevice.click(dialog.findViewById(R.id.ok));
        mDevice.waitFor(() -> !mDevice.texts().contains("Title 1"));
        assertFalse(new File(Device.musicFolder(), "Pop/Title 1.mp3").exists());
    }

    @Test
    public void sharesALocalSongAsItsFile() throws Exception {
        start("Title 0");
        act("Title 0", "Share");
        Intent chooser = mDevice.sentOut().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(new File(Device.musicFolder(), "Pop/Title 0.mp3")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
