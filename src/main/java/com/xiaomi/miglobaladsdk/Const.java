/*
 * Shared constants: one-element string arrays naming cloud config types, and the supported ad
 * formats.
 */
package com.xiaomi.miglobaladsdk;

public final class Const {
    public static final String[] CONFIG_TYPE_DSP = {"1"};
    public static final String[] CONFIG_TYPE_BLACKLIST = {"2"};
    public static final String[] CONFIG_TYPE_REPORT = {"3"};

    public enum AdType {
        NATIVE,
        BANNER,
        VIDEO,
        INTERSTITIAL,
    }
}
