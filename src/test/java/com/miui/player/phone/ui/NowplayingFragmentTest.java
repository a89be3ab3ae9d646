/*
 * Native graphics mode makes bitmaps hold real pixels, so the cover's color can be read back. The
 * test seeds two songs, writes a red 64 by 64 PNG beside Beta's file and taps Beta. It waits until
 * the album view, the title bar and the service agree. It then walks the more menu and the delete
 * confirmation, expecting a queue of one with Alpha shown and the red cover gone.
 */
package com.miui.player.phone.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miui.player.R;
import com.miui.player.service.MediaPlaybackService;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The now-playing screen shows the song's title, artist and album art (a picture beside the
 * file), and its more menu lists the song's actions; delete takes the song out of the queue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NowplayingFragmentTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void screenShowsTheSongAndItsMenu() throws Exception {
        mDevice.addSong("Pop", "Alpha", "Artist A", "Album A", 600);
        File beta = mDevice.addSong("Pop", "Beta", "Artist B", "Album B", 600);
        Bitmap cover = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        // Named Beta.png and placed in the song's own folder, this is the picture the screen is
        // expected to show as Beta's cover.
        try (FileOutputStream out = new FileOutputStream(new File(beta.getParent(), "Beta.png"))) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity activity = mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Beta"));
        mDevice.tap(mDevice.find("Beta"));
        mDevice.waitFor(() -> activity.findViewById(R.id.album_image) != null
                && showsRed(activity.findViewById(R.id.album_image)));
        MediaPlaybackService service = mDevice.service(MediaPlaybackService.class);
        View title = activity.findViewById(R.id.title_bar);
        // its title bar follows the service's change, which a loaded machine may deliver later
        mDevice.waitFor(() -> Device.texts(title).equals(Arrays.asList("Beta", "Artist B")));

        mDevice.tap(title.findViewById(R.id.more));
        // The menu is compared as an exact ordered list, so any added, missing or reordered action
        // fails here.
        assertEquals(Arrays.asList("Share", "Set as ringtone", "Edit song info", "Delete"), dialogTexts());
        // The first Delete opens a confirmation that names the song. The second Delete, found
        // again on that dialog, confirms it.
        mDevice.tap(mDevice.find("Delete"));
        mDevice.waitFor(() -> dialogTexts().contains("Beta"));
        mDevice.tap(mDevice.find("Delete"));
        mDevice.waitFor(() -> service.getQueueSize() == 1 && Device.texts(title).contains("Alpha"));
        // Alpha has no picture beside it, so the album view must stop showing red.
        mDevice.waitFor(() -> !showsRed(activity.findViewById(R.id.album_image)));
    }

    /**
     * Collects every text in the newest dialog's whole window, title and buttons included.
     */
    private static java.util.List<String> dialogTexts() {
        return Device.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Whether the album view shows the red cover. */
    private static boolean showsRed(View view) {
        // A hidden or fully transparent view counts as not red, so a faded-out cover does not
        // pass.
        if (view.getAlpha() == 0 || view.getVisibility() != View.VISIBLE) {
            return false;
        } else if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // Only the center pixel is sampled; for the 64 by 64 cover that is (32, 32).
                // Drawables that are not BitmapDrawable fall through to false.
                return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.RED;
            }
        } else if (view instanceof ViewGroup) {
            // Searches the children depth first, and the first red descendant ends the search.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsRed(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
