/*
 * Exercises MusicPrivateProvider from outside. The first test calls as a foreign uid: it inserts a
 * playlist, batches member inserts under its members URI, renames it, reads it and deletes it. The
 * second test uses a launched Device and a Library playlist of three songs. It calls moveItem and
 * reads the order from the playlist's display page after each move.
 */
package com.miui.player.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.miui.player.testing.Device;
import com.miui.player.testing.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Another app, through its resolver, makes a playlist in content://com.miui.player.private,
 * fills, renames and reads it, and deletes it, which takes its members along. Reorder a playlist:
 * the provider's move call; the playlist's page lists the new order.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPrivateProviderTest {
    private static final String AUTHORITY = "com.miui.player.private";

    /**
     * Counts the rows at a URI, closing the cursor before returning.
     */
    private static int count(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void anotherAppReadsAndWritesItsTables() throws Exception {
        // The manifest entry is checked first: exported with no read or write permission, so
        // another app may call the provider.
        ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager().getProviderInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicPrivateProvider.class), PackageManager.MATCH_ALL);
        assertTrue(info.exported);
        assertNull(info.readPermission);
        assertNull(info.writePermission);
        // A uid other than the app's own makes the calls below arrive as another app's.
        ShadowBinder.setCallingUid(10123);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        ContentValues playlist = new ContentValues();
        playlist.put("name", "Road Trip");
        playlist.put("list_type", 0);
        // insert returns the new row's URI, and parseId takes its last segment as the playlist id
        // used in the members path.
        long id = ContentUris.parseId(resolver.insert(Uri.parse("content://" + AUTHORITY + "/playlists"), playlist));
        Uri members = Uri.parse("content://" + AUTHORITY + "/playlists_audio_map/" + id + "/members");
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            // Members are added by global id, "1$1" and "1$2", with play orders 1 and 2.
            batch.add(ContentProviderOperation.newInsert(members)
                    .withValue("audio_global_id", "1$" + i).withValue("play_order", i).build());
        }
        // applyBatch returns one result per operation, so two here.
        ContentProviderResult[] results = resolver.applyBatch(AUTHORITY, batch);
        assertEquals(2, results.length);
        assertEquals(2, count(resolver, members));

        Uri item = Uri.parse("content://" + AUTHORITY + "/playlists/" + id);
        ContentValues rename = new ContentValues();
        rename.put("name", "Long Road");
        // Updating the item URI renames exactly one row.
        assertEquals(1, resolver.update(item, rename, null, null));
        try (Cursor c = resolver.query(item, new String[] {"name"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Long Road", c.getString(0));
        }

        // Deleting the playlist also empties its members URI, as the next check shows.
        assertEquals(1, resolver.delete(item, null, null));
        assertEquals(0, count(resolver, item));
        assertEquals(0, count(resolver, members));
    }

    @Test
    public void moveItemReordersThePlaylist() throws Exception {
        // The Device is built by hand because this class declares no rule.
        Device device = new Device();
        for (String title : new String[] {"A", "B", "C"}) {
            device.addSong("Pop", title, "Artist", "Album", 60);
        }
        device.launch();
        // Library.playlist returns the new playlist's id.
        long id = Library.playlist("Road", "A", "B", "C");
        assertEquals(List.of("A", "B", "C"), order(device, id));

        // play orders count from 1: the first song goes to the end, then the last to the middle
        assertTrue(MusicPrivateProvider.moveItem(device.activity().getContentResolver(), id, 1, 3));
        // A, at 1, moves to 3, and B and C each move up one place.
        assertEquals(List.of("B", "C", "A"), order(device, id));
        assertTrue(MusicPrivateProvider.moveItem(device.activity().getContentResolver(), id, 3, 2));
        // A, now at 3, moves to 2, and C moves down to 3.
        assertEquals(List.of("B", "A", "C"), order(device, id));
        // Moving an item onto its own place returns false.
        assertFalse(MusicPrivateProvider.moveItem(device.activity().getContentResolver(), id, 2, 2));
    }

    /** The titles the playlist's page lists, top to bottom. */
    private static List<String> order(Device device, long id) {
        // retainAll keeps only the song titles, in the order the page shows them.
        device.open("miui-music://display/playlist/" + id);
        List<String> texts = device.texts();
        texts.retainAll(List.of("A", "B", "C"));
        return texts;
    }
}
