/*
 * Checks PreferenceCache's typed getters and setters against defaults and against a
 * PreferenceStorage opened separately, which stands for another process's view of the same store.
 * Values written through the cache are read back from storage as typed PreferenceObj values. Edits
 * committed to storage as EditUnit lists show up in the cache.
 */
package com.miui.player.content.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.miui.player.testing.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreferenceCacheTest {

    @Test
    public void writesGoThroughTheStorageAndOtherWritersAreSeen() {
        // The Device is built only for the setup its constructor does and is not kept.
        new Device();
        Context context = RuntimeEnvironment.getApplication();

        // Unwritten keys answer their PreferenceDef default, or false/null without one.
        assertEquals(30, PreferenceCache.getInt(context, "sleep_time"));
        assertTrue(PreferenceCache.getBoolean(context, "filter_by_size"));
        assertFalse(PreferenceCache.getBoolean(context, "set_play_shuffle"));
        assertNull(PreferenceCache.getString(context, "vip_bought_account"));

        PreferenceCache.setInt(context, "sleep_time", 45);
        // Several keys go into one edit, and the reads right after see them.
        PreferenceCache.get(context).edit()
                .putString("store_info", "1000,s1,c1")
                .putBoolean("set_play_shuffle", true)
                .apply();
        // A boolean stored with put reads back through getBoolean.
        PreferenceCache.put(context, "has_transform_associate_id_error", true);
        assertEquals(45, PreferenceCache.getInt(context, "sleep_time"));
        assertEquals("1000,s1,c1", PreferenceCache.get(context).getString("store_info", null));
        assertTrue(PreferenceCache.getBoolean(context, "has_transform_associate_id_error"));

        // Another process opens the same storage: it reads these values, typed, and what it
        // writes reaches this process's cache.
        PreferenceStorage other = new PreferenceStorage(context);
        Map<String, PreferenceObj> stored = other.query().data;
        // Storage keeps the type: 45 equals PreferenceObj.from(45), and the shuffle flag equals a
        // boolean object.
        assertEquals(PreferenceObj.from(45), stored.get("sleep_time"));
        assertEquals(PreferenceObj.from(true), stored.get("set_play_shuffle"));
        // A single commitDiff carries both a put and a remove, and both reach the cache.
        other.commitDiff(Arrays.asList(
                new EditUnit(EditUnit.ACTION_PUT, "sleep_time", PreferenceObj.from(60)),
                new EditUnit(EditUnit.ACTION_REMOVE, "set_play_shuffle", null)));
        assertEquals(60, PreferenceCache.getInt(context, "sleep_time"));
        assertFalse(PreferenceCache.get(context).contains("set_play_shuffle"));

        // A removed key falls back to its default again.
        PreferenceCache.get(context).edit().remove("sleep_time").commit();
        // With the key gone, sleep_time reads 30 again.
        assertEquals(30, PreferenceCache.getInt(context, "sleep_time"));
        assertFalse(other.query().data.containsKey("sleep_time"));
    }
}
