package com.android.providers.downloads.ui.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class MimeUtils {

    private MimeUtils() {
    }

    /**
     * The MIME type of a file extension given without the dot, in any letter case ("MP3" gives
     * "audio/mpeg"); null for an empty or unknown extension.
     */
    public static String guessMimeTypeFromExtension(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }
}
