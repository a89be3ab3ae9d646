/*
 * Each test starts from three scanned songs, Song 0 to Song 2, whose ids come from the same
 * local-song query the app's lists use. The first test binds the service and reaches it through an
 * AIDL proxy wrapped in MediaPlaybackServiceProxy, so every call is marshalled through Parcels as
 * it would be across processes. It plays, seeks, pauses, reorders and trims the queue, then reads
 * the status intent. The second test sends bare action intents to the package and uses
 * lastBroadcast to read back the newest broadcast for each status action. lengthOf turns a song
 * title into the duration in milliseconds the tests expect.
 */
package com.miui.player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.alibaba.fastjson.JSON;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.scanner.FileScanHelper;
import com.miui.player.testing.Device;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.ServiceProxyHelper;
import com.xiaomi.music.online.model.Song;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The service with the songs of the Music folder, started and bound as the system does: a client
 * in another process driving it through the binder, and the intent commands of the widgets
 * and the notification with the status they broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final Device mDevice = new Device();
    /**
     * The global ids of the three songs, in the order fillAndSort returns them; setUp fills it
     * before each test.
     */
    private List<String> mIds;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < 3; i++) {
            // The lengths are 600, 601 and 602 seconds, so each song's duration tells it apart,
            // which lengthOf relies on.
            mDevice.addSong("Pop", "Song " + i, "Artist", "Album", 600 + i);
        }
        FileScanHelper.scanVolume(mApp);
        mDevice.settle();
        // the local songs as the app's lists give them to the service
        List<Song> songs = (List<Song>) SongQuery.query(QueueDetail.getLocal()).mData;
        mIds = AudioTableManager.fillAndSort(songs);
        assertEquals(3, mIds.size());
    }

    @Test
    public void clientDrivesPlaybackThroughTheBinder() throws Exception {
        final IBinder bound = mDevice.bind(new Intent(mApp, MediaPlaybackService.class));
        // a binder with no local interface, as in another process: calls go through the Proxy
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return bound.transact(code, data, reply, flags);
            }
        };
        final IMediaPlaybackService service = IMediaPlaybackService.Stub.asInterface(remote);
        MediaPlaybackServiceProxy proxy = new MediaPlaybackServiceProxy();
        proxy.setService(service);

        // With this detail playback starts on the second id, as the global id check shows, and
        // 1011 comes back later as queue_type.
        QueueDetail detail = new QueueDetail(1011, null, null, 1, QueueDetail.AddAction.CLEAR);
        assertTrue(ServiceProxyHelper.playAll(proxy, mIds, detail, true));
        mDevice.waitFor(() -> isPlaying(service));
        assertEquals(mIds.get(1), service.getGlobalId());
        Song song = service.getSong();
        // lengthOf maps the title to its length, for example Song 1 to 601000 ms.
        assertEquals(lengthOf(song.mName), proxy.duration());
        assertEquals(3, proxy.getQueue().length);

        proxy.seek(300000);
        mDevice.waitFor(() -> proxy.position() >= 300000);
        proxy.pause();
        // isPlaying turns false at once, yet the position still moves while the player fades out.
        assertFalse(service.isPlaying());
        // the player fades out before it stops
        long[] last = {-1};
        // The left side reads the previous value before the assignment stores the new one, so the
        // poll ends when two reads in a row match; starting from -1, the first read never matches.
        mDevice.waitFor(() -> last[0] == (last[0] = proxy.position()));
        long position = proxy.position();
        mDevice.settle();
        // After settle the position must still be the one the fade ended on.
        assertEquals(position, proxy.position());

        // Moving the current song from index 1 to 0 carries the queue position with it.
        proxy.moveQueueItem(1, 0);
        assertEquals(0, proxy.getQueuePosition());
        // Removing the third id returns the number removed, 1, which leaves two songs.
        assertEquals(1, proxy.removeTracks(new String[]{mIds.get(2)}));
        Intent state = proxy.getIntent(null, null);
        assertFalse(state.getBooleanExtra("playing", true));
        assertEquals(0, state.getIntExtra("queue_position", -1));
        assertEquals(2, state.getIntExtra("queue_size", -1));
        assertEquals(1011, state.getIntExtra("queue_type", -1));
        assertEquals(song.mName, JSON.parseObject(state.getStringExtra("song"), Song.class).mName);
        assertEquals(position, state.getLongExtra("position", 0));

        proxy.play();
        // Playback resumes from the paused position, so the new position must pass it.
        mDevice.waitFor(() -> isPlaying(service) && proxy.position() > position);
    }

    @Test
    public void intentCommandsPlaySkipAndBroadcastTheStatus() throws Exception {
        // false sets the queue without starting playback, as the playing extra of the queuechanged
        // broadcast shows.
        ServiceProxyHelper.playAll(mIds, QueueDetail.getLocal(), false);
        mDevice.settle();
        Intent queue = lastBroadcast("com.miui.player.queuechanged");
        assertEquals(3, queue.getIntExtra("queue_size", -1));
        assertFalse(queue.getBooleanExtra("playing", true));
        // the first song is the current one before it plays
        assertEquals(mIds.get(0), lastBroadcast("com.miui.player.metachanged").getStringExtra("global_id"));

        // Toggling starts the first song, which is the current one.
        command("com.miui.player.musicservicecommand.togglepause");
        Intent state = lastBroadcast("com.miui.player.playstatechanged");
        assertTrue(state.getBooleanExtra("playing", false));
        assertEquals(mIds.get(0), state.getStringExtra("global_id"));

        command("com.miui.player.musicservicecommand.next");
        Intent meta = lastBroadcast("com.miui.player.metachanged");
        assertEquals(1, meta.getIntExtra("queue_position", -1));
        String track = meta.getStringExtra("track");
        assertEquals(track, JSON.parseObject(meta.getStringExtra("song"), Song.class).mName);
        // The duration extra is in milliseconds, for example 601000 for Song 1.
        assertEquals(lengthOf(track), meta.getLongExtra("duration", 0));

        command("com.miui.player.musicservicecommand.previous");
        assertEquals(mIds.get(0), lastBroadcast("com.miui.player.metachanged").getStringExtra("global_id"));

        mApp.startService(new Intent("com.miui.player.musicservicecommand.change_mode")
                .setClass(mApp, MediaPlaybackService.class).putExtra("play_mode", "repeat_current"));
        mDevice.settle();
        // repeat_current is reported as repeat mode 1.
        assertEquals(1, lastBroadcast("com.miui.player.play_mode_changed").getIntExtra("repeat_mode", -1));

        command("com.miui.player.musicservicecommand.togglepause");
        assertFalse(lastBroadcast("com.miui.player.playstatechanged").getBooleanExtra("playing", true));

        // a widget's first request: the whole status, marked as its own
        mApp.startService(new Intent("com.miui.player.requeststatus").setClass(mApp, MediaPlaybackService.class)
                .putExtra("intent_extra_is_init_widget", true));
        mDevice.settle();
        // The init-widget flag comes back on the metachanged broadcast, which also carries the
        // play state, the repeat mode and the current song.
        Intent status = lastBroadcast("com.miui.player.metachanged");
        assertTrue(status.getBooleanExtra("intent_extra_is_init_widget", false));
        assertFalse(status.getBooleanExtra("playing", true));
        assertEquals(1, status.getIntExtra("repeat_mode", -1));
        assertEquals(mIds.get(0), status.getStringExtra("global_id"));
    }

    /** What the decoder was told of Song i. */
    private static long lengthOf(String title) {
        // The title Song 2 gives 600 + 2 = 602 seconds, which is 602000 ms.
        return (600 + Integer.parseInt(title.substring("Song ".length()))) * 1000L;
    }

    private static boolean isPlaying(IMediaPlaybackService service) {
        try {
            // A song counts as playing only once buffering has ended; a RemoteException becomes a
            // test failure.
            return service.isPlaying() && !service.isBuffering();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** As the notification and the widgets send them: the action alone, to the app's service. */
    private void command(String action) {
        // The intent names only the package, so the service is matched by its action.
        mApp.startService(new Intent(action).setPackage(mApp.getPackageName()));
        mDevice.settle();
    }

    private Intent lastBroadcast(String action) {
        // Searches from newest to oldest, so it returns the latest broadcast with that action, and
        // fails if none was sent.
        List<Intent> intents = shadowOf(mApp).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }
}
