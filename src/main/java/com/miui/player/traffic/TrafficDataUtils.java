/*
 * Reads this month's data allowance and usage from the first row of the datausage_status content
 * provider and returns them as an immutable pair, or null when the context is null, the query
 * returns no cursor or no rows, or reading throws.
 */
package com.miui.player.traffic;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class TrafficDataUtils {

    public static class DataUsageDetail {
        public final long mMonthTotal;
        public final long mMonthUsed;

        public DataUsageDetail(long monthTotal, long monthUsed) {
            this.mMonthTotal = monthTotal;
            this.mMonthUsed = monthUsed;
        }
    }

    private static final String URI_NETWORK_TRAFFIC_INFO = "content://com.miui.networkassistant.provider/datausage_status";
    private static final String COLUMN_NAME_TOTAL_LIMIT = "total_limit";
    private static final String COLUMN_NAME_MONTH_USED = "month_used";

    public static DataUsageDetail getUserDataUsageDetail(Context context) {
        Cursor cursor = null;
        try {
            if (context == null)
                return null;
            Uri uri = Uri.parse(URI_NETWORK_TRAFFIC_INFO);
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // A missing column makes getColumnIndex return -1; any exception raised while
                // reading is caught and the method falls through to return null.
                long monthTotal = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_TOTAL_LIMIT));
                long monthUsed = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_MONTH_USED));
                return new DataUsageDetail(monthTotal, monthUsed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on every path, including the early return
            // with data.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

}
