package com.xiaomi.music.sql;

import android.database.Cursor;

import com.xiaomi.music.util.LocaleSortUtils;

/**
 * How Cursors sorts rows.
 */
public abstract class SortBy {

    /**
     * The sort key of the cursor's current row.
     */
    abstract String getKey(Cursor cursor);

    /**
     * A text column, in the app's locale order (LocaleSortUtils sort keys).
     */
    public static class StringSortColumn extends SortBy {
        private final int mColumn;

        public StringSortColumn(int column) {
            mColumn = column;
        }

        @Override
        String getKey(Cursor cursor) {
            return LocaleSortUtils.getSortKey(cursor.getString(mColumn));
        }
    }
}
