package com.miui.player.display.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.miui.player.R;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * Local search from the home page's search icon: what is typed shows the matching songs,
 * artists and albums at once, the search key shows the songs with a match in any of them, and
 * the searches are kept in the history until it is cleared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SearchRootCardTest {
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void typingShowsMatchesSearchingListsSongsAndTheHistoryKeepsTheKey() throws Exception {
        mDevice.addSong("Pop", "Moon River", "Luna", "Nights", 60);
        mDevice.addSong("Pop", "Sunny", "Moonlight Trio", "Days", 60);
        mDevice.addSong("Rock", "Rain", "Cloud", "Moonbeams", 60);
        mDevice.addSong("Rock", "Dry", "Sahara", "Desert", 60);
        Activity activity = mDevice.launch();
        mDevice.waitFor(() -> mDevice.texts().contains("Dry"));
        mDevice.click(activity.findViewById(R.id.search_icon));
        EditText input = activity.findViewById(R.id.input);
        String history = activity.getString(R.string.cards_search_history);
        assertTrue(mDevice.texts().contains(history));

        input.setText("moon");
        mDevice.settle();
        List<String> texts = mDevice.texts();
        // the song by its title, the artist with its song count, the album with its artist
        assertEquals(texts.toString(), Arrays.asList("Moon River", "Luna", "Moonlight Trio",
                activity.getResources().getQuantityString(R.plurals.Ntracks_count, 1, 1), "Moonbeams", "Cloud"),
                texts.subList(texts.indexOf("Moon River"), texts.indexOf("Moon River") + 6));
        assertFalse(texts.contains("Sunny") || texts.contains("Dry"));

        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        mDevice.settle();
        texts = mDevice.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Moon River", "Sunny", "Rain"))
                && !texts.contains("Dry"));

        input.setText("");
        mDevice.settle();
        texts = mDevice.texts();
        assertEquals(texts.toString(), "moon", texts.get(texts.indexOf(history) + 2));
        mDevice.click(activity.findViewById(R.id.search_history_clear_all));
        assertFalse(mDevice.texts().contains("moon"));

        input.setText("zzz");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        mDevice.settle();
        assertTrue(mDevice.texts().contains(activity.getString(R.string.search_empty)));
    }
}
