package com.miui.player.phone.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.miui.player.R;
import com.miui.player.content.MusicStore;
import com.miui.player.testing.Device;
import com.miui.player.testing.Library;
import com.xiaomi.music.sql.SqlUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Rename a playlist and change its cover: the title of the playlist's page opens the edit
 * screen; the cover asks a picker for an image, then the gallery's cropper; save writes both.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyPlaylistFragmentTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void renamesAndTakesTheCoverFromThePickerAndTheCropper() throws Exception {
        mDevice.addSong("Pop", "Title 0", "Artist", "Album", 60);
        Activity activity = mDevice.launch();
        // Library.playlist returns the new playlist's row id, which the final query uses to select
        // that one row.
        long id = Library.playlist("Road", "Title 0");
        // the gallery app, with its cropper
        IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
        crop.addCategory(Intent.CATEGORY_DEFAULT);
        crop.addDataType("image/*");
        ComponentName cropper = new ComponentName("com.miui.gallery", "com.miui.gallery.Crop");
        // Registering the component together with a CROP filter for images makes the gallery's
        // cropper resolvable on the test device.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cropper);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cropper, crop);
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 4 by 4 ARGB bitmap saved as PNG gives a real image file, whose bytes are compared
            // with the saved cover at the end.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        mDevice.click(activity.findViewById(R.id.playlist));
        // Road is clicked twice: first in the playlists list to open its page, then as that page's
        // title to open the edit screen.
        mDevice.click(mDevice.find("Road"));
        mDevice.click(mDevice.find("Road"));
        ((EditText) activity.findViewById(R.id.edt_title)).setText("Drive");
        mDevice.click(activity.findViewById(R.id.playlist_cover));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The picker's answer carries the picture's file uri as data. The crop request that
        // follows must pass on that same uri.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult cropping = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", cropping.intent.getAction());
        assertEquals("com.miui.gallery", cropping.intent.getPackage());
        assertEquals(Uri.fromFile(picture), cropping.intent.getData());
        // The crop request limits its input to jpg and png through the ext_filter string array.
        assertArrayEquals(new String[] {"jpg", "png"}, cropping.intent.getStringArrayExtra("ext_filter"));
        // the cropper writes its output where it was told and answers without data
        Uri output = cropping.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a file uri, so its path is where the copy lands. The cropped file is then
        // byte for byte equal to the picture.
        Files.copy(picture.toPath(), new File(output.getPath()).toPath());
        shadowOf(activity).receiveResult(cropping.intent, Activity.RESULT_OK, new Intent());
        // settle lets the crop result be handled before save is tapped.
        mDevice.settle();

        mDevice.click(activity.findViewById(R.id.right));
        mDevice.waitFor(() -> mDevice.texts().contains("Drive"));
        try (Cursor c = SqlUtils.query(activity, MusicStore.Playlists.URI_PRIVATE, new String[] {"name", "icon_url"},
                "_id=?", new String[] {String.valueOf(id)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Drive", c.getString(0));
            // icon_url stores a uri string, and its path names the cover file that must match the
            // picture.
            File cover = new File(Uri.parse(c.getString(1)).getPath());
            assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(cover.toPath()));
        }
    }
}
