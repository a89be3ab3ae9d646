/*
 * Turns raw numbers into range labels for statistics, so that nearby values are counted together.
 * Most methods find a bucket index by integer division and then print the bucket's start and end.
 * The first bucket starts at 0, and each later one starts at the previous end plus one.
 */
package com.miui.player.stat;

import com.xiaomi.music.util.Strings;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class StatDistributionHelper {

    /**
     * e.g. 0-6, 6-12, 12-18, 18-24
     */
    public static String computeHour(long timeInMillis, int interval) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timeInMillis);

        // The hour is read in the default time zone. Example: 14:xx with interval 6 gives begin 2
        // and "12-18". With interval 5, 22:xx gives "20-24" because the end is capped at 24. An
        // interval of 0 throws ArithmeticException.
        int begin = cal.get(Calendar.HOUR_OF_DAY) / interval;
        int end = Math.min(24, (begin + 1) * interval);
        return begin * interval + "-" + end;
    }

    /**
     * e.g. 0MB-50MB, 51MB-100MB, 101MB-150MB
     */
    public static String computeTraffic(long traffic, int interval) {

        if (traffic < 0) {
            return "负无穷-0MB";
        }

        // Example: 120 MB with interval 50 gives begin 2 and "101MB-150MB"; anything under 50 MB
        // gives "0MB-50MB".
        int begin = (int) (traffic / 1024 / 1024 / interval);
        int end = interval * (begin + 1);

        return Strings.formatStd( "%dMB-%dMB", begin == 0 ? 0: begin * interval + 1, end);
    }

    public static String computeFixedTraffic(long traffic, int interval) {

        if (traffic < 0) {
            return "负无穷-0MB";
        }
        if (traffic > 9999L * 1024 * 1024){
            return "9999MB-正无穷";
        }

        int begin = (int) (traffic / 1024 / 1024 / interval);
        int end = interval * (begin + 1);

        return Strings.formatStd( "%04dMB-%04dMB", begin == 0 ? 0: begin * interval + 1, end);
    }

    public static String computeSongCount(int size) {
        int start, end;

        // Ranges are inclusive: 10 gives "0-10", 11 gives "11-50" and 500 gives "201-500". Zero or
        // negative sizes fall in "0-10".
        if (size > 500) {
            return "501+";
        }

        if (size > 200) {
            start = 201;
            end = 500;
        } else if (size > 100) {
            start = 101;
            end = 200;
        } else if (size > 50) {
            start = 51;
            end = 100;
        } else if (size > 10) {
            start = 11;
            end = 50;
        } else {
            start = 0;
            end = 10;
        }

        return start + "-" + end;
    }

    public static String computeBackupRate(int rate) {

        // Example: 35 gives begin 3 and "31%-40%", and 100 gives "91%-100%". For 0 the sum is
        // -1/10, which Java truncates to 0, so the label is "0%-10%".
        int begin = (Math.min(100, rate) - 1) / 10;
        int end = (begin + 1) * 10;

        return Strings.formatStd("%d%%-%d%%", begin == 0 ? 0 : begin * 10 + 1, end);
    }

    public static String computeSongDuration(long duration) {

        int interval = 30;

        // Milliseconds go into 30-second buckets: 95000 ms gives begin 3 and "91秒-120秒".
        long begin = duration / 1000 / interval;
        long end = (begin + 1) * interval;

        return Strings.formatStd("%d秒-%d秒",  begin == 0 ? 0 : begin * interval + 1, end);
    }

    public static String computeSongSize(long size) {

        float interval = 0.5f;

        // Blocks are 512 KB, half a megabyte. Example: 1363148 bytes is block 2, so begin 1.000001
        // and end 1.5 print as "1MB-1.5MB" with the even-block pattern; block 3 prints
        // "1.5MB-2MB".
        long block = size / 1024 / 512;

        float begin = block == 0 ? 0 : (block*interval+0.000001f);
        float end = (block + 1) * interval;

        String pattern = block % 2 == 0 ? "%.0fMB-%.1fMB" : "%.1fMB-%.0fMB";

        return Strings.formatStd(pattern, begin, end);
    }

    public static String computeRemainingMemorySize(long size) {
        // Unlike the other methods, starts are not shifted by one: 130 MB gives block 2 and
        // "100MB-150MB".
        long block = size / 1024 / 1024 / 50;
        int begin = (int) (block * 50);
        int end = (int) ((block+1) * 50);

        return String.format("%dMB-%dMB", begin, end);
    }
}
