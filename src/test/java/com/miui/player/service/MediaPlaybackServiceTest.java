package com.miui.player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.alibaba.fastjson.JSON;
import com.miui.player.content.MusicPrivateProvider;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.ServiceProxyHelper;
import com.xiaomi.music.online.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The service with local songs: a client in another process driving it through the binder (J65),
 * and the intent commands of the widgets and the notification (J66) with the status they broadcast.
 * ShadowMediaPlayer stands for the decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    private Application mApp;
    private MediaPlaybackService mService;
    private String[] mIds;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MusicPrivateProvider.class, "com.miui.player.private");
        List<Song> songs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File file = new File(mApp.getFilesDir(), "song" + i + ".mp3");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[16]);
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.fromFile(file)),
                    new ShadowMediaPlayer.MediaInfo(60000 + i * 1000, 0));
            Song song = new Song();
            song.mSource = 1;
            song.mId = String.valueOf(i + 1);
            song.mName = "Song " + i;
            song.mArtistName = "Artist";
            song.mAlbumName = "Album";
            song.mPath = file.getAbsolutePath();
            songs.add(song);
        }
        mIds = AudioTableManager.fillAndSort(songs).toArray(new String[0]);
        assertEquals(3, mIds.length);
        mService = Robolectric.setupService(MediaPlaybackService.class);
    }

    @Test
    public void clientDrivesPlaybackThroughTheBinder() throws Exception {
        final IBinder local = mService.onBind(new Intent());
        // a binder with no local interface, as in another process: calls go through the Proxy
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        final IMediaPlaybackService service = IMediaPlaybackService.Stub.asInterface(remote);
        MediaPlaybackServiceProxy proxy = new MediaPlaybackServiceProxy();
        proxy.setService(service);

        QueueDetail detail = new QueueDetail(1011, null, null, 1, QueueDetail.AddAction.CLEAR);
        assertTrue(ServiceProxyHelper.playAll(proxy, Arrays.asList(mIds), detail, true));
        waitFor(() -> mService.isPlaying() && !mService.isBuffering());
        assertEquals(mIds[1], service.getGlobalId());
        assertEquals("Song 1", service.getSong().mName);
        assertEquals(61000, proxy.duration());
        assertEquals(3, proxy.getQueue().length);

        proxy.seek(30000);
        waitFor(() -> proxy.position() >= 30000);

        proxy.pause();
        assertFalse(service.isPlaying());
        Intent state = proxy.getIntent(null, null);
        assertFalse(state.getBooleanExtra("playing", true));
        assertEquals(1, state.getIntExtra("queue_position", -1));
        assertEquals(1011, state.getIntExtra("queue_type", -1));
        assertEquals("Song 1", JSON.parseObject(state.getStringExtra("song"), Song.class).mName);
        assertTrue(state.getLongExtra("position", 0) >= 30000);
    }

    @Test
    public void intentCommandsPlaySkipAndBroadcastTheStatus() throws Exception {
        mService.openList(mIds, QueueDetail.getLocal(), null, true, null);

        command("com.miui.player.musicservicecommand.togglepause");
        waitFor(() -> mService.isPlaying() && !mService.isBuffering());
        Intent state = lastBroadcast("com.miui.player.playstatechanged");
        assertTrue(state.getBooleanExtra("playing", false));
        assertEquals(mIds[0], state.getStringExtra("global_id"));

        command("com.miui.player.musicservicecommand.next");
        waitFor(() -> mService.isPlaying() && !mService.isBuffering());
        Intent meta = lastBroadcast("com.miui.player.metachanged");
        assertEquals(1, meta.getIntExtra("queue_position", -1));
        assertEquals(3, meta.getIntExtra("queue_size", -1));
        assertEquals("Song 1", meta.getStringExtra("track"));
        assertEquals(61000, meta.getLongExtra("duration", 0));

        command("com.miui.player.musicservicecommand.previous");
        waitFor(() -> mService.isPlaying() && !mService.isBuffering());
        assertEquals(mIds[0], mService.getGlobalId());

        command("com.miui.player.musicservicecommand.togglepause");
        assertFalse(lastBroadcast("com.miui.player.playstatechanged").getBooleanExtra("playing", true));
        assertFalse(mService.isPlaying());
    }

    private void command(String action) {
        mService.onStartCommand(new Intent(action).setClass(mApp, MediaPlaybackService.class), 0, 1);
    }

    private Intent lastBroadcast(String action) {
        List<Intent> intents = shadowOf(mApp).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    /**
     * The player works on its own thread and reports on the main looper.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
