package colorart;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album background colour of AlbumObservable (called with 0.3). */
@RunWith(RobolectricTestRunner.class)
public class ColorArtTest {

    /**
     * A blue 10x10 bitmap with a white border (40 border samples, corners twice), whose left and
     * right edges are red from row 1 to row {@code redRows}: 2 * redRows red against the rest white.
     */
    private static Bitmap art(int border, int redRows) {
        Bitmap bm = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                boolean edge = x == 0 || y == 0 || x == 9 || y == 9;
                boolean red = (x == 0 || x == 9) && y >= 1 && y <= redRows;
                bm.setPixel(x, y, !edge ? Color.BLUE : red ? Color.RED : border);
            }
        }
        return bm;
    }

    @Test
    public void colouredEdgeBeatsWhiteOrBlackOnlyWhenCommonEnough() {
        assertEquals(Color.RED, ColorArt.calBackgroundColor(art(Color.WHITE, 5), 0.3f)); // 10 : 30
        assertEquals(Color.WHITE, ColorArt.calBackgroundColor(art(Color.WHITE, 4), 0.3f)); // 8 : 32
        assertEquals(Color.BLACK, ColorArt.calBackgroundColor(art(Color.BLACK, 4), 0.3f));
        // a coloured winner stays, however common the others
        assertEquals(Color.GREEN, ColorArt.calBackgroundColor(art(Color.GREEN, 5), 0.3f));
    }
}
