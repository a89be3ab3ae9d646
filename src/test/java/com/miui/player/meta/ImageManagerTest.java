package com.miui.player.meta;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.miui.player.R;
import com.miui.player.display.view.cell.AlbumListItemCell;
import com.miui.player.phone.view.NowplayingAlbumView;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Album art of local songs: the picture embedded in a file, which the device's media store
 * keeps as its album's art, shows on the now-playing page and on the album's row; an album
 * without one shows the placeholder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class ImageManagerTest {
    private static final int COVER = 0xFF2E7D32;

    @Rule
    public final Device mDevice = new Device();

    @Test
    public void anEmbeddedPictureShowsOnNowPlayingAndItsAlbumRowElseThePlaceholder() throws Exception {
        File covered = mDevice.addSong(new File(Device.musicFolder(), "Pop/Covered.mp3"), "Covered", "Ann",
                "Pictured", 60, png(COVER));
        File plain = mDevice.addSong("Pop", "Plain", "Bob", "Bare", 60);
        Activity activity = mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Plain"));
        mDevice.click(mDevice.find(activity.getString(R.string.dialog_song_view_type)));
        mDevice.click(mDevice.find(activity.getString(R.string.dialog_song_view_type_album)));
        int rowPlaceholder = centre(activity, R.drawable.album_default_cover);
        mDevice.waitFor(() -> near(COVER, centre(albumImage("Pictured"))));
        assertTrue(near(rowPlaceholder, centre(albumImage("Bare"))));

        play(covered);
        mDevice.waitFor(() -> near(COVER, centre(nowPlayingAlbum())));
        play(plain);
        int placeholder = centre(activity, R.drawable.nowplaying_album_default);
        mDevice.waitFor(() -> near(placeholder, centre(nowPlayingAlbum())));
    }

    /** Plays the file as a link from another app does, which opens the now-playing page. */
    private void play(File song) {
        mDevice.open("miui-music://display/home?local_song_path=" + Uri.encode(song.getPath()));
    }

    /** The picture of the album's row; none while the row is not shown yet. */
    private View albumImage(String album) {
        View view = mDevice.find(album);
        while (view != null && !(view instanceof AlbumListItemCell)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view != null ? view.findViewById(R.id.image) : null;
    }

    private View nowPlayingAlbum() {
        return find(mDevice.activity().getWindow().getDecorView());
    }

    private static View find(View view) {
        if (view instanceof NowplayingAlbumView && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The same colour, but for the rounding of scaling and blending. */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 4 && Math.abs(Color.green(expected) - Color.green(actual)) < 4
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 4;
    }

    /** The colour at the middle of the view as drawn; none while the view is not shown yet. */
    private static int centre(View view) {
        if (view == null) {
            return Color.TRANSPARENT;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static int centre(Activity activity, int drawable) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), drawable);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
