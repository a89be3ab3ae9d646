/*
 * Checks how StorageConfig builds song file names and decides whether a path is a downloaded song,
 * with external storage under Robolectric. The first test ties the name builder, the extension
 * chooser and FileNameUtils together: the name built from title, artist and album must equal the
 * base name of a stored file, so a file on disk can be matched back to its song. The second pins
 * the download folder and checks which paths count as inside it.
 */
package com.miui.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.xiaomi.music.util.FileNameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageConfigTest {

    @Test
    public void songFileNameIsTheDownloadKeyOfTheStoredFile() {
        // unknown artist and album leave no trace; characters no file name may hold become '_'
        assertEquals("AC/DC live", "AC_DC live", StorageConfig.getSongFileName("AC/DC live", null, ""));
        // Source 5 with no stored path gives the mp3 extension, and title, artist and album are
        // joined with '_'.
        String name = StorageConfig.getSongFileNameWithExt("Hello", "Adele", "25",
                StorageConfig.getSongFileNameExtBySource(5, null));
        assertEquals("Hello_Adele_25.mp3", name);

        // a stored song keeps its own extension, and its name gives back the key
        File stored = new File(StorageConfig.getMp3DirForMain(false), "Hello_Adele_25.flac");
        assertEquals("flac", StorageConfig.getSongFileNameExtBySource(5, stored.getPath()));
        assertEquals(StorageConfig.getSongFileName("Hello", "Adele", "25"), FileNameUtils.getName(stored.getPath()));
    }

    @Test
    public void miuiDownloadMusicIsAFileDirectlyInTheSongFolder() {
        File mp3Dir = StorageConfig.getMp3DirForMain(false);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "MIUI/music/mp3"), mp3Dir);

        assertTrue(StorageConfig.isMiuiDownloadMusic(new File(mp3Dir, "a.mp3").getPath()));
        // A file one folder deeper does not count, so a path merely starting with the folder is
        // not enough.
        assertFalse(StorageConfig.isMiuiDownloadMusic(new File(mp3Dir, "sub/a.mp3").getPath()));
        assertFalse(StorageConfig.isMiuiDownloadMusic(new File(Environment.getExternalStorageDirectory(), "Music/a.mp3").getPath()));
        assertFalse(StorageConfig.isMiuiDownloadMusic(null));
    }
}
