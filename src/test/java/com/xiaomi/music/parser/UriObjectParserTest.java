/*
 * Tests mapping a plain object onto uri query parameters and bundles. Public fields are filled
 * from parameters of the same name, with values percent-decoded and int arrays read from
 * JSON-style text. toUri writes the fields back over an existing uri, replacing the parameters
 * that match. ParseField can rename a field and keep it out of the written form.
 */
package com.xiaomi.music.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriObjectParserTest {

    /** Shaped like the queue and animation descriptions the app puts into its uris. */
    public static class Detail {
        public int type = -1;
        public String id;
        public String name;
        public int[] anchor;
        /**
         * Read from the "ref" parameter. serialize = false keeps it out of toUri.
         */
        @ParseField(name = "ref", serialize = false)
        public String source;
    }

    @Test
    public void fillsObjectFromMiuiMusicUriAndWritesItBack() {
        // %26 decodes to '&', and %5B1%2C2%5D decodes to [1,2], which becomes an int array. name
        // is absent, and x matches no field, so both are ignored.
        Uri uri = Uri.parse("miui-music://service?type=104&id=a%26b&anchor=%5B1%2C2%5D&ref=home&x=1");
        Detail d = UriObjectParser.parse(uri, Detail.class);
        assertEquals(104, d.type);
        assertEquals("a&b", d.id);
        assertNull(d.name);
        assertArrayEquals(new int[] {1, 2}, d.anchor);
        assertEquals("home", d.source);

        // The base uri's type=1 is replaced rather than repeated, its unrelated x survives, and
        // ref is not written.
        Uri written = UriObjectParser.toUri(Uri.parse("miui-music://service?type=1&x=1"), d);
        assertEquals("104", written.getQueryParameter("type"));
        assertEquals(1, written.getQueryParameters("type").size());
        assertEquals("1", written.getQueryParameter("x"));
        assertNull(written.getQueryParameter("ref"));
        assertEquals("a&b", UriObjectParser.parse(written, Detail.class).id);
    }

    @Test
    public void uriWithoutMembersOrWithBadValueGivesNull() {
        // A uri with no parameter matching any field, or a type that is not a number, gives null
        // rather than a half-filled object.
        assertNull(UriObjectParser.parse(Uri.parse("miui-music://display/x?anim=slide"), Detail.class));
        assertNull(UriObjectParser.parse(Uri.parse("miui-music://service?type=abc"), Detail.class));
    }

    @Test
    public void bundleRoundTripKeepsArraysAndDefaults() {
        Detail d = new Detail();
        d.id = "7";
        d.anchor = new int[] {3, 4};
        // Fields left unset go through the bundle too: type comes back as its default -1, and
        // anchor as the same int array.
        Bundle b = BundleObjectParser.toBundle(d);
        Detail back = BundleObjectParser.parse(b, Detail.class);
        assertEquals("7", back.id);
        assertEquals(-1, back.type);
        assertArrayEquals(new int[] {3, 4}, back.anchor);
        assertNull(BundleObjectParser.parse(null, Detail.class));
    }
}
