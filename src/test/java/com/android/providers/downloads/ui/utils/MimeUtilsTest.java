/*
 * Checks that MimeUtils maps a file extension to a MIME type regardless of letter case, and
 * answers null for an empty or unknown extension.
 */
package com.android.providers.downloads.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeUtilsTest {

    @Test
    public void typeByExtensionIgnoresCaseAndGivesNullWhenUnknown() {
        assertEquals("audio/mpeg", MimeUtils.guessMimeTypeFromExtension("MP3"));
        assertEquals("audio/flac", MimeUtils.guessMimeTypeFromExtension("flac"));
        assertNull(MimeUtils.guessMimeTypeFromExtension(""));
        assertNull(MimeUtils.guessMimeTypeFromExtension("nosuchextension"));
    }
}
