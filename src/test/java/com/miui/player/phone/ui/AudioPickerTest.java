/*
 * Drives the picker activity through three entry intents: the ringtone picker, GET_CONTENT for
 * audio, and ACTION_PICK on the internal media store uri. Each test seeds songs, starts the
 * activity, calls accept, taps a title and then OK. The result is checked by querying the returned
 * uri for its title column. The audio focus check reads the last focus request recorded by
 * Robolectric's AudioManager shadow.
 */
package com.miui.player.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.miui.player.R;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/**
 * Another app's ringtone picker (or GET_CONTENT of audio) lists the device's audio by title;
 * a tap previews the song on the ringtone's stream and OK returns its uri.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPickerTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void theTappedSongIsPreviewedAndReturned() throws Exception {
        mDevice.addSong("Ringtones", "Bells", "Artist", "Album", 40);
        mDevice.addSong("Ringtones", "Alarm", "Artist", "Album", 40);
        Activity picker = mDevice.start(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        mDevice.accept();
        List<String> texts = mDevice.texts();
        // Alarm's index must be at least zero and below Bells' index. That puts both titles on
        // screen, sorted by title.
        assertTrue(texts.toString(), texts.indexOf("Alarm") >= 0 && texts.indexOf("Alarm") < texts.indexOf("Bells"));

        mDevice.click(mDevice.find("Bells"));
        AudioManager audio = (AudioManager) picker.getSystemService(Context.AUDIO_SERVICE);
        // Tapping a row to preview it must request transient focus, not permanent focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        mDevice.click(mDevice.find(picker.getString(R.string.ok)));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The ringtone picker returns its choice in the EXTRA_RINGTONE_PICKED_URI extra, not as
        // the result's data.
        Uri picked = shadowOf(picker).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        try (Cursor c = picker.getContentResolver().query(picked, new String[] {"title"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Bells", c.getString(0));
        }

        // A second start on the same device checks that GET_CONTENT for any audio type also
        // resolves to AudioPicker and lists the seeded song.
        mDevice.start(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE));
        assertTrue(mDevice.texts().toString(), mDevice.activity() instanceof AudioPicker && mDevice.texts().contains("Bells"));
    }

    /** A pick from the system's sounds (its data URI) lists them and returns the one tapped. */
    @Test
    public void aPickWithADataUriReturnsTheTappedSongOfThatUri() throws Exception {
        mDevice.addSong("Ringtones", "Bells", "Artist", "Album", 40);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Chime and Bells are inserted into the internal store, so a row titled Bells exists under
        // the data uri that the pick names. Only the title of the returned row is checked.
        for (String title : new String[] {"Chime", "Bells"}) {
            ContentValues values = new ContentValues();
            values.put("title", title);
            resolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
        }
        // Every media source reports a length of 40000 ms and no preparation delay, so previews of
        // these file-less rows can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40000, 0));
        Activity picker = mDevice.start(new Intent(Intent.ACTION_PICK)
                .setDataAndType(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "vnd.android.cursor.dir/audio"));
        mDevice.accept();
        mDevice.click(mDevice.find("Bells"));
        mDevice.click(mDevice.find(picker.getString(R.string.ok)));
        // ACTION_PICK answers with the chosen uri as the result intent's data, not in an extra.
        try (Cursor c = resolver.query(shadowOf(picker).getResultIntent().getData(), new String[] {"title"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Bells", c.getString(0));
        }
    }
}
