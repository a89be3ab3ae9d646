/*
 * Builds cursors from string arrays, and read-only views that present another cursor's rows in a
 * new order. Each view is a RowMappedCursor holding an index array, where view row i is the
 * wrapped cursor's row rowMap[i]. Moves on the view are translated into moveToPosition on the
 * wrapped cursor, and other reads pass through to it. The two factories that scan the cursor leave
 * its position after the last row.
 */
package com.xiaomi.music.sql;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cursors made from arrays, and views of a cursor with its rows picked or reordered.
 */
public final class Cursors {

    private Cursors() {
    }

    public static Cursor newArrayCursor(String[][] rows, String[] columns) {
        // Rows are added as given, so each must have one value per column, which MatrixCursor
        // checks.
        MatrixCursor cursor = new MatrixCursor(columns, rows.length);
        for (String[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * A view whose row i is the cursor's row rowMap[i]. Closing the view closes the cursor.
     */
    public static Cursor newRowMappedCursor(Cursor cursor, int[] rowMap) {
        return cursor == null ? null : new RowMappedCursor(cursor, rowMap);
    }

    /**
     * A view with the rows in the order of their values of column in order; a value that no row
     * has is left out, a value given twice shows its row twice.
     */
    public static Cursor newRowMappedCursor(Cursor cursor, String column, String[] order) {
        if (cursor == null) {
            return null;
        }
        int index = cursor.getColumnIndexOrThrow(column);
        Map<String, Integer> positions = new HashMap<String, Integer>();
        // Rewinds before the scan so every row is visited, whatever the caller's position was.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String value = cursor.getString(index);
            // When several rows share a value, the first one is kept; values [a, b, a] map a to 0
            // and b to 1.
            if (!positions.containsKey(value)) {
                positions.put(value, cursor.getPosition());
            }
        }
        int[] rowMap = new int[order.length];
        int count = 0;
        for (String value : order) {
            Integer position = positions.get(value);
            if (position != null) {
                // Continuing that example, order [a, c, b, a] gives rowMap [0, 1, 0] and count 3,
                // since c is skipped; the copy trims the unused tail.
                rowMap[count++] = position;
            }
        }
        return new RowMappedCursor(cursor, Arrays.copyOf(rowMap, count));
    }

    /**
     * A view with the rows sorted by the key, ascending or descending; rows with equal keys keep
     * their order.
     */
    public static Cursor newSorttedCursor(Cursor cursor, SortBy sortBy, final boolean ascending) {
        final List<String> keys = new ArrayList<String>(cursor.getCount());
        List<Integer> positions = new ArrayList<Integer>(cursor.getCount());
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            keys.add(sortBy.getKey(cursor));
            positions.add(cursor.getPosition());
        }
        // Sorts row positions by their keys. Positions equal list indices here, so keys.get(a)
        // finds row a's key.
        Collections.sort(positions, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                int r = keys.get(a).compareTo(keys.get(b));
                return ascending ? r : -r;
            }
        });
        int[] rowMap = new int[positions.size()];
        for (int i = 0; i < rowMap.length; i++) {
            rowMap[i] = positions.get(i);
        }
        return new RowMappedCursor(cursor, rowMap);
    }

    /**
     * A view with the rows in reverse order.
     */
    public static Cursor getReversalCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int count = cursor.getCount();
        int[] rowMap = new int[count];
        for (int i = 0; i < count; i++) {
            // For count 3 this gives [2, 1, 0].
            rowMap[i] = count - 1 - i;
        }
        return new RowMappedCursor(cursor, rowMap);
    }

    private static final class RowMappedCursor extends CursorWrapper {
        private final Cursor mCursor;
        private final int[] mRowMap;
        /**
         * Starts before the first row, matching a fresh cursor; it ranges from -1 to
         * mRowMap.length.
         */
        private int mPosition = -1;

        RowMappedCursor(Cursor cursor, int[] rowMap) {
            super(cursor);
            mCursor = cursor;
            mRowMap = rowMap;
        }

        @Override
        public int getCount() {
            return mRowMap.length;
        }

        @Override
        public int getPosition() {
            return mPosition;
        }

        @Override
        public boolean moveToPosition(int position) {
            // Out-of-range positions are clamped to before-first or after-last on both this view
            // and the wrapped cursor, and return false as a Cursor should.
            if (position < 0) {
                mPosition = -1;
                mCursor.moveToPosition(-1);
                return false;
            }
            if (position >= mRowMap.length) {
                mPosition = mRowMap.length;
                // Uses the wrapped cursor's own count, since it may hold more rows than the view.
                mCursor.moveToPosition(mCursor.getCount());
                return false;
            }
            mPosition = position;
            return mCursor.moveToPosition(mRowMap[position]);
        }

        @Override
        public boolean move(int offset) {
            // Relative moves go through moveToPosition, so they get the same clamping.
            return moveToPosition(mPosition + offset);
        }

        @Override
        public boolean moveToFirst() {
            return moveToPosition(0);
        }

        @Override
        public boolean moveToLast() {
            return moveToPosition(mRowMap.length - 1);
        }

        @Override
        public boolean moveToNext() {
            return moveToPosition(mPosition + 1);
        }

        @Override
        public boolean moveToPrevious() {
            return moveToPosition(mPosition - 1);
        }

        @Override
        public boolean isFirst() {
            return mRowMap.length > 0 && mPosition == 0;
        }

        @Override
        public boolean isLast() {
            return mRowMap.length > 0 && mPosition == mRowMap.length - 1;
        }

        @Override
        public boolean isBeforeFirst() {
            // An empty view is both before first and after last, as with an empty Cursor.
            return mRowMap.length == 0 || mPosition == -1;
        }

        @Override
        public boolean isAfterLast() {
            return mRowMap.length == 0 || mPosition == mRowMap.length;
        }
    }
}
