package com.miui.player.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.miui.player.R;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The database of an older version (12, with its songs kept inside the playlist map) is
 * upgraded, on first use, to the current tables; its playlists and their songs are kept, the
 * favourites going to the favourites list; after the scan, the app lists their songs.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicDBHelperTest {
    @Rule
    public final Device mDevice = new Device();
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * The path is resolved against the private provider's authority.
     */
    private List<String> values(String uri, String column, String order) {
        return values(Uri.parse("content://com.miui.player.private/" + uri), column, order);
    }

    /**
     * Collects one column from every row in the given order; try-with-resources closes the cursor.
     */
    private List<String> values(Uri uri, String column, String order) {
        List<String> values = new ArrayList<>();
        try (Cursor c = mApp.getContentResolver().query(uri,
                new String[] {column}, null, null, order)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** A database of version 12 with the playlist Road Trip of the songs a and b, b a favourite; each song its id and path. */
    private void oldDatabase(Object[] a, Object[] b) {
        // Writing at the helper's own database path means it finds an existing version-12 database
        // and upgrades it instead of creating a new one.
        File file = mApp.getDatabasePath(MusicDBHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        // In the old schema the map table carries each song's title, artist, album and path
        // itself.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            old.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, date_added INTEGER,"
                    + " date_modified INTEGER, list_type INTEGER, mi_online_list_id TEXT)");
            old.execSQL("CREATE TABLE playlists_audio_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, playlist_id INTEGER,"
                    + " title TEXT, artist TEXT, album TEXT, _data TEXT, provider_id TEXT, mi_online_id TEXT, play_order INTEGER)");
            // Row 7 has list_type 1 and holds song b a second time; after the upgrade that song is
            // expected under playlist 99.
            old.execSQL("INSERT INTO playlists VALUES (5, 'Road Trip', 1400000000, 1400000000, 0, NULL),"
                    + " (7, '$miui$', 1400000000, 1400000000, 1, NULL)");
            // The six bind values fill the placeholder pairs in order: a's id and path, then b's
            // twice, since b sits in both playlists.
            old.execSQL("INSERT INTO playlists_audio_map VALUES"
                    + " (1, ?, 5, 'Song A', 'Artist', 'Album', ?, '0', NULL, 1),"
                    + " (2, ?, 5, 'Song B', 'Artist', 'Album', ?, '0', NULL, 2),"
                    + " (3, ?, 7, 'Song B', 'Artist', 'Album', ?, '0', NULL, 3)", new Object[] {a[0], a[1], b[0], b[1], b[0], b[1]});
            // Version 12 is what makes the helper run its upgrade on first open.
            old.setVersion(12);
        }
    }

    @Test
    public void anOldDatabaseIsUpgradedWithItsData() {
        oldDatabase(new Object[] {42, "/sdcard/Music/a.mp3"}, new Object[] {43, "/sdcard/Music/b.mp3"});
        // Road Trip keeps its id, 5.
        assertEquals("[Road Trip]", values("playlists/5", "name", null).toString());
        // Ordered by play_order, A stays before B.
        assertEquals("[Song A, Song B]", values("playlists_audio_map/5/members/detail", "title", "play_order").toString());
        assertEquals("[Song B]", values("playlists_audio_map/99/members/detail", "title", "play_order").toString());
        // Each distinct song becomes one audio row with global id "1$" plus its old id, so 42
        // gives "1$42". B's two map rows yield a single row.
        assertEquals("[1$42, 1$43]", values("audios", "global_id", "_id").toString());
        // The upgrade adds nothing to play history or to the scanned table.
        assertEquals(0, values("play_history", "global_id", null).size());
        assertEquals(0, values("scanned_audios", "online_source", null).size());
    }

    @Test
    public void theUpgradedSongsShowInTheirPlaylistAfterTheScan() throws Exception {
        // the songs keep the media store's ids, as the old database had them
        File a = mDevice.addSong("Pop", "Song A", "Artist", "Album", 60);
        File b = mDevice.addSong("Pop", "Song B", "Artist", "Album", 60);
        // The media store ids, sorted, are passed to the old database so its rows point at these
        // real songs.
        List<String> ids = values(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", "_id");
        oldDatabase(new Object[] {ids.get(0), a.getPath()}, new Object[] {ids.get(1), b.getPath()});
        mDevice.launch();
        mDevice.open("miui-music://display/playlist");
        // The page should show the plural track-count string for 2.
        String two = mApp.getResources().getQuantityString(R.plurals.Ntracks_count, 2, 2);
        mDevice.waitFor(() -> mDevice.texts().contains("Road Trip") && mDevice.texts().contains(two));
        // Opening Road Trip must list both upgraded songs.
        mDevice.click(mDevice.find("Road Trip"));
        mDevice.waitFor(() -> mDevice.texts().contains("Song A"));
        assertTrue(mDevice.texts().contains("Song B"));
    }
}
