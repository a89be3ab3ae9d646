/*
 * Tests decoding with a suggested size. An unforced suggestion picks a sample size that keeps both
 * sides at or above the suggestion. A forced one scales and center-crops to exactly that size. The
 * source PNG is itself encoded through the class under test.
 */
package com.xiaomi.music.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Decodes a real PNG, 400x300: a green stripe 40 wide at the left, then red to the middle and
 * blue to the right.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaBitmapFactoryTest {

    /**
     * Green is drawn last, over the left 40 columns of the red half, so the left edge is green,
     * then red up to x 200, then blue.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 200, 300, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(200, 0, 400, 300, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(0, 0, 40, 300, paint);
        return MediaBitmapFactory.toByteArray(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    private static Bitmap decode(byte[] data, int width, int height, boolean force) {
        // The options come from a pool and go back after the decode, so all three fields are set
        // on every use.
        MediaBitmapFactory.BitmapExtraOptions options = MediaBitmapFactory.BitmapExtraOptions.Pool.acquire();
        options.mSuggestWidth = width;
        options.mSuggestHeight = height;
        options.mForceSuggest = force;
        Bitmap bitmap = MediaBitmapFactory.decodeByteArrayBySuggest(data, options);
        MediaBitmapFactory.BitmapExtraOptions.Pool.release(options);
        return bitmap;
    }

    @Test
    public void samplesToTheSmallestSizeCoveringTheSuggestion() {
        byte[] data = png();
        // decodeSize fills the bounds into the options passed in and returns them.
        BitmapFactory.Options bounds = MediaBitmapFactory.decodeSize(data, new BitmapFactory.Options());
        assertEquals(400, bounds.outWidth);
        assertEquals(300, bounds.outHeight);

        // 300 / 4 would fall below 100, so the sample size stays 2.
        Bitmap sampled = decode(data, 100, 100, false);
        // Sample size 2 turns 400x300 into 200x150, and both sides stay at or above 100.
        assertEquals(200, sampled.getWidth());
        assertEquals(150, sampled.getHeight());

        Bitmap full = MediaBitmapFactory.decodeByteArray(data);
        assertEquals(400, full.getWidth());
        // Bytes that are not an image decode to null, not an exception.
        assertNull(MediaBitmapFactory.decodeByteArray(new byte[] {1, 2, 3}));
    }

    @Test
    public void forcedSizeIsExactAndCenterCropped() {
        // The middle 300x300 runs from source x 50 to 350 and is scaled by 1/3. Output x 1 comes
        // from about source x 53 (red), and x 94 from about 332 (blue). The green stripe, which
        // ends at x 40, is cut off.
        Bitmap forced = decode(png(), 100, 100, true);
        assertEquals(100, forced.getWidth());
        assertEquals(100, forced.getHeight());
        // The middle 300x300 of the source is kept, without the green stripe.
        assertEquals(Color.RED, forced.getPixel(1, 50));
        assertEquals(Color.BLUE, forced.getPixel(94, 50));
    }
}
