package com.miui.player.content.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.MusicPrivateProvider;
import com.miui.player.content.MusicStoreBase.ScannedAudios;
import com.miui.player.content.preference.PreferenceCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackFilterTest {
    private static final String MUSIC = "/storage/emulated/0/Music/";
    private static final String HIDDEN = "/storage/emulated/0/Hidden/";

    @Test
    public void scannedTracksAreFilteredBySizeDurationAndFolder() {
        ApplicationHelper.instance().setContext(RuntimeEnvironment.getApplication());
        Context context = ApplicationHelper.instance().getContext();
        Robolectric.setupContentProvider(MusicPrivateProvider.class, "com.miui.player.private");
        ContentResolver resolver = context.getContentResolver();
        assertNotNull(insert(resolver, MUSIC + "song.mp3", 200000, 5000000));
        insert(resolver, MUSIC + "short.mp3", 5000, 5000000);
        insert(resolver, MUSIC + "small.mp3", 200000, 1000);
        insert(resolver, HIDDEN + "song.mp3", 200000, 5000000);

        FolderFilter.get().setUnselectedFolders(context, Collections.singleton(HIDDEN));
        PreferenceCache.setBoolean(context, "filter_by_duration", true);
        PreferenceCache.setInt(context, "filter_by_duration_progress", 30);
        PreferenceCache.setBoolean(context, "filter_by_size", true);
        PreferenceCache.setInt(context, "filter_by_size_progress", 100000);

        // The scanned query of SongQuery: the blacklist clause joined to its selection.
        assertEquals(Collections.singletonList(MUSIC + "song.mp3"), query(resolver,
                TrackFilter.wrapWithBlacklist(context, "title=?"), "song"));
        assertEquals(Collections.singletonList(MUSIC + "song.mp3"), query(resolver,
                TrackFilter.wrapWithBlacklist(context), null));
        // FolderLoader's per-track counting agrees with the clause.
        assertFalse(TrackFilter.notFilteredByDuration(context, 5000));
        assertFalse(TrackFilter.notFilteredBySize(context, 1000));
        assertTrue(TrackFilter.notFilteredByDuration(context, 30000));

        // With both filters off only the folders count.
        PreferenceCache.setBoolean(context, "filter_by_duration", false);
        PreferenceCache.setBoolean(context, "filter_by_size", false);
        assertEquals(3, query(resolver, TrackFilter.wrapWithBlacklist(context), null).size());
        assertTrue(TrackFilter.notFilteredBySize(context, 1000));
    }

    private static Uri insert(ContentResolver resolver, String path, int duration, int size) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("title", path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')));
        values.put("duration", duration);
        values.put("_size", size);
        return resolver.insert(ScannedAudios.URI, values);
    }

    private static List<String> query(ContentResolver resolver, String where, String title) {
        List<String> paths = new ArrayList<String>();
        Cursor c = resolver.query(ScannedAudios.URI, new String[] {"_data"}, where,
                title != null ? new String[] {title} : null, "_data");
        try {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return paths;
    }
}
