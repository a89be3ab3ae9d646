// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils, not fetched): decodes a text field
// that a config response carries in Base64 (UTF-8 text), with Android's Base64.
package com.xiaomi.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class StringCodec {

    /** Null when the text is not Base64. */
    public static String decode(String encoded) {
        try {
            return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
