/*
 * Runs one test per row of pages(): each row holds a name, the steps that reach a page and the
 * texts expected there. Every run builds the same library of three songs in two folders, launches,
 * makes a playlist "Road" holding Night Drive and adds Morning Light to playlist 99, then replays
 * the steps by their prefixes. All mismatching expectations are collected and reported in one
 * assertion together with what the page showed.
 */
package com.miui.player.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import com.miui.player.R;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.service.QueueDetail;
import com.miui.player.testing.Device;
import com.xiaomi.music.online.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each local page opens, by the taps or the link that open it, and shows its content: the texts
 * it must show, and (after "!") one it must not.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LocalPagesTest {
    /**
     * "{0}" names each run after the row's first column. Steps and expected texts are joined by
     * "|"; the empty steps of "songs" test the page shown right after launch.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        return Arrays.asList(new Object[][] {
                {"songs", "", "River Song|Night Drive"},
                {"artists", "View by|Artists", "Anna Berg|The Lanterns|!River Song"},
                {"albums", "View by|Albums", "First Steps|City Lines|!River Song"},
                {"folders", "View by|Folders", "Pop|Rock|!River Song"},
                {"artist", "View by|Artists|Anna Berg", "Morning Light|River Song|!Night Drive"},
                {"album", "View by|Albums|City Lines", "Night Drive|!River Song"},
                {"folder", "View by|Folders|Pop", "Morning Light|River Song|!Night Drive"},
                {"folder filter", "miui-music://folder_picker?fullActivity=true&miback=true", "Pop|Rock|!River Song"},
                {"playlists", "Playlists", "Road|!River Song"},
                {"playlist", "Playlists|Road", "Night Drive|!River Song"},
                {"favourites", "miui-music://display/playlist/99", "Morning Light|!River Song"},
                {"search", "#search_icon|=River", "River Song|!Night Drive"},
                {"multi-choice", "~River Song", "1 selected|Night Drive"},
                {"song picker", "Playlists|Road|Add songs|Local music", "0 selected|River Song"},
                {"now playing", "River Song", "01:02|!Night Drive"},
                {"queue", "River Song|#back|#btn_playlist", "Repeat all|Close|River Song|Night Drive"},
        });
    }

    /**
     * Only the steps and expectations are kept; the name serves just as the run's label.
     */
    private final String mSteps;
    private final String mExpected;

    public LocalPagesTest(String name, String steps, String expected) {
        mSteps = steps;
        mExpected = expected;
    }

    @Test
    public void opensWithItsContent() throws Exception {
        // Two Anna Berg songs on First Steps in folder Pop, one by The Lanterns on City Lines in
        // Rock; the durations are seconds, so River Song's 62 shows as "01:02" on the now playing
        // page.
        Device device = new Device();
        device.addSong("Pop", "Morning Light", "Anna Berg", "First Steps", 45);
        device.addSong("Pop", "River Song", "Anna Berg", "First Steps", 62);
        device.addSong("Rock", "Night Drive", "The Lanterns", "City Lines", 90);
        device.launch();
        Application app = RuntimeEnvironment.getApplication();
        // Loaded as Song objects because PlaylistManager takes songs, not titles.
        List<Song> songs = (List<Song>) SongQuery.query(QueueDetail.getLocal()).mData;
        long road = PlaylistManager.newPlaylist(app, "Road", 0, null, null, null, false);
        PlaylistManager.addToPlaylist(app, road, song(songs, "Night Drive"), false, null);
        PlaylistManager.addToPlaylist(app, 99, song(songs, "Morning Light"), false, null);

        // Prefixes pick the action: "miui-music:" opens a link, "~" long-clicks a text, "#back"
        // presses back, any other "#" taps the view with that id name, "=" types into the search
        // input, and plain text taps that text. "".split gives one empty step, which the last
        // branch skips.
        for (String step : mSteps.split("\\|")) {
            if (step.startsWith("miui-music:")) {
                device.open(step);
            } else if (step.startsWith("~")) {
                device.longClick(device.find(step.substring(1)));
            } else if (step.equals("#back")) {
                device.activity().onBackPressed();
                device.settle();
            } else if (step.startsWith("#")) {
                // The id is resolved by name at run time, e.g. "#btn_playlist" to the view with id
                // btn_playlist.
                device.click(device.activity().findViewById(app.getResources()
                        .getIdentifier(step.substring(1), "id", app.getPackageName())));
            } else if (step.startsWith("=")) {
                ((EditText) device.activity().findViewById(R.id.input)).setText(step.substring(1));
                device.settle();
            } else if (!step.isEmpty()) {
                device.click(device.find(step));
            }
        }
        List<String> texts = device.texts();
        List<String> wrong = new ArrayList<>();
        for (String text : mExpected.split("\\|")) {
            // A marked text is wrong when shown and an unmarked one when absent: for "!River Song"
            // on a page listing River Song both sides are true, so it is added to wrong.
            if (text.startsWith("!") == texts.contains(text.replace("!", ""))) {
                wrong.add(text);
            }
        }
        // Comparing with an empty list makes a failure list every wrong text at once, with the
        // page's texts in the message.
        assertEquals("the page shows " + texts, new ArrayList<String>(), wrong);
    }

    /**
     * Returns a one-song list of the first song with that title; an unknown title fails the setup
     * with an AssertionError naming it.
     */
    private static List<Song> song(List<Song> songs, String title) {
        for (Song song : songs) {
            if (title.equals(song.mName)) {
                return new ArrayList<>(Arrays.asList(song));
            }
        }
        throw new AssertionError(title);
    }
}
