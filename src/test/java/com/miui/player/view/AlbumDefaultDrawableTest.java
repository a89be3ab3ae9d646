package com.miui.player.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.miui.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The default playlist cover: background, then a ring between the two circles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumDefaultDrawableTest {

    @Test
    public void songGroupCoverDrawsTheRingOverTheBackground() {
        Context context = RuntimeEnvironment.getApplication();
        SongGroupAlbumDefaultDrawable drawable = new SongGroupAlbumDefaultDrawable(context);
        drawable.setBounds(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));

        int circle = context.getResources().getColor(R.color.song_group_album_default_circle);
        // outer radius 70, inner 24: x = 150 lies in the ring; the centre and the corner show the
        // background
        assertEquals(circle, bitmap.getPixel(150, 100));
        assertNotEquals(circle, bitmap.getPixel(100, 100));
        assertNotEquals(circle, bitmap.getPixel(2, 2));
    }
}
