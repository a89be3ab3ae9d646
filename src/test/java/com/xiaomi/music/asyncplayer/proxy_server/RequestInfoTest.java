/*
 * Tests RequestInfo's string form. encode and decode must round-trip the id, url, extra and
 * sequence, even when fields contain ';' or '\', and a null extra must stay apart from an empty
 * one.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestInfoTest {

    @Test
    public void encodeDecodeRoundTripKeepsFieldsNullsAndSequence() {
        // The id and url carry ';' and backslashes, and extra is null. The round trip must keep
        // all of them.
        RequestInfo info = RequestInfo.create("id;1\\", "http://h/a;b?x=\\0", null);
        RequestInfo back = RequestInfo.decode(info.encode());
        assertEquals(info, back);
        assertEquals(info.mUrl, back.mUrl);
        assertNull(back.mExtra);
        assertEquals(info.sequence(), back.sequence());

        RequestInfo empty = RequestInfo.create("", "", "");
        assertEquals("", RequestInfo.decode(empty.encode()).mExtra);
    }

    @Test
    public void decodeWithoutIdOrUrlFailsAndMissingSequenceGetsFreshOne() {
        assertNull(RequestInfo.decode(null));
        assertNull(RequestInfo.decode("onlyid;"));
        // When nothing follows the last ';' there is no sequence, and decode assigns a fresh,
        // valid one instead of SEQUENCE_INVALIDE.
        RequestInfo noSequence = RequestInfo.decode("id;url;extra;");
        assertEquals("extra", noSequence.mExtra);
        assertNotEquals(RequestInfo.SEQUENCE_INVALIDE, noSequence.sequence());
    }
}
