/*
 * Tests the JSON side of the parser package. An online song list parses into a page that takes
 * trace_id as its session, and a Song survives stringify and parse. A search result list puts the
 * artist profile first and drops entries that have no id. The JSON names (sid, artist_name, nid)
 * map onto the model's m-prefixed fields.
 */
package com.xiaomi.music.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.xiaomi.music.online.model.SearchResult;
import com.xiaomi.music.online.model.SearchResultList;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSONParsersTest {

    @Test
    public void onlineSongListParsesIntoPageWithSession() throws Throwable {
        // The second song has no artist_name, and it is still kept, giving two entries.
        String json = "{\"trace_id\":\"t1\",\"list\":[{\"sid\":\"s1\",\"name\":\"One\","
                + "\"artist_name\":\"A\"},{\"sid\":\"s2\",\"name\":\"Two\"}]}";
        SongList list = Parsers.stringToObj(SongList.class).parse(json);
        assertEquals(2, list.size());
        assertEquals("t1", list.getSession());
        Song first = list.getContent().get(0);
        assertEquals("s1", first.mId);
        assertEquals("A", first.mArtistName);

        // stringify must write the JSON names back (sid, not mId), so the text can be parsed into
        // a Song again or read as a plain JSONObject.
        Song back = JSON.parseObject(JSON.stringify(first), Song.class);
        assertEquals("One", back.mName);
        assertEquals("s1", JSON.toJSONObject(new org.json.JSONObject(JSON.stringify(first)))
                .getString("sid"));
    }

    @Test
    public void searchResultsPutArtistProfileFirstAndDropIncompleteEntries() throws Throwable {
        // The first song has sid and cp_id, the second has only a name, and the album is
        // identified by nid.
        String json = "{\"session\":\"q\",\"artist_profile\":{\"type\":\"artist\","
                + "\"artist_name\":\"A\",\"artist_id\":\"7\"},\"list\":["
                + "{\"type\":\"song\",\"sid\":\"1\",\"cp_id\":\"2\",\"name\":\"S\"},"
                + "{\"type\":\"song\",\"name\":\"no id\"},"
                + "{\"type\":\"album\",\"nid\":\"9\",\"name\":\"Al\"}]}";
        SearchResultList results = SearchResultList.PARSER().parse(json);
        List<SearchResult> content = results.getContent();
        assertEquals("q", results.getSession());
        // The artist profile comes first, then the song with an id, then the album. The song
        // without an id is dropped, so 4 inputs give 3 results.
        assertEquals(3, content.size());
        assertEquals("7", content.get(0).mArtistId);
        assertEquals("S", content.get(1).mSongName);
        assertEquals("9", content.get(2).mAlbumId);
        // A song with no album number in the JSON gets -1.
        assertEquals(-1, content.get(1).mSongAlbumNO);

        // With an empty list and no profile, the result is null rather than an empty list.
        assertNull(SearchResultList.PARSER().parse("{\"list\":[]}"));
    }
}
