/*
 * Checks that UriObjectMatcher maps a URI to the value registered for its authority and path
 * segments, with "*" standing for any one segment. It also checks that FragmentInfo builds a
 * back-stack name from the same kind of match. The first test registers six patterns, then asserts
 * hits and misses. The second test sets FragmentInfo.mUri and reads getSingleName.
 */
package com.miui.player.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.miui.player.util.UriObjectMatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Display and call URIs against patterns registered the way LoaderDef, DisplayItemPreset,
 * DefaultEventHandler and FragmentInfo register them.
 */
@RunWith(RobolectricTestRunner.class)
public class UriObjectMatcherTest {

    @Test
    public void matchesSegmentsWithWildcardsAndReturnsNullOtherwise() {
        UriObjectMatcher<String> matcher = new UriObjectMatcher<>();
        // add takes the value first, then the authority, then one argument per path segment. The
        // query string is not part of the pattern, as the miref lookup below shows.
        matcher.add("playlists", "display", "playlist");
        matcher.add("playlist songs", "display", "playlist", "*", "music");
        matcher.add("artist songs", "display", "scanned", "artist", "*", "music");
        matcher.add("artist albums", "display", "scanned", "artist", "*", "album");
        matcher.add("online artists", "display", "artists", "*", "*");
        matcher.add("stat", "call", "stat", "*");

        assertEquals("playlists", matcher.get(Uri.parse("miui-music://display/playlist?miref=x")));
        assertEquals("playlist songs", matcher.get(Uri.parse("miui-music://display/playlist/12/music")));
        // "Adele" fills the wildcard, and the last literal, "album", picks this pattern over the
        // songs pattern that shares its prefix.
        assertEquals("artist albums", matcher.get(Uri.parse("miui-music://display/scanned/artist/Adele/album")));
        // Two wildcards need exactly two segments after "artists", and "1/2" fills both.
        assertEquals("online artists", matcher.get(Uri.parse("miui-music://display/artists/1/2")));
        assertEquals("stat", matcher.get(Uri.parse("miui-music://call/stat/click")));

        // a segment too many or too few, another authority, a literal that differs, no uri
        assertNull(matcher.get(Uri.parse("miui-music://display/playlist/12")));
        assertNull(matcher.get(Uri.parse("miui-music://display/artists/1")));
        assertNull(matcher.get(Uri.parse("miui-music://call/playlist")));
        assertNull(matcher.get(Uri.parse("miui-music://display/scanned/artist/Adele/video")));
        // A null URI gives null rather than an exception.
        assertNull(matcher.get(null));
    }

    @Test
    public void fragmentInfoNamesBackStackEntriesByMatchedType() {
        FragmentInfo info = new FragmentInfo();
        info.mUri = Uri.parse("miui-music://display/artist/42/favor?anim=overlap");
        // The id, the extra "favor" segment and the anim query do not stop the match, so the entry
        // is named by the ARTIST_STRING constant.
        assertEquals(FragmentInfo.ARTIST_STRING, info.getSingleName());

        // unmatched: the uri itself names the entry
        info.mUri = Uri.parse("miui-music://display/artist");
        // With no match, the name falls back to the whole URI string.
        assertEquals("miui-music://display/artist", info.getSingleName());
    }
}
