// Stand-in for the colorart library's ColorArt (not served by any registry): picks a background
// colour for a piece of album art from the colours along the bitmap's border.
package colorart;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorArt {

    /**
     * Counts the border pixels by colour (4 bits a channel) and returns the average of the most
     * common group, opaque. A black or white winner gives way to the first coloured group that is
     * at least {@code minShare} as common as it; later groups are no more common, so the search
     * stops at the first one below that share.
     */
    public static int calBackgroundColor(Bitmap bitmap, float minShare) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        int[] row = new int[w];
        int[] column = new int[h];
        Map<Integer, Group> groups = new HashMap<>();
        for (int y : new int[] {0, h - 1}) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            count(groups, row);
        }
        for (int x : new int[] {0, w - 1}) {
            bitmap.getPixels(column, 0, 1, x, 0, 1, h);
            count(groups, column);
        }

        List<Group> sorted = new ArrayList<>(groups.values());
        Collections.sort(sorted, (a, b) -> b.count - a.count);
        Group chosen = sorted.get(0);
        if (chosen.isBlackOrWhite()) {
            for (int i = 1; i < sorted.size() && sorted.get(i).count >= minShare * chosen.count; i++) {
                if (!sorted.get(i).isBlackOrWhite()) {
                    chosen = sorted.get(i);
                    break;
                }
            }
        }
        return chosen.average();
    }

    private static void count(Map<Integer, Group> groups, int[] pixels) {
        for (int p : pixels) {
            int key = p & 0xF0F0F0;
            Group g = groups.get(key);
            if (g == null) {
                g = new Group();
                groups.put(key, g);
            }
            g.count++;
            g.red += Color.red(p);
            g.green += Color.green(p);
            g.blue += Color.blue(p);
        }
    }

    private static final class Group {
        int count;
        long red, green, blue;

        /** All three channels above 91% or all below 9%. */
        boolean isBlackOrWhite() {
            long r = red / count, g = green / count, b = blue / count;
            return (r > 232 && g > 232 && b > 232) || (r < 23 && g < 23 && b < 23);
        }

        int average() {
            return Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count));
        }
    }
}
