/*
 * Writes free-download records straight into FreeDownloadProvider, each an id plus the file's MD5.
 * It reads the records back through the resolver and checks FreeDownloadInfoCache against the same
 * rows. The account in the shadow AccountManager decides whose rows the provider returns. After
 * the account is swapped, only the new account's record is listed, and the cache counts only that
 * one.
 */
package com.miui.player.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.miui.player.content.cache.FreeDownloadInfoCache;
import com.miui.player.testing.Device;
import com.xiaomi.music.util.MD5;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The free downloads of the signed-in account, recorded as the download receiver records
 * them: the provider keeps each account's last twenty, and FreeDownloadInfoCache counts what is
 * left of the account's limit.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeDownloadProviderTest {
    @Rule
    public final Device mDevice = new Device();
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Each record pairs the song id with the MD5 of the file's bytes, which the cache later
     * matches together.
     */
    private void record(String id, File file) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("file_md5", MD5.MD5Sum(file));
        mApp.getContentResolver().insert(FreeDownloadProvider.CONTENT_URI, values);
    }

    private Cursor list() {
        return mApp.getContentResolver().query(FreeDownloadProvider.CONTENT_URI, null, null, null, null);
    }

    @Test
    public void eachAccountKeepsItsLastTwentyWithinTheLimit() throws Exception {
        // Three bytes are enough, since only the file's MD5 is used.
        File song = new File(mApp.getFilesDir(), "song.mp3");
        Files.write(song.toPath(), new byte[] {1, 2, 3});
        Account alice = new Account("alice", "com.xiaomi");
        shadowOf(AccountManager.get(mApp)).addAccount(alice);
        // 21 inserts against a cap of twenty, so the oldest, "3$1", must be dropped.
        for (int i = 1; i <= 21; i++) {
            record("3$" + i, song);
        }
        try (Cursor c = list()) {
            assertEquals(20, c.getCount());
            assertTrue(c.moveToFirst());
            // The first row is "3$2", the oldest of the twenty kept.
            assertEquals("3$2", c.getString(c.getColumnIndex("id")));
        }
        FreeDownloadInfoCache cache = FreeDownloadInfoCache.instance();
        // Twenty recorded downloads use the whole limit, so 20 − 20 = 0 remain.
        assertEquals(0, cache.getRemainCount());
        assertTrue(cache.isInFreeDownloads("3$21", song));
        // "3$1" was trimmed, so it no longer counts even with the same file.
        assertFalse(cache.isInFreeDownloads("3$1", song));

        // The first account is removed and a second is added, so only the record made next belongs
        // to the signed-in account.
        AccountManager.get(mApp).removeAccountExplicitly(alice);
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("bob", "com.xiaomi"));
        record("3$5", song);
        try (Cursor c = list()) {
            assertEquals(1, c.getCount());
        }
        // One download out of twenty leaves 20 − 1 = 19.
        assertEquals(19, cache.getRemainCount());
    }
}
