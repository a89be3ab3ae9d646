package com.xiaomi.music.util;

import java.util.Locale;

public final class Strings {

    private Strings() {
    }

    /**
     * Formats for logs, keys and SQL: always the US locale, so digits and decimal points do not
     * change with the user's language.
     */
    public static String formatStd(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * Formats text shown to the user, in the user's locale.
     */
    public static String formatI18N(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * ASCII letters only.
     */
    public static boolean isLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    /**
     * A byte count as text, e.g. 512 gives "512B", 1536 gives "1.5KB", 3145728 gives "3.0MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return formatI18N("%dB", bytes);
        }
        if (bytes < 1024 * 1024) {
            return formatI18N("%.1fKB", bytes / 1024f);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return formatI18N("%.1fMB", bytes / 1024f / 1024);
        }
        return formatI18N("%.1fGB", bytes / 1024f / 1024 / 1024);
    }
}
