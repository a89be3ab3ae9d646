/*
 * Binds an Activity to MediaPlaybackService, keeps a local snapshot of playback state, and
 * forwards playback commands to the service over the IMediaPlaybackService binder. bindService
 * registers a broadcast receiver, then starts and binds the service. onServiceConnected stores the
 * binder, pulls an initial state intent, publishes this proxy through ServiceProxyHelper, calls
 * the caller's connection and notifies listeners. Each later matching broadcast rebuilds the
 * snapshot first and then notifies listeners. Getters for song, queue, playing and blocking read
 * the snapshot without IPC, while most other calls go to the service and return a fixed fallback
 * when it is unbound or throws RemoteException.
 */
package com.miui.player.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.miui.player.service.IMediaPlaybackService;
import com.miui.player.service.IServiceProxy;
import com.miui.player.service.MediaPlaybackService;
import com.miui.player.service.QueueDetail;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Each remote call follows one pattern: read mService under the lock into a local, skip the call
 * if it is null, log around the call, and on RemoteException log and fall through to a fallback
 * value such as false, 0, null or INVALID_POSITION.
 */
public class MediaPlaybackServiceProxy implements IMediaPlaybackService, IServiceProxy {
    private static final String TAG = "MediaPlaybackServicePro";

    /**
     * Returned by position() when there is no service or the call fails, so callers can tell
     * "unknown" apart from a real position of 0.
     */
    public final static int INVALID_POSITION = -1;

    /**
     * Static, so every proxy instance takes this same lock around its mService reads and writes.
     */
    private static final Object SERVICE_INSTANCE_LOCK = new Object();

    /**
     * Both no-argument markStartUI and markEndUI pass this one static object, so every instance
     * presents the same token to the service.
     */
    private static final Binder sBinder = new Binder();

    /**
     * Null before onServiceConnected and after unbindService; touched only through setService and
     * getService.
     */
    private IMediaPlaybackService mService;
    /**
     * Also serves as the bound flag: non-null from bindService until unbindService, which is how
     * repeat binds are ignored.
     */
    private Activity mActivity;

    /**
     * Static, so it counts listeners added minus removed across all instances; unbindService only
     * logs when it is not zero.
     */
    private static int sListenerCount;

    /**
     * The caller's connection from bindService, called after this proxy's own handling; it must be
     * non-null because both callbacks call it without a check.
     */
    private ServiceConnection mServiceConnectionCallback;
    /**
     * Plain list with no locking; addPlayChangedListener keeps it free of duplicates.
     */
    private final List<ServicePlayChangeListener> mPlayChangeListeners = new ArrayList<>();

    /**
     * Replaced with a new ServiceState object rather than changed in place, and volatile so a
     * getter on any thread sees the latest object. It stays DEFAULT until the first state is
     * parsed.
     */
    private volatile ServiceState mPlayingState = ServiceState.DEFAULT;

