package com.miui.player.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.service.QueueDetail;
import com.xiaomi.music.online.model.Song;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.scanner.FileScanHelper;
import com.miui.player.service.MediaPlaybackService;
import com.miui.player.testing.Device;
import com.miui.player.ui.MusicBrowserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The play_music intent another app (a voice assistant) sends to the service, and the reply
 * it broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceIntentHandlerTest {
    /**
     * Sends the service intents and collects the broadcasts that playMusic reads.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void playsTheLibraryAnArtistOrTheFavouritesAndTellsWhenEmpty() throws Exception {
        // With no songs yet, both requests fail, each says why through its empty flag, and nothing
        // plays.
        Intent reply = playMusic("local");
        assertFalse(reply.getBooleanExtra("play_music_response", true));
        assertTrue(reply.getBooleanExtra("is_local_empty", false));
        reply = playMusic("favorites");
        assertFalse(reply.getBooleanExtra("play_music_response", true));
        assertTrue(reply.getBooleanExtra("is_favorites_empty", false));
        assertFalse(mDevice.service(MediaPlaybackService.class).isPlaying());

        addSongs();
        reply = playMusic("local");
        assertTrue(reply.getBooleanExtra("play_music_response", false));
        assertFalse(reply.getBooleanExtra("is_local_empty", true));
        MediaPlaybackService service = mDevice.service(MediaPlaybackService.class);
        assertTrue(service.isPlaying());
        // All three added songs are queued for "local".
        assertEquals(3, service.getQueueSize());

        playMusic("local?artist=B");
        // Artist B has two songs, Two and Three.
        assertEquals(2, service.getQueueSize());
        assertEquals("B", service.getArtistName());
        assertTrue(service.isPlaying());

        // Puts the playing song in playlist 99, which the favourites request then plays. The pause
        // first makes the later isPlaying show that the request restarted playback.
        PlaylistManager.addIdsToPlaylist(mApp, 99, Arrays.asList(service.getGlobalId()), false, null);
        service.pause();
        reply = playMusic("favorites");
        assertTrue(reply.getBooleanExtra("play_music_response", false));
        assertFalse(reply.getBooleanExtra("is_favorites_empty", true));
        assertEquals("99", service.getQueueId());
        assertEquals(1, service.getQueueSize());
        assertTrue(service.isPlaying());
    }

    /**
     * An online play request plays in the background only when neither the disclaimer nor the
     * network alert is pending; else it opens the app, which plays after the disclaimer.
     */
    @Test
    public void playsOnlineRequestsInTheBackgroundOnlyWithConsent() throws Exception {
        addSongs();
        // The local songs in query order; fillAndSort gives their global ids, which online
        // requests refer to.
        List<Song> songs = (List<Song>) SongQuery.query(QueueDetail.getLocal()).mData;
        List<String> ids = AudioTableManager.fillAndSort(songs);
        // globalIds is a JSON array holding the first song's id, URL-encoded for the link.
        playMusic("music?type=1011&globalIds=" + Uri.encode(JSON.toJSONString(ids.subList(0, 1))));
        // With the disclaimer pending, the app opens on a service link asking for the now-playing
        // page, and the service doesn't play yet.
        assertTrue(mDevice.activity() instanceof MusicBrowserActivity);
        Uri uri = mDevice.activity().getIntent().getData();
        assertEquals("service", uri.getAuthority());
        assertEquals("true", uri.getQueryParameter("enter_nowplaying"));
        MediaPlaybackService service = mDevice.service(MediaPlaybackService.class);
        assertFalse(service.isPlaying());
        // Accepting the disclaimer starts playback of the requested song.
        mDevice.accept();
        assertTrue(service.isPlaying());
        assertEquals(songs.get(0).mName, service.getTrackName());
        mDevice.waitFor(() -> mDevice.texts().contains(songs.get(0).mName));

        // the user leaves the app; the disclaimer was accepted, the network alert turned off
        service.pause();
        Activity app = mDevice.activity();
        app.finish();
        // The alert is turned off, which was the last thing keeping the request out of the
        // background.
        PreferenceCache.get(mApp).edit().putBoolean("enable_connect_network_alert", false).apply();
        playMusic("music?type=1011&globalIds=" + Uri.encode(JSON.toJSONString(ids.subList(1, 2))));
        assertEquals(songs.get(1).mName, service.getTrackName());
        assertTrue(service.isPlaying());
        // The queue type reported after this request.
        assertEquals(1021, service.getQueueType());
        // No new activity comes up; the top one is still the finished app.
        assertTrue(mDevice.activity() == app && app.isFinishing());
    }

    private void addSongs() throws Exception {
        mDevice.addSong("Pop", "One", "A", "Album", 60);
        mDevice.addSong("Pop", "Two", "B", "Album", 60);
        mDevice.addSong("Pop", "Three", "B", "Album", 60);
        // Indexes the new files so queries and the service can find them.
        FileScanHelper.scanVolume(mApp);
        mDevice.settle();
    }

    /** The reply the service broadcast to the request. */
    private Intent playMusic(String path) {
        mApp.startService(new Intent("com.miui.player.play_music", Uri.parse("miui-music://play_music/" + path))
                .setPackage(mApp.getPackageName()));
        mDevice.settle();
        List<Intent> intents = shadowOf(mApp).getBroadcastIntents();
        // Searches from the newest broadcast backwards, so the latest reply is the one returned.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if ("com.miui.player.responseplaymusic".equals(intents.get(i).getAction())) {
                return intents.remove(i);
            }
        }
        // null when no reply was broadcast.
        return null;
    }
}
