/*
 * Checks BlacklistParser: parseConfig reads a JSON config into a map of strings, Base64-decoding
 * the keywords field, and parseList turns a JSON array of words into a list.
 */
package com.xiaomi.miglobaladsdk.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BlacklistParserTest {
    private final BlacklistParser mParser = new BlacklistParser();

    @Test
    public void configDecodesOnlyKeywordsAndRejectsBlankOrUnparsable() {
        // The keywords field arrives Base64-encoded; NO_WRAP keeps line feeds out of the encoded
        // text placed in the JSON string.
        String keywords = Base64.encodeToString("[\"casino\",\"loan\"]".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        Map<String, String> config = mParser.parseConfig(
                "{\"status\":0,\"message\":\"updated\",\"version\":7,\"keywords\":\"" + keywords + "\"}");
        assertEquals("[\"casino\",\"loan\"]", config.get("keywords"));
        // The numeric version comes back in string form.
        assertEquals("7", config.get("version"));
        assertEquals("updated", config.get("message"));

        // Empty text, an object with no fields and text that is not JSON all give null rather than
        // an empty map.
        assertNull(mParser.parseConfig(""));
        assertNull(mParser.parseConfig("{}"));
        assertNull(mParser.parseConfig("not json"));
    }

    @Test
    public void listGivesItemsOrNullWhenEmpty() {
        assertEquals(Arrays.asList("casino", "loan"), mParser.parseList("[\"casino\",\"loan\"]"));
        // An empty array gives null, the same as no input at all.
        assertNull(mParser.parseList("[]"));
        assertNull(mParser.parseList(null));
    }
}
