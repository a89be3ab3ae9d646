/*
 * Runs music playback as an Android service. It keeps a queue of global ids, opens the queue's
 * current id into an asynchronous player backed by a local caching proxy, and turns start intents,
 * command broadcasts and binder calls into transport actions. Control mostly runs through
 * openCurrent (load the song sheet, set the data source, broadcast metadata) and then play
 * (register the focus guard, prepare or resume, mark playing). onPlayStateChanged keeps the wake
 * and wifi locks, play-time marks, the idle stop and the foreground notification in step with
 * that. The opened id, the playing flag, the pending seek and the update version are guarded by
 * the service's monitor, and background tasks take that same monitor before touching them. Queue
 * and status changes are saved to preferences and sent out as package-local broadcasts, each
 * carrying a full status snapshot.
 */
package com.miui.player.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.audiofx.Equalizer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.miui.player.component.ServiceIntentHandler;
import com.miui.player.content.Filter;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.content.Sources;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.content.toolbox.PresetMusicHelper;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.meta.ImageManager;
import com.miui.player.notification.NotificationHelper;
import com.miui.player.scanner.FileScanHelper;
import com.miui.player.vip.AccountPermissionHelper;
import com.xiaomi.music.asyncplayer.AsyncAudioPlayer;
import com.xiaomi.music.asyncplayer.AudioPlayer;
import com.xiaomi.music.asyncplayer.RemoteProxyPlayer;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongList;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.NotificationInfo;
import com.xiaomi.music.util.UIHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback service. It owns the queue (NowplayingQueue) and the player (AsyncAudioPlayer over
 * RemoteProxyPlayer with AggregatePlayStrategy), holds the wake and wifi locks while playing,
 * guards the audio focus through AutoPauseManager, keeps the notification and the foreground
 * state, runs the sleep timer and sends the status broadcasts that MediaPlaybackServiceProxy, the
 * widgets and the hybrid pages read. Clients bind to it through ServiceStub or start it with the
 * actions handled in handleCommand. The player's callbacks come on the main thread holding this
 * object's monitor, and the public methods take the same monitor.
 */
public class MediaPlaybackService extends Service {
    private static final String TAG = "MediaPlaybackService";

    private static final int NOTIFICATION_ID = NotificationHelper.PLAYBACKSERVICE_NOTIFICATION;
    /**
     * Local port written into the proxy player's config.
     */
    private static final int PROXY_PORT = 3000;
    private static final int MAX_CACHE_NUM = 20;
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes; the int product fits below Integer.MAX_VALUE before
     * it widens to long.
     */
    private static final long MAX_CACHE_SIZE = 200 * 1024 * 1024;
    /**
     * Milliseconds moved by forward() and backward(); backward clamps at 0 itself, while the upper
     * clamp happens in seek() once the track is prepared.
     */
    private static final long SEEK_STEP = 5000;
    /**
     * One minute without playback and without a bound client before mIdleStop calls stopSelf.
     */
    private static final long IDLE_DELAY = 60 * 1000;
    /**
     * Preference key for the last position; saveQueue writes it on every save and onCreate reads
     * it back.
     */
    private static final String PREF_SEEK_POSITION = "seek_position";

    /**
     * True while the service runs in the foreground; a background startService is refused on O and
     * later unless it does.
     */
    public static boolean sHasStartForeground;

    /**
     * Album art at a quarter of the screen width. loadAlbumBitmap's background task sets it only
     * while the same Song is still current; it is null until loaded or when nothing is found.
     */
    Bitmap mAlbumBitmap;
    /**
     * Set when the current track is prepared; only then do duration() and position() ask the
     * player.
     */
    boolean mDurationPositionEnable;

    private UIHandler mHandler;
    private BaseQueue mQueue;
    private AsyncAudioPlayer mPlayer;
    private PlayerListener mPlayerListener;
    private NotificationBuilder mNotificationBuilder;
    private SleepModeManager mSleepModeManager;
    private TotalTimeCollector mTimeCollector;
    private WakeLockHolder mWakeLockHolder;
    private WifiLockHolder mWifiLockHolder;
    private AutoPauseManager mAutoPauseManager;
    private ServiceStub mBinder;
    private Equalizer mEqualizer;

    private Song mSong;
    /**
     * The id the player holds. It can differ from mQueue.peek() until openCurrent runs, which is
     * why play() compares the two.
     */
    private String mOpenedId;
    private boolean mIsPlaying;
    /**
     * -1 means no pending seek. Otherwise it is a position requested before the track was
     * prepared; play() applies it and position() reports it meanwhile.
     */
    private long mPendingSeek = -1;
    /**
     * Raised on queue changes and on track, art and tag changes, and carried in every status
     * broadcast as update_version.
     */
    private int mUpdateVersion;
    private boolean mCheckVip = true;
    /**
     * Set only by an openList with the CLEAR action; fetchMoreIfNeeded uses it to append further
     * pages.
     */
    private SongFetcher mSongFetcher;
    private boolean mSongFromNext;
    private boolean mServiceInUse;
    /**
     * The latest startId. It is passed to stopSelf so that a newer start request keeps the service
     * alive.
     */
    private int mServiceStartId = -1;

    /**
     * Runs on the main looper after IDLE_DELAY. It rechecks under the monitor because playback or
     * a bind may have begun since it was posted.
     */
    private final Runnable mIdleStop = new Runnable() {
        @Override
        public void run() {
            synchronized (MediaPlaybackService.this) {
                if (!mIsPlaying && !mServiceInUse) {
                    MusicLog.i(TAG, "stop idle service");
                    stopSelf(mServiceStartId);
                }
            }
        }
    };

