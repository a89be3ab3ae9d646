/*
 * Parses strings into int, long or double, giving the caller's default for null or unparsable
 * input instead of throwing, and clamps float and long values into a range.
 */
package com.xiaomi.music.util;

/**
 * Number parsing that gives a default instead of throwing.
 */
public final class Numbers {

    private Numbers() {
    }

    public static int toInt(String s, int defaultValue) {
        if (s != null) {
            try {
                // Surrounding whitespace is trimmed first, so " 42 " gives 42, while "4x" or ""
                // falls to the default.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                // falls through to the default
            }
        }
        return defaultValue;
    }

    public static long toLong(String s, long defaultValue) {
        if (s != null) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                // falls through to the default
            }
        }
        return defaultValue;
    }

    public static double toDouble(String s, double defaultValue) {
        if (s != null) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                // falls through to the default
            }
        }
        return defaultValue;
    }

    /**
     * The lower bound is tested first, so with min 0 and max 3 a value of 5 gives 3 and a value of
     * -1 gives 0.
     */
    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static long clamp(long value, long min, long max) {
        return value < min ? min : (value > max ? max : value);
    }
}
