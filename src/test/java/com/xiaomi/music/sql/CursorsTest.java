/*
 * Tests cursor wrappers over an in-memory array cursor of (global_id, title) rows: one orders rows
 * by a list of ids, one reverses them, and one sorts by a string column either way.
 */
package com.xiaomi.music.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CursorsTest {

    /**
     * Titles are out of order and mixed in case, so the sort test shows whether case counts.
     */
    private static Cursor songs() {
        return Cursors.newArrayCursor(new String[][] {{"1", "Beta"}, {"2", "alpha"}, {"3", "Gamma"}},
                new String[] {"global_id", "title"});
    }

    private static List<String> column(Cursor c, int index) {
        List<String> values = new ArrayList<>();
        // Rewinds first, because the same cursor may already have been walked.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            values.add(c.getString(index));
        }
        return values;
    }

    @Test
    public void rowsFollowQueueOrderReversalAndSort() {
        // the now-playing queue: ids in play order, an id twice, one without a row
        Cursor queue = Cursors.newRowMappedCursor(songs(), "global_id", new String[] {"3", "1", "9", "3"});
        // Id 9 has no row and is skipped, while the repeated 3 yields a row each time. Four ids
        // therefore give three rows.
        assertEquals(Arrays.asList("3", "1", "3"), column(queue, 0));
        // With three rows, position 3 is past the end, so the move fails and the cursor is after
        // the last row.
        assertFalse(queue.moveToPosition(3));
        assertEquals(true, queue.isAfterLast());

        assertEquals(Arrays.asList("3", "2", "1"), column(Cursors.getReversalCursor(songs()), 0));
        // "alpha" sorts before "Beta", so the string sort ignores case. false gives the descending
        // order.
        assertEquals(Arrays.asList("alpha", "Beta", "Gamma"),
                column(Cursors.newSorttedCursor(songs(), new SortBy.StringSortColumn(1), true), 1));
        assertEquals(Arrays.asList("Gamma", "Beta", "alpha"),
                column(Cursors.newSorttedCursor(songs(), new SortBy.StringSortColumn(1), false), 1));
    }
}
