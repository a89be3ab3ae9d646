/*
 * Follows one queue through its whole life in a single test. The service's queue of ids is
 * captured after Beta starts. Each action on the queue dialog (tap, drag through
 * DragSortListView.moveItem, row delete) is then checked both on screen through queueRows and in
 * the service's id array. The song list's item menu and the now-playing bar's clear and add-songs
 * controls then take the queue to three songs, to none, and back to one, with the bar's texts as
 * the last check.
 */
package com.miui.player.phone.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.miui.player.R;
import com.miui.player.service.MediaPlaybackService;
import com.miui.player.testing.Device;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The now-playing queue: a tapped row plays, a dragged row moves, a row's delete and the
 * clear button take songs out; play next from a list and the song picker put songs in.
 */
@RunWith(RobolectricTestRunner.class)
public class NowplayingListFrameTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void queueRowsPlayMoveAndLeaveAndSongsJoin() throws Exception {
        mDevice.addSong("Pop", "Alpha", "Artist A", "Album A", 600);
        mDevice.addSong("Pop", "Beta", "Artist B", "Album B", 600);
        mDevice.addSong("Pop", "Gamma", "Artist C", "Album C", 600);
        Activity activity = mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Beta"));
        mDevice.tap(mDevice.find("Beta"));
        mDevice.waitFor(() -> mDevice.plays("Beta") && activity.findViewById(R.id.play_list) != null);
        MediaPlaybackService service = mDevice.service(MediaPlaybackService.class);
        // the list's order: Gamma, Beta, Alpha
        String[] ids = service.getQueue();
        // Naming the ids by song lets later getQueue assertions compare by song rather than by
        // bare position.
        String gamma = ids[0], beta = ids[1], alpha = ids[2];

        mDevice.tap(activity.findViewById(R.id.play_list));
        // Polled, because the dialog and its rows may appear only after the tap has been handled.
        mDevice.waitFor(() -> queueRows(ShadowDialog.getLatestDialog()).equals(Arrays.asList("Gamma", "Beta", "Alpha")));
        Dialog queue = ShadowDialog.getLatestDialog();
        mDevice.tap(mDevice.find("Alpha"));
        mDevice.waitFor(() -> mDevice.plays("Alpha"));

        // a row dragged from the top to the bottom
        DragSortListView list = queue.findViewById(R.id.list);
        // moveItem(0, 2) takes Gamma from the first row to the last, so Gamma, Beta, Alpha becomes
        // Beta, Alpha, Gamma.
        list.moveItem(0, 2);
        mDevice.waitFor(() -> queueRows(queue).equals(Arrays.asList("Beta", "Alpha", "Gamma")));
        assertArrayEquals(new String[]{beta, alpha, gamma}, service.getQueue());

        // The operation control found near Gamma's title, that is, Gamma's own row menu.
        mDevice.tap(Device.near(mDevice.find("Gamma"), R.id.operation));
        mDevice.waitFor(() -> dialogTexts().equals(Arrays.asList("Gamma", "Delete")));
        mDevice.tap(mDevice.find("Delete"));
        mDevice.waitFor(() -> queueRows(queue).equals(Arrays.asList("Beta", "Alpha")));
        assertArrayEquals(new String[]{beta, alpha}, service.getQueue());
        // Removing a row that is not playing leaves Alpha as the current track.
        assertEquals("Alpha", service.getTrackName());
        mDevice.tap(queue.findViewById(R.id.btn_close));
        mDevice.activity().onBackPressed();
        mDevice.settle();

        // play next, from the menu of a song in the list
        mDevice.click(Device.near(mDevice.find("Gamma"), R.id.item_menu));
        mDevice.click(mDevice.find("Play next"));
        // Play next puts Gamma right after the playing Alpha, which in this two-song queue is also
        // the end. The queue becomes beta, alpha, gamma, and Alpha keeps playing.
        assertArrayEquals(new String[]{beta, alpha, gamma}, service.getQueue());
        assertEquals("Alpha", service.getTrackName());

        View bar = activity.findViewById(R.id.nowplaying_bar);
        mDevice.click(bar.findViewById(R.id.btn_playlist));
        Dialog again = ShadowDialog.getLatestDialog();
        mDevice.click(mDevice.find("Clear"));
        // Clear asks for confirmation first; only after OK must the queue size be 0.
        mDevice.click(mDevice.find("OK"));
        assertEquals(0, service.getQueueSize());
        mDevice.click(again.findViewById(R.id.btn_close));
        // With nothing queued, the bar shows its shuffle prompt as its only text.
        assertEquals(Arrays.asList("Tap to shuffle all songs"), Device.texts(bar));

        // the song picker behind the list's last row
        mDevice.click(bar.findViewById(R.id.btn_playlist));
        mDevice.click(ShadowDialog.getLatestDialog().findViewById(R.id.playing_list_frame).findViewById(R.id.add_songs));
        mDevice.click(mDevice.find("Local music"));
        mDevice.click(mDevice.find("Beta"));
        mDevice.click(mDevice.find("Add songs"));
        // Adding Beta to the emptied queue leaves Beta's id as the only entry.
        assertArrayEquals(new String[]{beta}, service.getQueue());
        // back from the picker's first page
        mDevice.activity().onBackPressed();
        mDevice.settle();
        // Back on the main page, the bar shows Beta and its artist.
        assertEquals(Arrays.asList("Beta", "Artist B"), Device.texts(bar));
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return Device.texts(dialog.getWindow().getDecorView());
    }

    /** The titles of the queue's rows. */
    private static List<String> queueRows(Dialog dialog) {
        // A null dialog or a missing list gives an empty list, so this can be polled before the
        // dialog exists.
        View list = dialog != null ? dialog.findViewById(R.id.list) : null;
        List<String> texts = list != null ? Device.texts(list) : new ArrayList<>();
        // Drops the artist | album subtitle lines and the Add songs footer, leaving only the song
        // titles.
        texts.removeIf(text -> text.contains(" | ") || "Add songs".equals(text));
        return texts;
    }
}
