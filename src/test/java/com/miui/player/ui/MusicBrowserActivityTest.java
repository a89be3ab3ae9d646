package com.miui.player.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.player.R;
import com.miui.player.content.MusicStoreBase.ScannedAudios;
import com.miui.player.content.preference.PreferenceCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The launch (J01): the disclaimer comes first and the local songs home (J05) is built only once
 * it is accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicBrowserActivityTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The disclaimer shows until it is accepted with its box ticked (process-wide preference).
        PreferenceCache.setBoolean(mApp, "agree_music_user_term", true);
        for (int i = 0; i < 2; i++) {
            ContentValues values = new ContentValues();
            values.put("_data", "/storage/emulated/0/Music/song" + i + ".mp3");
            values.put("title", "Title " + i);
            values.put("artist", "Artist");
            values.put("duration", 200000);
            values.put("_size", 5000000);
            mApp.getContentResolver().insert(ScannedAudios.URI, values);
        }
    }

    @Test
    public void acceptingTheDisclaimerOpensTheLocalSongsHome() throws Exception {
        MusicBrowserActivity activity = launch();
        assertFalse(texts(activity.getWindow().getDecorView()).contains("Songs"));

        click(R.id.ok);
        long end = System.currentTimeMillis() + 10000;
        List<String> texts;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
            texts = texts(activity.getWindow().getDecorView());
        } while (!texts.contains("Title 1"));
        assertTrue(texts.contains("Title 0"));
        assertTrue(texts.contains("Songs"));
        assertFalse(activity.isFinishing());
        assertFalse(PreferenceCache.getBoolean(mApp, "agree_music_user_term"));
    }

    @Test
    public void decliningTheDisclaimerFinishes() {
        MusicBrowserActivity activity = launch();
        click(R.id.cancel);
        assertTrue(activity.isFinishing());
        assertTrue(PreferenceCache.getBoolean(mApp, "agree_music_user_term"));
    }

    private MusicBrowserActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(mApp, MusicBrowserActivity.class.getName());
        MusicBrowserActivity activity = Robolectric.buildActivity(MusicBrowserActivity.class, launcher)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void click(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