    /**
     * These six actions must match the ones added in registerService; an action added only to the
     * filter would be delivered here and dropped.
     */
    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.miui.player.playstatechanged".equals(action) ||
                    "com.miui.player.playbackcomplete".equals(action)
                    || "com.miui.player.queuechanged".equals(action)
                    || "com.miui.player.refreshprogress".equals(action)
                    || "com.miui.player.play_mode_changed".equals(action)
                    || "com.miui.player.metachanged".equals(action)) {
                String extra = intent.getStringExtra("other");//补充信息
                MusicLog.i(TAG, "onReceive");
                // The snapshot is rebuilt before listeners run, so a listener that calls getters
                // inside onPlayChanged sees the values from this broadcast.
                parseIntentToPlayingState(intent);
                notifyPlayChange(action, extra);
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            MusicLog.i(TAG, "onServiceConnected");
            // The binder is stored first because getIntent on the next line reads it through
            // getService; in the other order getIntent would return null and no initial state
            // would be parsed.
            setService(IMediaPlaybackService.Stub.asInterface(binder));
            // Asks the service for its current state intent with a null action and flag, and
            // parses it the same way as a broadcast. This fills the snapshot before any state
            // broadcast has arrived.
            parseIntentToPlayingState(getIntent(null, null));
            // Registered before the caller's callback runs, so code in that callback can already
            // find this proxy through the helper.
            ServiceProxyHelper.setPlaybackService(mActivity, MediaPlaybackServiceProxy.this);
            mServiceConnectionCallback.onServiceConnected(className, binder);
            // A synthetic metachanged with no extra, so listeners refresh from the new snapshot
            // even if the service sends no broadcast.
            notifyPlayChange("com.miui.player.metachanged", null);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            MusicLog.i(TAG, "onServiceDisconnected");
            // The caller is told first. unbindService then unbinds, unregisters the receiver,
            // clears mActivity and the service, so a later bindService can bind again.
            mServiceConnectionCallback.onServiceDisconnected(className);
            unbindService();
        }
    };

    /**
     * Builds a complete new snapshot, so any extra missing from the intent becomes a default
     * (false, 0, or null for strings) instead of keeping the previous value. For example, an
     * intent with playing=true, queue_position=3 and no song gives a blank Song, playing true,
     * position 3, duration 0 and a null queue id.
     */
    private void parseIntentToPlayingState(final Intent intent) {
        if (intent == null) {
            MusicLog.i(TAG, "parseIntentToPlayingState intent is null.");
            return;
        }
        MusicLog.i(TAG, "parseIntentToPlayingState start");
        final String json = intent.getStringExtra("song");
        Song song = null;
        // An absent or empty "song" extra skips parsing. The null check below also covers a JSON
        // parse that yields null, so a parsed snapshot always holds a non-null Song.
        if (!TextUtils.isEmpty(json)) {
            song = JSON.parseObject(json, Song.class);
        }
        if (song == null) {
            song = new Song();
        }
        mPlayingState = new ServiceState.Builder().setSong(song)
                .setIsBlocking(intent.getBooleanExtra("blocking", false))
                .setIsPlaying(intent.getBooleanExtra("playing", false))
                .setDuration(intent.getLongExtra("duration", 0))
                .setUpdateVersion(intent.getIntExtra("update_version", 0))
                .setQueueId(intent.getStringExtra("queue_id"))
                .setQueuePosition(intent.getIntExtra("queue_position", 0))
                .setQueueSize(intent.getIntExtra("queue_size", 0))
                .setQueueType(intent.getIntExtra("queue_type", 0))
                .setQueueName(intent.getStringExtra("queue_name"))
                .build();
        MusicLog.i(TAG, "parseIntentToPlayingState end");
    }

    /**
     * Calls listeners in the order they were added, on the thread that delivered the broadcast or
     * connection callback. It logs the elapsed uptime in milliseconds so slow listeners show up in
     * the logs.
     */
    private void notifyPlayChange(String action, String extra) {
        long startTime = SystemClock.uptimeMillis();
        for (ServicePlayChangeListener listener : mPlayChangeListeners) {
            listener.onPlayChanged(action, extra);
        }
        long endTime = SystemClock.uptimeMillis();
        long useTime = endTime - startTime;
        MusicLog.i(TAG, "notifyPlayChange time is " + useTime);
    }

    /**
     * Uses the same six actions as the receiver; it is registered from bindService before binding,
     * so a broadcast sent while the connection is pending still updates the snapshot.
     */
    private void registerService() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.miui.player.playstatechanged");
        intentFilter.addAction("com.miui.player.playbackcomplete");
        intentFilter.addAction("com.miui.player.metachanged");
        intentFilter.addAction("com.miui.player.queuechanged");
        intentFilter.addAction("com.miui.player.refreshprogress");
        intentFilter.addAction("com.miui.player.play_mode_changed");
        UIHelper.registerReceiver(mActivity, mServiceReceiver, intentFilter);
    }

    /**
     * Also clears the helper's reference, which undoes the registration done in
     * onServiceConnected.
     */
    private void unregisterService() {
        UIHelper.unregisterReceiver(mActivity, mServiceReceiver);
        ServiceProxyHelper.setPlaybackService(mActivity, null);
    }

    @Override
    public void bindService(Activity activity, ServiceConnection conn) {
        if (mActivity != null) {
            MusicLog.i(TAG, "has bind");
            return;
        }
        mActivity = activity;
        MusicLog.i(TAG, "start bindService");
        registerService();
        mServiceConnectionCallback = conn;
        Intent intent = new Intent(mActivity, MediaPlaybackService.class);
        mActivity.startService(intent);
        mActivity.bindService(intent, mServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    public void unbindService() {
        if (mActivity != null) {
            mActivity.unbindService(mServiceConnection);
            unregisterService();
            mActivity = null;
            setService(null);
            MusicLog.i(TAG, "unbindService");
            // Only a warning: listeners are not cleared here, and the count is static, so
            // listeners held by other instances also keep it above zero.
            if (sListenerCount != 0) {
                MusicLog.e(TAG, "unbindService listener count is not 0");
            }
        }
    }

    @Override
    public void addPlayChangedListener(ServicePlayChangeListener listener) {
        if (!mPlayChangeListeners.contains(listener)) {
            ++sListenerCount;
            MusicLog.i(TAG, "addPlayChangedListener listener count is " + sListenerCount);
            mPlayChangeListeners.add(listener);
        }
        listener.onPlayChanged("com.miui.player.metachanged", null);
    }

    @Override
    public void removePlayChangedListener(ServicePlayChangeListener listener) {
        if (mPlayChangeListeners.remove(listener)) {
            --sListenerCount;
            MusicLog.i(TAG, "removePlayChangedListener listener count is " + sListenerCount);
        }
    }

    @Override
    public boolean hasService() {
        return getService() != null;
    }

    @Override
    public void markStartUI() {
        markStartUI(sBinder);
    }

    @Override
    public void markEndUI() {
        markEndUI(sBinder);
    }

    @Override
    public ServiceState getState() {
        return mPlayingState;
    }

    @Override
    public int getUpdateVersion() {
        return mPlayingState.getUpdateVersion();
    }

    @Override
    public boolean open(String[] list, QueueDetail queueDetail) {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.open: start");
                final boolean result = service.open(list, queueDetail);
                MusicLog.d(TAG, "service.open: end");
                return result;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "open", e);
            }
        }
        return false;
    }

    @Override
    public void setQueuePosition(int index) {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.setQueuePosition: start, position=" + index);
                service.setQueuePosition(index);
                MusicLog.d(TAG, "service.setQueuePosition: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "setQueuePosition", e);
            }
        }
    }

    @Override
    public int removeTracks(String[] ids) {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.removeTracks: start");
                int count = service.removeTracks(ids);
                MusicLog.d(TAG, "service.removeTracks: end, count=" + count);
                return count;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "removeTracks", e);
            }
        }
        return 0;
    }

    @Override
    public void moveQueueItem(int from, int to) {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.moveQueueItem: start, from=" + from + ", to=" + to);
                service.moveQueueItem(from, to);
                MusicLog.d(TAG, "service.moveQueueItem: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "moveQueueItem", e);
            }
        }
    }

    @Override
    public int getQueuePosition() {
        return mPlayingState.getQueuePosition();
    }

    @Override
    public int getQueueSize() {
        return mPlayingState.getQueueSize();
    }

    @Override
    public String[] getQueue() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.getQueue: start");
                String[] array = service.getQueue();
                MusicLog.d(TAG, "service.getQueue: end");
                return array;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "getQueue", e);
            }
        }
        return null;
    }

    @Override
    public void stop() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.stop: start");
                service.stop();
                MusicLog.d(TAG, "service.stop: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "stop", e);
            }
        }
    }

    @Override
    public void pause() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.pause: start");
                service.pause();
                MusicLog.d(TAG, "service.pause: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "pause", e);
            }
        }
    }

    @Override
    public void play() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.play: start");
                service.play();
                MusicLog.d(TAG, "service.play: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "play", e);
            }
        }
    }

    @Override
    public void prev() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.prev: start");
                service.prev();
                MusicLog.d(TAG, "service.prev: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "prev", e);
            }
        }
    }

    @Override
    public void next() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.next: start");
                service.next();
                MusicLog.d(TAG, "service.next: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "next", e);
            }
        }
    }

    @Override
    public void quit() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.quit: start");
                service.quit();
                MusicLog.d(TAG, "service.quit: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "quit", e);
            }
        }
    }

    @Override
    public long duration() {
        long duration = mPlayingState.getDuration();
        final IMediaPlaybackService service = getService();
        if (service != null && duration <= 0) {
            try {
                MusicLog.d(TAG, "service.duration: start");
                duration = service.duration();
                MusicLog.d(TAG, "service.duration: end, duration=" + duration);
                if (duration > 0) {
                    mPlayingState = mPlayingState.newBuilder().setDuration(duration).build();
                }
            } catch (RemoteException e) {
                MusicLog.e(TAG, "duration", e);
            }
        }
        return duration;
    }

    @Override
    public long position() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.position: start");
                final long position = service.position();
                MusicLog.d(TAG, "service.position: end, position=" + position);
                return position;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "position", e);
            }
        }
        return INVALID_POSITION;
    }

    @Override
    public void seek(long position) {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.seek: start, pos=" + position);
                service.seek(position);
                MusicLog.d(TAG, "service.seek: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "seek", e);
            }
        }
    }

    @Override
    public void backward() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.backward: start");
                service.backward();
                MusicLog.d(TAG, "service.backward: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "backward", e);
            }
        }
    }

    @Override
    public void forward() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.forward: start");
                service.forward();
                MusicLog.d(TAG, "service.forward: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "forward", e);
            }
        }
    }

    @Override
    public boolean isBlocking() {
        return mPlayingState.isBlocking();
    }

    @Override
    public boolean isBuffering() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.isBuffering: start");
                boolean isBuffering = service.isBuffering();
                MusicLog.d(TAG, "service.isBuffering: end, isBuffering=" + isBuffering);
                return isBuffering;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "isBuffering", e);
            }
        }
        return false;
    }

    @Override
    public long getBufferedPosition() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.getBufferedPosition: start");
                long bufferedPosition = service.getBufferedPosition();
                MusicLog.d(TAG, "service.getBufferedPosition: end, bufferedPosition=" + bufferedPosition);
                return bufferedPosition;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "getBufferedPosition", e);
            }
        }
        return 0;
    }

    @Override
    public float getBufferedPercent() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.getBufferedPercent: start");
                float bufferedPercent = service.getBufferedPercent();
                MusicLog.d(TAG, "service.getBufferedPercent: end, bufferedPercent=" + bufferedPercent);
                return bufferedPercent;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "getBufferedPercent", e);
            }
        }
        return 0.0f;
    }

    @Override
    public boolean isPlaying() {
        return mPlayingState.isPlaying();
    }

    @Override
    public String getGlobalId() {
        return mPlayingState.getSong().getGlobalId();
    }

    @Override
    public String getAudioId() {
        return mPlayingState.getSong().mId;
    }

    @Override
    public int getSource() {
        return mPlayingState.getSong().mSource;
    }

    @Override
    public String getTrackName() {
        return mPlayingState.getSong().mName;
    }

    @Override
    public String getAlbumId() {
        return mPlayingState.getSong().mAlbumId;
    }

    @Override
    public int getAlbumNO() {
        return mPlayingState.getSong().mAlbumNO;
    }

    @Override
    public String getAlbumName() {
        return mPlayingState.getSong().mAlbumName;
    }

    @Override
    public String getArtistId() {
        return mPlayingState.getSong().mArtistId;
    }

    @Override
    public String getArtistName() {
        return mPlayingState.getSong().mArtistName;
    }

    @Override
    public String getAbsolutePath() {
        return mPlayingState.getSong().mPath;
    }

    @Override
    public Song getSong() {
        return mPlayingState.getSong();
    }

    @Override
    public void setPlayMode(int shuffleMode, int repeatMode) {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.setPlayMode: start, shuffleMode=" + shuffleMode + ", repeatMode=" + repeatMode);
                service.setPlayMode(shuffleMode, repeatMode);
                MusicLog.d(TAG, "service.setPlayMode: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "setPlayMode", e);
            }
        }
    }

    @Override
    public int getShuffleMode() {
        MusicLog.i(TAG, "getShuffleMode");
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.getShuffleMode: start");
                int shuffleMode = service.getShuffleMode();
                MusicLog.d(TAG, "service.getShuffleMode: end, shuffleMode=" + shuffleMode);
                return shuffleMode;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "getShuffleMode", e);
            }
        }
        return 0;
    }

    @Override
    public int getRepeatMode() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.getRepeatMode: start");
                int repeatMode = service.getRepeatMode();
                MusicLog.d(TAG, "service.getRepeatMode: end, repeatMode=" + repeatMode);
                return repeatMode;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "getRepeatMode", e);
            }
        }
        return 0;
    }

    @Override
    public int getAudioSessionId() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.getAudioSessionId: start");
                int audioSessionId = service.getAudioSessionId();
                MusicLog.d(TAG, "service.getAudioSessionId: end, audioSessionId=" + audioSessionId);
                return audioSessionId;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "getAudioSessionId", e);
            }
        }
        return 0;
    }

    @Override
    public void updateEqualizerBands(int[] bands) {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.updateEqualizerBands: start");
                service.updateEqualizerBands(bands);
                MusicLog.d(TAG, "service.updateEqualizerBands: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "updateEqualizerBands", e);
            }
        }
    }

    @Override
    public void scanFiles(String[] files, String[] rootDirs) {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.scanFiles: start");
                service.scanFiles(files, rootDirs);
                MusicLog.d(TAG, "service.scanFiles: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "scanFiles", e);
            }
        }
    }

    @Override
    public int getQueueType() {
        return mPlayingState.getQueueType();
    }

    @Override
    public String getQueueName() {
        return mPlayingState.getQueueName();
    }

    @Override
    public String getQueueId() {
        return mPlayingState.getQueueId();
    }

    @Override
    public String getQueueTraceId() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.getQueueTraceId: start");
                String queueTraceId = service.getQueueTraceId();
                MusicLog.d(TAG, "service.getQueueTraceId: end, queueTraceId=" + queueTraceId);
                return queueTraceId;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "getQueueTraceId", e);
            }
        }
        return null;
    }

    @Override
    public String getShowLink() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.getShowLink: start");
                String showLink = service.getShowLink();
                MusicLog.d(TAG, "service.getShowLink: end, showLink=" + showLink);
                return showLink;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "getShowLink", e);
            }
        }
        return null;
    }

    @Override
    public void reload() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.reload: start");
                service.reload();
                MusicLog.d(TAG, "service.reload: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "reload", e);
            }
        }
    }

    @Override
    public String getBitRates() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.getBitRates: start");
                String bitRates = service.getBitRates();
                MusicLog.d(TAG, "service.getBitRates: end, bitRates=" + bitRates);
                return bitRates;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "getBitRates", e);
            }
        }
        return null;
    }

    @Override
    public void setSleepInMinutes(long minutes) {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.setSleepInMinutes: start, minutes=" + minutes);
                service.setSleepInMinutes(minutes);
                MusicLog.d(TAG, "service.setSleepInMinutes: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "setSleepInMinutes", e);
            }
        }
    }

    @Override
    public long getSleepRemainTime() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.getSleepRemainTime: start");
                long time = service.getSleepRemainTime();
                MusicLog.d(TAG, "service.getSleepRemainTime: end, sleepRemainTime=" + time);
                return time;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "getSleepRemainTime", e);
            }
        }
        return 0;
    }

    @Override
    public boolean isSleepModeEnabled() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.isSleepModeEnabled: start");
                boolean enabled = service.isSleepModeEnabled();
                MusicLog.d(TAG, "service.isSleepModeEnabled: end, isSleepModeEnabled=" + enabled);
                return enabled;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "isSleepModeEnabled", e);
            }
        }
        return false;
    }

    @Override
    public boolean isSongFromNext() {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.isSongFromNext: start");
                boolean songFromNext = service.isSongFromNext();
                MusicLog.d(TAG, "service.isSongFromNext: end, isSongFromNext=" + songFromNext);
                return songFromNext;
            } catch (RemoteException e) {
                MusicLog.e(TAG, "isSongFromNext", e);
            }
        }
        return false;
    }

    @Override
    public void markStartUI(IBinder uiBinder) {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.markStartUI: start");
                service.markStartUI(uiBinder);
                MusicLog.d(TAG, "service.markStartUI: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "markStartUI", e);
            }
        }
    }

    @Override
    public void markEndUI(IBinder uiBinder) {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                MusicLog.d(TAG, "service.markEndUI: start");
                service.markEndUI(uiBinder);
                MusicLog.d(TAG, "service.markEndUI: end");
            } catch (RemoteException e) {
                MusicLog.e(TAG, "markEndUI", e);
            }
        }
    }

    @Override
    public IBinder asBinder() {
        MusicLog.d(TAG, "asBinder");
        return null;
    }

    @Override
    public Intent getIntent(String action, String flag) {
        final IMediaPlaybackService service = getService();
        if (service != null) {
            try {
                return service.getIntent(action, flag);
            } catch (RemoteException e) {
                MusicLog.e(TAG, "getIntent", e);
            }
        }
        return null;
    }

    /**
     * Takes the static lock, so a binder set here is seen by any thread's next getService call.
     */
    public void setService(IMediaPlaybackService service) {
        synchronized (SERVICE_INSTANCE_LOCK) {
            mService = service;
        }
    }

    /**
     * Callers copy the result into a local before the null check, so a concurrent setService(null)
     * cannot clear it between the check and the call.
     */
    public IMediaPlaybackService getService() {
        synchronized (SERVICE_INSTANCE_LOCK) {
            return mService;
        }
    }

    @Override
    public void destroy() {
        unbindService();
    }
}
