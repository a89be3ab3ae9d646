/*
 * Formats byte counts as readable sizes in 1024-based units and extracts file-name extensions.
 * convertFileSize picks the unit by repeated division, divides exactly with BigDecimal, and then
 * reshapes the decimal text for each unit.
 */
package com.android.providers.downloads.ui.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.math.BigDecimal;

public class DownloadUtils {
    public static final Uri uri = Uri.parse("content://downloads/all_downloads_download_bt_detail");
    public static final String UNIT_BIT = "B";
    public static final String UNIT_KB = "KB";
    public static final String UNIT_MB = "MB";
    public static final String UNIT_GB = "GB";
    public static final String UNIT_TB = "TB";

    /**
     * Each base is 1024 times the previous one, built by shifting left ten bits.
     */
    private static final long BASE_B = 1;
    private static final long BASE_KB = BASE_B << 10;
    private static final long BASE_MB = BASE_KB << 10;
    private static final long BASE_GB = BASE_MB << 10;
    private static final long BASE_TB = BASE_GB << 10;

    /**
     * @param size
     * @param after 保留小数点后 位数 0-full
     * @return 格式化后的大小及单位
     */
    public static String convertFileSize(long size, int after) {
        String fileSize = null;
        double originalSize = size;
        long kb = BASE_KB;
        long mb = BASE_MB;
        long gb = BASE_GB;
        long tb = BASE_TB;
        long length = size;
        int i = 0;
        // counts how many times the size can be divided by 1024 (at most 4)
        do {
            size = size / 1024;
        } while (size > 0 && ++i != 4);
        // Zero, negative and sub-1024 sizes leave i at 0, because the loop condition
        // short-circuits before ++i, so they fall to bytes. For example, 1536 divides to 1 and
        // then to 0, giving i = 1 and KB.
        switch (i) {
        case 1: {
            fileSize = UNIT_KB;
            length = kb;
            break;
        }
        case 2: {
            fileSize = UNIT_MB;
            length = mb;
            break;
        }
        case 3: {
            fileSize = UNIT_GB;
            length = gb;
            break;
        }
        case 4: {
            fileSize = UNIT_TB;
            length = tb;
            break;
        }
        default:
            fileSize = UNIT_BIT;
            length = BASE_B;
            break;
        }

        BigDecimal result = new BigDecimal(originalSize);
        // Rounds half-up to after decimal places; for example, 1536 bytes with after = 1 gives
        // 1536 / 1024 = 1.5.
        BigDecimal divResult = result.divide(new BigDecimal(length), after, BigDecimal.ROUND_HALF_UP);
        // Passing through double means the text always has a decimal point and at least one
        // fractional digit, such as 1.5 or 500.0, whatever after is.
        String Combination = Double.toString(divResult.doubleValue());
        // With after = 0 the fractional part is cut away, so 3 MB becomes 3.0 and then 3MB.
        if (after == 0) {
            int index = Combination.indexOf('.');
            if (-1 != index) {
                return Combination.substring(0, index) + fileSize;
            } else {
                return Combination + fileSize;
            }
        }
        // Byte counts are whole numbers, so the decimal part is dropped: 500 with after = 2 gives
        // 500.0 and then 500B.
        if (fileSize.equals(UNIT_BIT)) {
            Combination = Combination.substring(0, Combination.indexOf('.'));
        }
        // KB keeps exactly one digit after the point by truncation, not rounding. With after = 2,
        // 1587 bytes gives 1.55 and is shown as 1.5KB, while MB, GB and TB keep the full double
        // text.
        if (fileSize.equals(UNIT_KB)) {
            int index = Combination.indexOf('.');
            if (index != -1) {
                index += 2;
                Combination = Combination.substring(0, index);
            } else {
                Combination = Combination + ".0";
            }
        }

        return Combination + fileSize;
    }

    /**
     * Returns the text after the last dot: mp3 for a.b.mp3, an empty string for a name ending in a
     * dot, and null for a null, empty or dotless name.
     */
    public static String getExstionFromFileName(String fileName) {
        if (!TextUtils.isEmpty(fileName)){
            int index = fileName.lastIndexOf('.');
            if (index != -1) {
                return fileName.substring(index + 1, fileName.length());
            }
        }
        return null;
    }

}
