/*
 * Checks the local library's tabs against four songs added on a simulated device. library() must
 * run before anything else, because it sets mActivity, and viewBy, plural and indexer read it.
 * Each test switches tabs through the "View by" dialog and waits for a known row. It then compares
 * screen texts by their relative positions, since the exact neighbours of a row are what prove its
 * contents. The folder test also opens the filter page, which finishes the activity, so it
 * relaunches and reassigns mActivity before reading the library again.
 */
package com.miui.player.display.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.miui.player.R;
import com.miui.player.component.MusicBaseActivity;
import com.miui.player.testing.Device;
import com.miui.player.view.AlphabetFastIndexer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local library's tabs, picked with "View by" on the home page: songs, artists and an
 * artist's page, albums and an album's page, folders and a folder's page, with the
 * folder filter page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class LocalSongRootCardTest {
    /**
     * Jingle is listed so that each titlesShown() check also proves the 10-second song is filtered
     * out. If it appeared on screen, it would turn up in the result and break the equality.
     */
    private static final List<String> TITLES = Arrays.asList("Alpha", "Bravo", "Charlie", "Jingle");

    /**
     * JUnit builds a new test instance per test method and applies this rule around each one, so
     * every test gets its own Device.
     */
    @Rule
    public final Device mDevice = new Device();
    /**
     * This is reassigned after the filter page finishes the first activity, so the helpers resolve
     * strings and views against the live one.
     */
    private Activity mActivity;

    @Test
    public void songsTabSortsByNameWithTheIndexAndShufflesAll() throws Exception {
        library();
        // by time added, newest first; one scan adds them at once, and the title breaks the tie
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), titlesShown());
        // indexer() returns null when no AlphabetFastIndexer is anywhere in the window, so the
        // time-added sort shows no letter index.
        assertTrue(indexer() == null);

        mDevice.click(mActivity.findViewById(R.id.sort));
        mDevice.click(mDevice.find(mActivity.getString(R.string.dialog_song_sort_type_name)));
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titlesShown());
        // Sorting by name brings the fast indexer up.
        assertTrue(indexer().isShown());

        mDevice.click(mDevice.find(mActivity.getString(R.string.cards_shuffle_all)));
        MusicBaseActivity activity = (MusicBaseActivity) mActivity;
        assertTrue(activity.getService().getState().isPlaying());
        String playing = activity.getService().getState().getSong().mName;
        // Only the first three titles count, since Jingle is filtered. The song must also be
        // visible, so shuffle picked from the shown list.
        assertTrue(playing, TITLES.subList(0, 3).contains(playing) && mDevice.texts().contains(playing));
    }

    @Test
    public void artistsTabOpensAnArtistsSongsAndAlbums() throws Exception {
        library();
        viewBy(R.string.dialog_song_view_type_artist, "Bob");
        List<String> texts = mDevice.texts();
        // Each artist row reads letter header, name, song count. Ann counts 2 (Alpha, Charlie).
        // Bob counts 1: Bravo is counted and Jingle is not.
        assertEquals(texts.toString(), Arrays.asList("A", "Ann", plural(2), "B", "Bob", plural(1)),
                texts.subList(texts.indexOf("A"), texts.indexOf("A") + 6));

        mDevice.click(mDevice.find("Ann"));
        assertEquals(Arrays.asList("Alpha", "Charlie"), titlesShown());
        // the page's header names the artist, beside the way back
        View back = Device.near(mDevice.find("Ann"), R.id.home);
        assertTrue(back.isShown());
        // Ann's album tab holds First and Third; Bob's album Second stays out.
        mDevice.click(mDevice.find(mActivity.getString(R.string.tab_album)));
        texts = mDevice.texts();
        assertTrue(texts.toString(), texts.contains("First") && texts.contains("Third")
                && !texts.contains("Second"));
        mDevice.click(back);
        // The way back returns to the artist list, where Bob shows again.
        mDevice.waitFor(() -> mDevice.texts().contains("Bob"));
    }

    @Test
    public void albumsTabOpensAnAlbumsSongs() throws Exception {
        library();
        viewBy(R.string.dialog_song_view_type_album, "First");
        List<String> texts = mDevice.texts();
        // Each album row reads name, artist, count. Second counts 1 although Jingle also belongs
        // to it.
        assertEquals(texts.toString(), Arrays.asList("Third", "Ann", plural(1), "Second", "Bob",
                plural(1), "First", "Ann", plural(1)),
                texts.subList(texts.indexOf("Third"), texts.indexOf("Third") + 9));

        mDevice.click(mDevice.find("Second"));
        // The album page lists only Bravo, so Jingle stays filtered on detail pages too.
        assertEquals(Arrays.asList("Bravo"), titlesShown());
        assertTrue(mDevice.texts().contains("Second"));
    }

    @Test
    public void foldersTabOpensAFolderAndTheFilterPageHidesAnUntickedFolder() throws Exception {
        library();
        viewBy(R.string.dialog_song_view_type_folder, "Rock");
        List<String> texts = mDevice.texts();
        // Each folder row reads name, count, path. The path sits at offset 2, so it is skipped
        // here and checked by suffix on the next line.
        assertEquals(texts.toString(), Arrays.asList("Pop", plural(2), "Rock", plural(1)),
                Arrays.asList(texts.get(texts.indexOf("Pop")), texts.get(texts.indexOf("Pop") + 1),
                        texts.get(texts.indexOf("Pop") + 3), texts.get(texts.indexOf("Pop") + 4)));
        assertTrue(texts.get(texts.indexOf("Pop") + 2).endsWith("/Music/Pop/"));
        mDevice.click(mDevice.find("Rock"));
        // Rock's page shows Charlie alone, without Jingle.
        assertEquals(Arrays.asList("Charlie"), titlesShown());

        // the filter page, as the link that opens it (a one-shot page: OK closes the app)
        mDevice.open("miui-music://folder_picker?fullActivity=true&miback=true");
        mDevice.waitFor(() -> mDevice.texts().contains("Rock"));
        texts = mDevice.texts();
        assertTrue(texts.toString(), texts.contains("Pop") && texts.contains("Rock"));
        mDevice.click(mDevice.find("Rock"));
        mDevice.click(mDevice.find(mActivity.getString(android.R.string.ok)));
        assertTrue(mDevice.activity().isFinishing());

        // The filter page's OK finished the old activity, so a new one must be launched and kept
        // for the helpers.
        mActivity = mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Pop"));
        texts = mDevice.texts();
        assertTrue(texts.toString(), texts.contains("Pop") && !texts.contains("Rock"));
        viewBy(R.string.dialog_song_view_type_song, "Alpha");
        // With Rock hidden, Charlie is gone from the songs tab too. The rest keep the default
        // descending order seen in the first test.
        assertEquals(Arrays.asList("Bravo", "Alpha"), titlesShown());
    }

    /** Two folders of tagged songs, and one too short and too small for the filters. */
    private void library() throws Exception {
        mDevice.addSong("Pop", "Bravo", "Bob", "Second", 60);
        mDevice.addSong("Pop", "Alpha", "Ann", "First", 60);
        mDevice.addSong("Rock", "Charlie", "Ann", "Third", 60);
        // Jingle shares artist Bob and album Second with Bravo. That is why those rows count one
        // song rather than two.
        mDevice.addSong("Rock", "Jingle", "Bob", "Second", 10);
        mActivity = mDevice.launch();
        // Charlie is the last long song added, so its row showing means the scan's results reached
        // the list.
        mDevice.waitFor(() -> mDevice.texts().contains("Charlie"));
    }

    /** Views the library by the type, once its list shows the row. */
    private void viewBy(int type, String row) {
        mDevice.click(mDevice.find(mActivity.getString(R.string.dialog_song_view_type)));
        mDevice.click(mDevice.find(mActivity.getString(type)));
        // The waited-for row proves the new view has loaded, so the caller does not read the
        // previous tab's texts.
        mDevice.waitFor(() -> mDevice.texts().contains(row));
    }

    private String plural(int count) {
        // The count label is built from the app's own plural resource, so the expected text
        // matches whatever wording the locale uses.
        return mActivity.getResources().getQuantityString(R.plurals.Ntracks_count, count, count);
    }

    private List<String> titlesShown() {
        // The list is copied before retainAll so the device's list is not mutated. The copy keeps
        // the on-screen order of the titles.
        List<String> titles = new ArrayList<>(mDevice.texts());
        titles.retainAll(TITLES);
        return titles;
    }

    private View indexer() {
        return find(mActivity.getWindow().getDecorView());
    }

    /**
     * This is a depth-first search that returns the first AlphabetFastIndexer in child order, or
     * null when the tree has none.
     */
    private static View find(View view) {
        if (view instanceof AlphabetFastIndexer) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