    private final AudioPlayer.OnCompletedListener mCompletedListener = new AudioPlayer.OnCompletedListener() {
        @Override
        public void onCompleted(String id) {
            MusicLog.i(TAG, "play completed, id=" + id);
            // A completion for an id other than the opened one, such as a late callback after the
            // user switched songs, is ignored.
            if (!TextUtils.equals(id, mOpenedId)) {
                return;
            }
            mDurationPositionEnable = false;
            // next(false) lets the repeat mode choose. Unlike next(boolean), this path does not
            // stop the player, which has already finished; the current song is reopened unprepared
            // and a playbackcomplete broadcast follows.
            if (mQueue.next(false) == null) {
                // the end of the queue in repeat mode 2
                onPlayStateChanged(false);
                openCurrent();
                notifyChange("com.miui.player.playbackcomplete");
                return;
            }
            mSongFromNext = true;
            openCurrent();
            play();
            // Reaching the last song of a paged list may load the next page in the background.
            fetchMoreIfNeeded();
        }
    };

    private final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // handleCommand is synchronized, so broadcast commands take the same monitor as binder
            // calls.
            handleCommand(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        MusicLog.i(TAG, "onCreate");
        mHandler = new UIHandler(this, Looper.getMainLooper());
        // The queue is restored from preferences before the player exists, so the openCurrent call
        // at the end can open the saved current song.
        mQueue = BaseQueue.reloadQueue(PreferenceCache.get(this), mHandler);

        // One strategy instance goes both into the proxy config and into the proxy callback.
        AggregatePlayStrategy strategy = new AggregatePlayStrategy();
        RemoteProxyPlayer.PlayerConfig config = new RemoteProxyPlayer.PlayerConfig();
        config.mPort = PROXY_PORT;
        config.mMaxCacheNum = MAX_CACHE_NUM;
        config.mMaxCacheSize = MAX_CACHE_SIZE;
        config.mStrategy = strategy;
        // Status uploads are only logged.
        config.mUploader = status -> MusicLog.i(TAG, "play status, id=" + status.mId + ", state=" + status.mState);
        config.mCallback = new MusicProxyServerCallback(this, strategy);
        config.mCacheDir = new File(getCacheDir(), "song_cache");
        // The asynchronous wrapper drives the proxy player. PlayerListener takes the prepared,
        // error, block and seek callbacks, and completion is handled by mCompletedListener in this
        // class.
        mPlayer = new AsyncAudioPlayer(this, new RemoteProxyPlayer(this, config));
        mPlayerListener = new PlayerListener(this);
        mPlayer.setOnPreparedListener(mPlayerListener);
        mPlayer.setOnErrorListener(mPlayerListener);
        mPlayer.setOnBlockChangedListener(mPlayerListener);
        mPlayer.setOnSeekedListener(mPlayerListener);
        mPlayer.setOnCompletedListener(mCompletedListener);

        mNotificationBuilder = new NotificationBuilder(this);
        mSleepModeManager = new SleepModeManager(this);
        mTimeCollector = new TotalTimeCollector();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off while playing;
        // onPlayStateChanged acquires and releases it.
        mWakeLockHolder = new WakeLockHolder(pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG));
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The wifi lock is taken only for online ids; see onPlayStateChanged.
        mWifiLockHolder = new WifiLockHolder(wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG));
        // Focus-driven pauses and resumes go through the service's own synchronized methods, so
        // they update state and broadcasts just as user actions do.
        mAutoPauseManager = new AutoPauseManager(this, new AutoPauseManager.Player() {
            @Override
            public boolean isPlaying() {
                return MediaPlaybackService.this.isPlaying();
            }

            @Override
            public void pause() {
                MediaPlaybackService.this.pause();
            }

            @Override
            public void play() {
                MediaPlaybackService.this.play();
            }
        });
        mBinder = new ServiceStub(this);

        // Only these five actions arrive by broadcast. Every other action in handleCommand reaches
        // it through onStartCommand.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miui.player.musicservicecommand");
        filter.addAction("com.miui.player.seek");
        filter.addAction("com.miui.player.SLEEP_MODE_FIRE");
        filter.addAction("com.miui.player.requestprogresswidget");
        filter.addAction("com.miui.player.SONG_INFO_CHANGE");
        registerReceiver(mCommandReceiver, filter);

        synchronized (this) {
            // the restored song resumes where it was left
            long seekPosition = PreferenceCache.get(this).getLong(PREF_SEEK_POSITION, 0);
            openCurrent();
            // Set after openCurrent, because openCurrent resets mPendingSeek to -1 when the id
            // differs from mOpenedId, which is still null here.
            mPendingSeek = seekPosition;
        }
        // A service that is created but neither played nor bound stops after IDLE_DELAY.
        mHandler.postDelayed(mIdleStop, IDLE_DELAY);
    }

    @Override
    public void onDestroy() {
        MusicLog.i(TAG, "onDestroy");
        synchronized (this) {
            // The queue is saved first, while position() can still ask the player, before the
            // player is released below.
            saveQueue(true);
            mAutoPauseManager.unregister();
            onPlayStateChanged(false);
            mPlayer.release();
            if (mEqualizer != null) {
                mEqualizer.release();
            }
        }
        // The receiver, pending idle stop and posted error reports are cleared before the
        // notification is removed.
        unregisterReceiver(mCommandReceiver);
        mHandler.removeCallbacksAndMessages(null);
        stopForeground(true);
        sHasStartForeground = false;
        NotificationHelper.cancelNotification(this, NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        mServiceInUse = true;
        // Binding cancels the idle stop. onUnbind returns true, so later binds arrive through
        // onRebind, which does the same.
        mHandler.removeCallbacks(mIdleStop);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mServiceInUse = true;
        mHandler.removeCallbacks(mIdleStop);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mServiceInUse = false;
        // mIdleStop still checks mIsPlaying, so an unbind during playback does not stop the
        // service.
        scheduleIdleStop();
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before anything else, so stopSelf in mIdleStop refers to the newest start.
        mServiceStartId = startId;
        if (intent != null) {
            // started with startForegroundService: it must go to the foreground at once
            if (intent.getBooleanExtra("IS_STARTED_BY_FOREGROUND", false)) {
                synchronized (this) {
                    startForegroundNow();
                }
            }
            handleCommand(intent);
            synchronized (this) {
                // The foreground state is matched to the outcome of the command. If nothing is
                // playing, a foreground state started above is dropped and the notification stays
                // detachable.
                updateForeground();
            }
        }
        // Each start re-arms the idle stop; mIdleStop decides at run time whether to stop.
        scheduleIdleStop();
        // Sticky: after a kill the system may recreate the service with a null intent, which the
        // null check above handles.
        return START_STICKY;
    }

    private void scheduleIdleStop() {
        mHandler.removeCallbacks(mIdleStop);
        mHandler.postDelayed(mIdleStop, IDLE_DELAY);
    }

    /**
     * The start actions and the command broadcasts.
     */
    synchronized void handleCommand(Intent intent) {
        String action = intent.getAction();
        MusicLog.i(TAG, "handleCommand, action=" + action + ", command=" + intent.getStringExtra("command"));
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.miui.player.OPEN_LIST": {
                ArrayList<String> ids = intent.getStringArrayListExtra("global_id_array_list");
                QueueDetail detail = intent.getParcelableExtra("queue_detail");
                Bundle callback = intent.getBundleExtra("callback");
                boolean checkVip = intent.getBooleanExtra("check_vip", true);
                int shuffleMode = intent.getIntExtra("shuffle_mode", -1);
                SongFetcher fetcher = intent.getParcelableExtra("song_fetcher");
                // Without ids nothing changes, not even the shuffle mode.
                if (ids == null) {
                    return;
                }
                // An absent extra gives -1, which keeps the shuffle mode. The repeat mode is
                // passed back unchanged.
                if (shuffleMode >= 0) {
                    setPlayMode(shuffleMode, getRepeatMode());
                }
                // The song is played only when openList accepted the list and autoplay is set.
                if (openList(ids.toArray(new String[ids.size()]), detail, callback, checkVip, fetcher)
                        && intent.getBooleanExtra("autoplay", false)) {
                    play();
                }
                break;
            }
            case "com.miui.player.musicservicecommand":
                handleServiceCommand(intent.getStringExtra("command"), intent);
                break;
            case "com.miui.player.SONG_INFO_CHANGE": {
                // an edit of the open song's tags (ModifyInfoFragment) reaches now playing
                ArrayList<String> ids = intent.getStringArrayListExtra("global_ids");
                if (ids != null && ids.contains(getGlobalId())) {
                    reload();
                }
                break;
            }
            case "com.miui.player.musicservicecommand.togglepause":
            case "service.togglepause.unremove_notification":
                handleServiceCommand("togglepause", intent);
                break;
            case "com.miui.player.musicservicecommand.previous":
                handleServiceCommand("previous", intent);
                break;
            case "com.miui.player.musicservicecommand.next":
                handleServiceCommand("next", intent);
                break;
            case "com.miui.player.musicservicecommand.change_mode":
                changeMode(intent.getStringExtra("play_mode"));
                break;
            case "com.miui.player.seek":
                // A seek aimed at a song other than the opened one is dropped.
                if (TextUtils.equals(intent.getStringExtra("globalId"), getGlobalId())) {
                    seek(intent.getLongExtra("seek_position", 0));
                }
                break;
            case "com.miui.player.SLEEP_MODE_FIRE":
                MusicLog.i(TAG, "sleep mode fire");
                // The timer is reset to zero before playback pauses.
                mSleepModeManager.setTimeInMinutes(0);
                pause();
                break;
            case "com.miui.player.requeststatus": {
                // Replies with a full status snapshot under the metachanged action and echoes the
                // init-widget flag, so the asking widget can tell its own request apart.
                Intent status = getIntent("requeststatus", "com.miui.player.metachanged");
                status.putExtra("intent_extra_is_init_widget", intent.getBooleanExtra("intent_extra_is_init_widget", false));
                sendBroadcast(status);
                break;
            }
            case "com.miui.player.requestprogresswidget": {
                Intent progress = new Intent("com.miui.player.refreshprogresswidget");
                progress.setPackage(getPackageName());
                // Both values come from the song sheet until the track is prepared; see position()
                // and duration().
                progress.putExtra("position", position());
                progress.putExtra("duration", duration());
                sendBroadcast(progress);
                break;
            }
            case "com.miui.player.request_language_changed":
                // the artist shown for unknown artists follows the locale
                if (mNotificationBuilder.hasNotification()) {
                    updateNotification();
                }
                break;
            case "com.miui.player.delete_notification":
                mNotificationBuilder.onDeleteNotification();
                break;
            case "com.miui.player.play_music":
                ServiceIntentHandler.handleServiceIntent(intent);
                break;
            case "com.miui.player.load_preset_music":
                loadPresetMusic();
                break;
            default:
                break;
        }
    }

    private void handleServiceCommand(String command, Intent intent) {
        if (command == null) {
            return;
        }
        switch (command) {
            case "next":
                next();
                break;
            case "previous":
                prev();
                break;
            case "play":
                play();
                break;
            case "pause":
                pause();
                break;
            case "togglepause":
                // mIsPlaying is true while a song is still preparing, so a toggle during buffering
                // pauses and cancels the start.
                if (isPlaying()) {
                    pause();
                } else {
                    play();
                }
                break;
            case "stop":
                stop();
                break;
            case "backword":
                backward();
                break;
            case "forward":
                forward();
                break;
            case "reset":
                // the list being played was deleted
                stop();
                // Clearing the queue and reopening leaves openCurrent with a null id: the player
                // is stopped, the song is cleared and the empty state is broadcast.
                mQueue.clear();
                mQueue.mQueueDetail = QueueDetail.getDefault();
                mUpdateVersion++;
                saveQueue(true);
                openCurrent();
                notifyChange("com.miui.player.queuechanged");
                break;
            default:
                // toggleHiFi is handled by each player's HifiHelper
                break;
        }
    }

    /**
     * play_mode is PlayModeManager's mode string of the widget's play-mode button.
     */
    private void changeMode(String playMode) {
        // Maps to (shuffle, repeat): repeat_current gives (0,1), shuffle_all gives (1,0), play_all
        // gives (0,2), and anything else, including null, gives (0,0).
        if ("repeat_current".equals(playMode)) {
            setPlayMode(0, 1);
        } else if ("shuffle_all".equals(playMode)) {
            setPlayMode(1, 0);
        } else if ("play_all".equals(playMode)) {
            setPlayMode(0, 2);
        } else {
            setPlayMode(0, 0);
        }
    }

    /**
     * The preset songs (see MusicDBUpgradeHelper.initPresetMusicPlaylist) fill the queue when it
     * is empty, without playing.
     */
    private void loadPresetMusic() {
        // A quick check without the monitor; the background task checks emptiness again under the
        // monitor, because a list may have been opened meanwhile.
        if (mQueue.size() > 0) {
            return;
        }
        AsyncTaskExecutor.execute(() -> {
            String[] ids = PresetMusicHelper.getInstance().getGlobalIds(this);
            MusicLog.i(TAG, "load preset music, count=" + ids.length);
            if (ids.length > 0) {
                // Inside the lambda, this is the service, so this takes the same monitor as the
                // public methods.
                synchronized (this) {
                    if (mQueue.size() == 0) {
                        // Opened with a local detail, no VIP check and no fetcher, and not played.
                        openList(ids, QueueDetail.getLocal(), null, false, null);
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // queue

    public synchronized int getUpdateVersion() {
        return mUpdateVersion;
    }

    /**
     * Puts the list into the queue as detail.action says (CLEAR by default: the queue becomes the
     * list and starts at detail.start). Returns false when the queue did not change. A new current
     * song is opened but not played; callers play() it. check_vip applies to the songs opened from
     * now on.
     */
    public synchronized boolean openList(String[] list, QueueDetail detail, Bundle callback, boolean checkVip,
                                         SongFetcher fetcher) {
        // A null or empty list is refused before any state changes.
        if (list == null || list.length == 0) {
            return false;
        }
        if (detail == null) {
            detail = QueueDetail.getDefault();
        }
        MusicLog.i(TAG, "openList, size=" + list.length + ", type=" + detail.type + ", action=" + detail.action);
        // Captured before the queue changes, to decide at the end whether the current song must be
        // reopened.
        String oldId = getGlobalId();
        // When setAudioIds reports no change, the method returns before anything is saved or
        // broadcast.
        if (!mQueue.setAudioIds(list, detail.start, detail.action, null)) {
            return false;
        }
        // Only a replacing list takes over the queue detail and the fetcher; appended lists keep
        // the previous ones.
        if (detail.action == QueueDetail.AddAction.CLEAR) {
            mQueue.mQueueDetail = detail;
            mSongFetcher = fetcher;
        }
        mCheckVip = checkVip;
        mUpdateVersion++;
        saveQueue(true);
        notifyChange("com.miui.player.queuechanged");
        // The current song is reopened only when the queue's current id changed, so appending to a
        // playing queue does not interrupt it.
        if (!TextUtils.equals(oldId, mQueue.peek())) {
            mSongFromNext = false;
            openCurrent();
        }
        return true;
    }

    public synchronized void setQueuePosition(int index) {
        // Only an accepted position opens and plays the song.
        if (mQueue.setPosition(index)) {
            mSongFromNext = false;
            openCurrent();
            play();
        }
    }

    public synchronized int removeTracks(String[] files) {
        String oldId = getGlobalId();
        // The update version and the broadcast move only when something was removed.
        int count = mQueue.remove(files);
        if (count > 0) {
            mUpdateVersion++;
            if (!TextUtils.equals(oldId, mQueue.peek())) {
                // Captured before stop, which clears mIsPlaying.
                boolean wasPlaying = mIsPlaying;
                // With an empty queue, the notification and focus go too. Example: removing the
                // only song stops, drops the notification and opens null; removing the playing
                // song from three stops, opens the new current and resumes it.
                stop(mQueue.size() == 0, mQueue.size() == 0);
                openCurrent();
                if (wasPlaying && mQueue.size() > 0) {
                    play();
                }
            }
            notifyChange("com.miui.player.queuechanged");
        }
        return count;
    }

    public synchronized void moveQueueItem(int from, int to) {
        // Moving never reopens the current song; only listeners are told about the new order.
        if (mQueue.move(from, to)) {
            mUpdateVersion++;
            notifyChange("com.miui.player.queuechanged");
        }
    }

    public synchronized String[] getQueue() {
        return mQueue.getQueue();
    }

    public synchronized int getQueuePosition() {
        return mQueue.position();
    }

    public synchronized int getQueueSize() {
        return mQueue.size();
    }

    public synchronized int getQueueType() {
        return mQueue.getType();
    }

    public synchronized String getQueueId() {
        return mQueue.getId();
    }

    public synchronized String getQueueName() {
        return mQueue.getName();
    }

    @Deprecated
    public synchronized String getQueueTraceId() {
        return mQueue.getQueueDetail().traceId;
    }

    /**
     * shuffleMode comes first, as PlayModeManager and the proxy pass it.
     */
    public synchronized void setPlayMode(int shuffleMode, int repeatMode) {
        boolean changed = mQueue.setShuffleMode(shuffleMode);
        // Both setters run, and one combined flag decides whether to save and broadcast.
        changed |= mQueue.setRepeatMode(repeatMode);
        if (changed) {
            mQueue.saveMode();
            notifyChange("com.miui.player.play_mode_changed");
            // The mode can change which song comes next, so the prefetch is re-evaluated.
            prefetchNext();
        }
    }

    public synchronized int getRepeatMode() {
        return mQueue.getRepeatMode();
    }

    public synchronized int getShuffleMode() {
        return mQueue.getShuffleMode();
    }

    private void saveQueue(boolean full) {
        SharedPreferences.Editor editor = PreferenceCache.get(this).edit();
        // A full save also writes the encoded queue detail. Both kinds store position(): the
        // player's position when prepared, otherwise the pending seek or 0.
        if (full) {
            editor.putString(BaseQueue.PREF_QUEUE_DETAIL, mQueue.encode());
        }
        mQueue.save(full, editor);
        editor.putLong(PREF_SEEK_POSITION, position());
        // apply() writes to disk asynchronously, so this is cheap on the main thread.
        editor.apply();
    }

    // ---------------------------------------------------------------------------------------
    // transport

    /**
     * Makes the queue's current song the one the service shows and the player holds, without
     * preparing or playing it. play() does that.
     */
    void openCurrent() {
        // Not synchronized itself. Each caller holds the monitor, and onCreate wraps its call
        // explicitly.
        String id = mQueue.peek();
        MusicLog.i(TAG, "openCurrent, id=" + id);
        // A pending seek survives only when the same id is reopened.
        if (!TextUtils.equals(id, mOpenedId)) {
            mPendingSeek = -1;
        }
        // Drops the listener's buffering state for the previous song, so its late prepare cannot
        // start playback.
        mPlayerListener.stop();
        mDurationPositionEnable = false;
        if (mIsPlaying) {
            // the player drops the song it had; play() starts the new one
            onPlayStateChanged(false);
        }
        // Any prefetched next song is discarded; prefetchNext decides again after buffering
        // starts.
        mPlayer.abandonNext();
        if (id == null) {
            mPlayer.stop();
            mOpenedId = null;
            mSong = null;
        } else {
            mOpenedId = id;
            // loadSong queries the audios table on the calling thread and never returns null.
            mSong = loadSong(id);
            // The source is set but not prepared; play() sets it again right before prepare().
            mPlayer.setDataSource(id, null);
        }
        // A light save records the new queue position.
        saveQueue(false);
        loadAlbumBitmap();
        // meta_changed_track raises mUpdateVersion and refreshes an existing notification.
        notifyMetaChange("meta_changed_track");
    }

    /**
     * Plays the current song, preparing it first when needed; while it prepares isPlaying() is
     * already true and isBuffering() tells the two apart.
     */
    public synchronized void play() {
        String id = mQueue.peek();
        if (id == null) {
            MusicLog.w(TAG, "play, empty queue");
            return;
        }
        // Registered on every play; stop(…, true) and onDestroy unregister it.
        mAutoPauseManager.register();
        if (!TextUtils.equals(id, mOpenedId)) {
            // Covers a queue that moved without openCurrent, so the player holds the right id.
            openCurrent();
        }
        // A prepared track only needs to resume.
        if (mDurationPositionEnable) {
            mPlayer.start();
            onPlayStateChanged(true);
            notifyChange("com.miui.player.playstatechanged");
            return;
        }
        // Playing is marked before preparation ends, so the locks and the foreground state are
        // held while buffering.
        onPlayStateChanged(true);
        // A prepare already in flight for this id only needs play-after-buffer set; a second
        // prepare is avoided.
        if (mPlayerListener.isBuffering(id)) {
            mPlayerListener.setPlayAfterBuffer(true);
        } else {
            mPlayerListener.init(id);
            mPlayerListener.setPlayAfterBuffer(true);
            // With mCheckVip false the check is skipped; 0 means the song may play.
            final int vipCode = mCheckVip ? checkVip(id) : 0;
            if (vipCode != 0) {
                // reported like a player error, after this call returns, so that a skip to the
                // next song counts as one more failure
                mHandler.post(() -> mPlayerListener.onError(id, Integer.MAX_VALUE, vipCode));
            } else {
                mPlayer.setDataSource(id, null);
                mPlayer.prepare();
                // 0 and -1 both skip the seek, so a saved position of 0 starts from the beginning.
                if (mPendingSeek > 0) {
                    mPlayer.seekTo((int) mPendingSeek);
                }
            }
        }
        // From here on, position() reports 0 until the player reports the track prepared.
        mPendingSeek = -1;
        notifyChange("com.miui.player.playstatechanged");
        // meta_changed_buffer does not raise mUpdateVersion; in notifyChange it triggers
        // prefetchNext.
        notifyMetaChange("meta_changed_buffer");
    }

    public synchronized void pause() {
        // Cancels a pending start, so a song still buffering does not begin when it becomes ready.
        mPlayerListener.setPlayAfterBuffer(false);
        // Only a prepared player has something to pause.
        if (mDurationPositionEnable) {
            mPlayer.pause();
        }
        onPlayStateChanged(false);
        // Saves the position paused at, so a restart resumes from it.
        saveQueue(false);
        notifyChange("com.miui.player.playstatechanged");
    }

    public synchronized void stop() {
        stop(true, true);
        notifyChange("com.miui.player.playstatechanged");
    }

    /**
     * Stops the player and leaves the current song unprepared. removeStatusIcon also takes the
     * notification away; abandonFocus gives the audio focus back.
     */
    synchronized void stop(boolean removeStatusIcon, boolean abandonFocus) {
        MusicLog.i(TAG, "stop, removeStatusIcon=" + removeStatusIcon);
        mPlayer.stop();
        mPlayerListener.stop();
        // After this, duration() and position() fall back to the song sheet and the pending seek.
        mDurationPositionEnable = false;
        onPlayStateChanged(false);
        if (abandonFocus) {
            mAutoPauseManager.unregister();
        }
        if (removeStatusIcon) {
            // Removes the foreground notification together with the foreground state.
            stopForeground(true);
            sHasStartForeground = false;
            NotificationHelper.cancelNotification(this, NOTIFICATION_ID);
            mNotificationBuilder.onDeleteNotification();
        }
    }

    public synchronized void next() {
        next(true);
    }

    /**
     * Moves on and plays. force is a skip by the user or after an error; without it the repeat
     * mode decides, and the end of a queue in repeat mode 2 stops.
     */
    synchronized void next(boolean force) {
        // A null result means the repeat mode ended playback.
        String id = mQueue.next(force);
        if (id == null) {
            // The notification and focus are kept; the current song is reopened unprepared and
            // playbackcomplete is sent.
            stop(false, false);
            openCurrent();
            notifyChange("com.miui.player.playbackcomplete");
            return;
        }
        mSongFromNext = true;
        openCurrent();
        play();
        fetchMoreIfNeeded();
    }

    public synchronized void prev() {
        // With no earlier song, prev() returns null and playback is left untouched.
        if (mQueue.prev() != null) {
            mSongFromNext = false;
            openCurrent();
            play();
        }
    }

    public synchronized void quit() {
        MusicLog.i(TAG, "quit");
        // Saved before stop, because after stop position() drops to the pending seek or 0.
        saveQueue(true);
        stop(true, true);
        notifyChange("com.miui.player.playstatechanged");
        // stopSelf() ignores start ids; bound clients still keep the service alive until they
        // unbind.
        stopSelf();
    }

    public synchronized void seek(long pos) {
        // Before prepare, the position is only remembered. Example: seek(30000) on an unprepared
        // song makes position() return 30000 until play() hands it to the player.
        if (!mDurationPositionEnable) {
            mPendingSeek = pos;
            notifyChange("com.miui.player.refreshprogress");
            return;
        }
        long duration = duration();
        // Clamped to [0, duration]: with a duration of 200000, a request of 205000 becomes 200000
        // and -1000 becomes 0. The int cast holds positions up to about 24.8 days.
        mPlayer.seekTo((int) Math.max(0, Math.min(pos, duration)));
    }

    public synchronized void backward() {
        // Example: at 3000 ms, 3000 - 5000 is clamped to 0.
        seek(Math.max(0, position() - SEEK_STEP));
    }

    public synchronized void forward() {
        // The upper clamp happens in seek() once the track is prepared.
        seek(position() + SEEK_STEP);
    }

    public synchronized long duration() {
        if (mDurationPositionEnable) {
            return mPlayer.getDuration();
        }
        // The duration stored in the song sheet, or 0 without a song.
        return mSong != null ? mSong.mDuration : 0;
    }

    public synchronized long position() {
        if (mDurationPositionEnable) {
            return mPlayer.getPosition();
        }
        // The pending seek, or 0 when it is -1.
        return Math.max(mPendingSeek, 0);
    }

    public synchronized float getBufferedPercent() {
        return mPlayer.getBufferedPercent();
    }

    public synchronized long getBufferedPosition() {
        // getBufferedPercent() times duration(), truncated to long.
        return (long) (getBufferedPercent() * duration());
    }

    public synchronized boolean isPlaying() {
        // True from play() on, including while the song is still preparing.
        return mIsPlaying;
    }

    public synchronized boolean isBlocking() {
        return mPlayer.isBlocked();
    }

    public synchronized boolean isBuffering() {
        return mPlayerListener.isBuffering(getGlobalId());
    }

    public synchronized boolean isSongFromNext() {
        return mSongFromNext;
    }

    public synchronized int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }

    /**
     * bands are the levels, in millibels, of the equalizer's bands in order.
     */
    public synchronized void updateEqualizerBands(int[] bands) {
        if (bands == null) {
            return;
        }
        if (mEqualizer == null) {
            // Created lazily on the player's current session at priority 0, then kept for later
            // calls and released in onDestroy.
            mEqualizer = new Equalizer(0, getAudioSessionId());
        }
        // Levels beyond the device's band count are ignored; when fewer levels are given, the
        // remaining bands keep their settings.
        int count = Math.min(bands.length, mEqualizer.getNumberOfBands());
        for (short i = 0; i < count; i++) {
            mEqualizer.setBandLevel(i, (short) bands[i]);
        }
        // Enabled on every call, even when no band changed.
        mEqualizer.setEnabled(true);
    }

    /**
     * The song sheet of the current song again, e.g. after its tags were edited.
     */
    public synchronized void reload() {
        // Without an opened song there is nothing to refresh.
        if (mOpenedId != null) {
            mSong = loadSong(mOpenedId);
            loadAlbumBitmap();
            notifyMetaChange("meta_changed_id3");
        }
    }

    public void scanFiles(String[] files, String[] rootDirs) {
        // Not synchronized: it only hands paths to the scanner, and null arrays are skipped.
        if (files != null) {
            for (String file : files) {
                FileScanHelper.scanFile(this, file);
            }
        }
        if (rootDirs != null) {
            for (String dir : rootDirs) {
                FileScanHelper.scanFolder(this, dir);
            }
        }
    }

    /**
     * Takes the play state the player reached: locks, play time, the notification and the saved
     * now-playing state follow it. Callers send the broadcast.
     */
    synchronized void onPlayStateChanged(boolean playing) {
        // Only a real transition marks play time, so repeated play() calls do not restart the
        // count.
        boolean changed = mIsPlaying != playing;
        mIsPlaying = playing;
        if (playing) {
            // Playback cancels any scheduled idle stop.
            mHandler.removeCallbacks(mIdleStop);
            mWakeLockHolder.acquire(mOpenedId);
            // Wifi is held only for online ids; both locks are keyed by the opened id.
            if (isRemote(mOpenedId)) {
                mWifiLockHolder.acquire(mOpenedId);
            }
            if (changed) {
                mTimeCollector.markStartPlay();
            }
        } else {
            mWakeLockHolder.release(mOpenedId);
            mWifiLockHolder.release(mOpenedId);
            if (changed) {
                mTimeCollector.markEndPlay();
            }
            // A bound client keeps the service alive; otherwise the idle stop is re-armed on every
            // stop or pause.
            if (!mServiceInUse) {
                scheduleIdleStop();
            }
        }
        // The foreground state follows the new playing flag.
        updateForeground();
    }

    // ---------------------------------------------------------------------------------------
    // current song

    /**
     * The song sheet of an id from the audios table; an empty song when it is not there.
     */
    static Song loadSong(String globalId) {
        // The id is passed as a selection argument, not spliced into the SQL.
        Filter filter = new Filter().setSelection("global_id=?").setSelectionArgs(new String[]{globalId});
        Result<List<Song>> result = SongQuery.query(SongQuery.URI_AUDIOS, filter);
        // A failed query, missing data or no row gives an empty song rather than null.
        if (result != null && result.mErrorCode == OnlineErrorCode.OK && result.mData != null && !result.mData.isEmpty()) {
            return result.mData.get(0);
        }
        return Song.createEmpty();
    }

    public synchronized Song getSong() {
        return mSong;
    }

    public synchronized String getGlobalId() {
        return mOpenedId;
    }

    public synchronized String getTrackName() {
        return mSong != null ? mSong.mName : null;
    }

    public synchronized String getArtistName() {
        return mSong != null ? mSong.mArtistName : null;
    }

    public synchronized String getArtistId() {
        return mSong != null ? mSong.mArtistId : null;
    }

    public synchronized String getAlbumName() {
        return mSong != null ? mSong.mAlbumName : null;
    }

    public synchronized String getAlbumId() {
        return mSong != null ? mSong.mAlbumId : null;
    }

    public synchronized int getAlbumNO() {
        return mSong != null ? mSong.mAlbumNO : 0;
    }

    public synchronized String getAudioId() {
        return mSong != null ? mSong.mId : null;
    }

    public synchronized int getSource() {
        return mSong != null ? mSong.mSource : 0;
    }

    public synchronized String getAbsolutePath() {
        return mSong != null ? mSong.mPath : null;
    }

    /**
     * The bitrates stored for the current song in the audios table.
     */
    public synchronized String getBitRates() {
        if (mOpenedId == null) {
            return null;
        }
        // Queries on the calling thread while holding the monitor; the cursor is closed in
        // finally.
        Cursor c = SqlUtils.query(this, MusicStoreBase.Audios.URI_PRIVATE, new String[]{"bitrates"},
                "global_id=?", new String[]{mOpenedId}, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * No engine of this build serves show links (OnlineEngine.getMusicShowLink answers
     * unsupported), so there is none to give.
     */
    public String getShowLink() {
        return null;
    }

    /**
     * 10 (VIP required) for an online song sold to VIP members while the account is not one, 11
     * for an ALAKA-exclusive song, 0 otherwise.
     */
    private static boolean isRemote(String globalId) {
        // Only a valid id with an online source counts as remote. The wifi lock, prefetching and
        // the VIP check depend on it.
        return GlobalIds.isValid(globalId) && Sources.isOnline(GlobalIds.getSource(globalId));
    }

    /**
     * Local ids return 0 without a query. Otherwise the exclusivity column decides: ALAKA gives
     * 11, PURCHASE without a VIP account gives 10, and any other value or a missing row gives 0.
     * play() reports a non-zero code through the listener's error path.
     */
    private int checkVip(String globalId) {
        if (!isRemote(globalId)) {
            return 0;
        }
        String exclusivity = null;
        Cursor c = SqlUtils.query(this, MusicStoreBase.Audios.URI_PRIVATE, new String[]{"exclusivity"},
                "global_id=?", new String[]{globalId}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    exclusivity = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        if (MusicStoreBase.Audios.Exclusivity.ALAKA.equals(exclusivity)) {
            return 11;
        }
        if (MusicStoreBase.Audios.Exclusivity.PURCHASE.equals(exclusivity) && !AccountPermissionHelper.isVip()) {
            return 10;
        }
        return 0;
    }

    private void loadAlbumBitmap() {
        // Cleared first so that the previous song's art is not shown with the new song.
        mAlbumBitmap = null;
        // Captured so the background task can tell whether the song changed by the time the art
        // arrives.
        final Song song = mSong;
        if (song == null || TextUtils.isEmpty(song.mName)) {
            return;
        }
        // Example: a 1080-pixel-wide screen gives 270.
        final int size = getResources().getDisplayMetrics().widthPixels / 4;
        AsyncTaskExecutor.execute(() -> {
            MediaBitmapFactory.BitmapExtraOptions opt = MediaBitmapFactory.BitmapExtraOptions.Pool.acquire();
            opt.mSuggestWidth = size;
            opt.mSuggestHeight = size;
            Bitmap bitmap = ImageManager.getDisplayedAlbum(this, song.mSource, song.mAlbumName,
                    song.mArtistName, song.mPath, true, opt);
            synchronized (this) {
                // The identity check also drops art after reload(), which replaces mSong with a
                // new object even for the same id.
                if (bitmap != null && mSong == song) {
                    mAlbumBitmap = bitmap;
                    // An existing notification is refreshed with the art; none is created for it.
                    if (mNotificationBuilder.hasNotification()) {
                        updateNotification();
                    }
                    notifyMetaChange("meta_changed_album");
                }
            }
        });
    }

    /**
     * A paged online list asks its fetcher for more songs when the last one begins.
     */
    private void fetchMoreIfNeeded() {
        final SongFetcher fetcher = mSongFetcher;
        // Runs only at the last index: with 10 songs, position 9 triggers a fetch and position 8
        // does not.
        if (fetcher == null || fetcher.hasFinished() || mQueue.position() < mQueue.size() - 1) {
            return;
        }
        AsyncTaskExecutor.execute(() -> {
            // Network work runs on the executor, outside the monitor.
            Result<SongList> result = fetcher.requestMore();
            if (result.mErrorCode != OnlineErrorCode.OK || result.mData == null || result.mData.getContent() == null) {
                return;
            }
            // Turns the page into queue ids, in the order they will be appended.
            List<String> ids = AudioTableManager.fillAndSort(result.mData.getContent());
            synchronized (this) {
                // Appended only if the same fetcher still owns the queue, so a CLEAR openList made
                // meanwhile is not extended with the old list's songs.
                if (mSongFetcher == fetcher && !ids.isEmpty()
                        && mQueue.setAudioIds(ids.toArray(new String[ids.size()]), -1,
                        QueueDetail.AddAction.LAST, result.mData.getSession())) {
                    mUpdateVersion++;
                    saveQueue(true);
                    notifyChange("com.miui.player.queuechanged");
                }
            }
        });
    }

    /**
     * Lets the player fetch the next song of a remote queue ahead.
     */
    private void prefetchNext() {
        // peekNext(false) follows the repeat mode, as a natural completion would.
        String next = mQueue.peekNext(false);
        // The next song is prefetched only for a remote next song and a prepared current one;
        // otherwise any prefetch is dropped.
        if (isRemote(next) && mDurationPositionEnable) {
            mPlayer.prepareNext(next);
        } else {
            mPlayer.abandonNext();
        }
    }

    // ---------------------------------------------------------------------------------------
    // sleep timer and play time

    public void setSleepInMinutes(long minutes) {
        mSleepModeManager.setTimeInMinutes(minutes);
    }

    public long getSleepRemainTime() {
        return mSleepModeManager.getRemainTime();
    }

    public boolean isSleepModeEnabled() {
        return mSleepModeManager.isEnabled();
    }

    public void markStartUI(IBinder binder) {
        mTimeCollector.markStartUI(binder);
    }

    public void markEndUI(IBinder binder) {
        mTimeCollector.markEndUI(binder);
    }

    // ---------------------------------------------------------------------------------------
    // status broadcasts, notification and foreground

    /**
     * The status of the service as the broadcasts carry it, with the given action.
     */
    public synchronized Intent getIntent(String method, String action) {
        Intent intent = new Intent(action);
        // The package restriction keeps these status broadcasts inside the app.
        intent.setPackage(getPackageName());
        // The whole song sheet goes out as a JSON string, or null without a song.
        intent.putExtra("song", mSong != null ? JSON.toJSONString(mSong) : null);
        intent.putExtra("blocking", isBlocking());
        intent.putExtra("playing", mIsPlaying);
        intent.putExtra("duration", duration());
        intent.putExtra("position", position());
        intent.putExtra("buffered_pos", getBufferedPosition());
        intent.putExtra("update_version", mUpdateVersion);
        intent.putExtra("queue_id", mQueue.getId());
        intent.putExtra("queue_name", mQueue.getName());
        intent.putExtra("queue_type", mQueue.getType());
        intent.putExtra("queue_position", mQueue.position());
        intent.putExtra("queue_size", mQueue.size());
        intent.putExtra("repeat_mode", mQueue.getRepeatMode());
        intent.putExtra("shuffle_mode", mQueue.getShuffleMode());
        intent.putExtra("global_id", mOpenedId);
        intent.putExtra("track", getTrackName());
        intent.putExtra("artist", getArtistName());
        intent.putExtra("album", getAlbumName());
        intent.putExtra("track_path", getAbsolutePath());
        return intent;
    }

    synchronized void notifyChange(String action) {
        notifyChange(action, null);
    }

    /**
     * A new song, album art or tags move update_version on, which the now-playing views compare
     * to skip what they have shown.
     */
    synchronized void notifyMetaChange(String reason) {
        // meta_changed_buffer and other reasons leave the version unchanged, so views do not
        // redraw for them.
        if ("meta_changed_track".equals(reason) || "meta_changed_album".equals(reason)
                || "meta_changed_id3".equals(reason)) {
            mUpdateVersion++;
        }
        notifyChange("com.miui.player.metachanged", reason);
    }

    private void notifyChange(String action, String other) {
        Intent intent = getIntent("notifyChange", action);
        intent.putExtra("other", other);
        sendBroadcast(intent);
        // The now-playing info is saved only for metadata and play-state changes.
        if ("com.miui.player.metachanged".equals(action) || "com.miui.player.playstatechanged".equals(action)) {
            NowplayingInfo info = new NowplayingInfo();
            info.globalId = mOpenedId;
            info.trackName = getTrackName();
            info.artistName = getArtistName();
            info.isPlaying = mIsPlaying;
            info.save(this);
            // The notification is refreshed for a new track only when one is already shown.
            if ("meta_changed_track".equals(other) && mNotificationBuilder.hasNotification()) {
                updateNotification();
            }
        }
        // Prefetching waits until play() has started buffering the current song.
        if ("com.miui.player.metachanged".equals(action) && "meta_changed_buffer".equals(other)) {
            prefetchNext();
        }
    }

    /**
     * Foreground with an ongoing notification while playing; a paused song keeps a notification
     * the user can swipe away.
     */
    private void updateForeground() {
        if (mIsPlaying) {
            // Also refreshes the notification while already in the foreground.
            startForegroundNow();
        } else if (sHasStartForeground) {
            // false keeps the notification, which is then re-sent as an ordinary notification the
            // user can swipe away.
            stopForeground(false);
            sHasStartForeground = false;
            mNotificationBuilder.sendNotificationBar();
        }
    }

    private void updateNotification() {
        // While playing, the notification is refreshed through startForeground, so the service
        // stays in the foreground.
        if (mIsPlaying) {
            startForegroundNow();
        } else {
            mNotificationBuilder.sendNotificationBar();
        }
    }

    private void startForegroundNow() {
        NotificationInfo info = mNotificationBuilder.prepareForegroundServiceNotification();
        // Without notification info, the foreground state and the flag stay as they were.
        if (info != null) {
            startForeground(NOTIFICATION_ID, NotificationHelper.build(this, NOTIFICATION_ID, info));
            sHasStartForeground = true;
        }
    }
}
