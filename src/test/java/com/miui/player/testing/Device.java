package com.miui.player.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.cache.FavoriteArtistCountCache;
import com.miui.player.content.cache.FileStatusCache;
import com.miui.player.content.cache.PlaylistCountCache;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.scanner.FileScanHelper;
import com.miui.player.service.MediaPlaybackService;
import com.miui.player.util.SearchHistory;
import com.xiaomi.music.asyncplayer.AsyncAudioPlayer;
import com.xiaomi.music.util.ToastHelper;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import entagged.audioformats.AudioFile;
import entagged.audioformats.AudioFileIO;
import entagged.audioformats.Tag;

import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * The device around the app under Robolectric: a phone screen (360x640 dp), its Music folder,
 * the system's part in starting activities and in starting and binding the app's services, the
 * user's taps, and the screen's texts and picture. A new Device is a fresh app.
 * <pre>
 *   @Rule public final Device device = new Device();      // in a Robolectric test
 *   device.addSong("Pop", "Title", "Artist", "Album", 60);  // Music/Pop/Title.mp3, one minute
 *   device.launch();              // launcher icon; or device.open("miui-music://display/playlist")
 *   device.click(device.find("Title"));                   // a tap (find: a shown text); also longClick
 *   assertTrue(device.texts().contains("Title"));         // a showing dialog's texts, then the window's
 *   device.waitFor(() -> ...);                            // for what takes longer than a settle
 *   device.savePicture("home");                           // target/home.png (needs GraphicsMode NATIVE)
 * </pre>
 * launch and open accept the disclaimer and grant storage as the user would; start(intent) stops
 * at the disclaimer (then accept()). Every tap, launch and open ends in settle(): the main looper,
 * the activities and services the app started (the launcher activity takes a new intent; a bind
 * gets the service's own binder) and the background threads run until nothing more happens, with
 * 2 s or more of the device's clock, so a playing song moves on. activity() is the top activity.
 * Its storage is mounted; the files added are in the device's media store too
 * (MediaStoreProvider), as its media scanner would put them. Activity intents that no activity here
 * takes go to sentOut().
 */
public final class Device implements TestRule {
    private static final long TIMEOUT_MS = 30000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    /** The services of every Device, which outlive its test. */
    private static final List<Service> sMade = new ArrayList<>();
    private final Map<ComponentName, Service> mServices = new HashMap<>();
    private final Map<ComponentName, IBinder> mBinders = new HashMap<>();
    private final List<ActivityController<? extends Activity>> mTask = new ArrayList<>();
    private final List<Intent> mSentOut = new ArrayList<>();
    private int mStartId;
    private Activity mActivity;

    public Device() {
        silence();
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        Logger.getLogger("org.jaudiotagger").setLevel(Level.WARNING);
        // Robolectric keeps static fields from test to test: a fresh app reads its own preferences
        forget(PreferenceCache.class, "sInstance");
        forget(SearchHistory.class, "sInstance");
        // builds its caches, which watch its own content, anew
        forget(PlaylistCountCache.class, "sCache");
        forget(FavoriteArtistCountCache.class, "sCache");
        forget(FileStatusCache.class, "sCache");
        // and has shown no toast yet
        forget(ToastHelper.class, "sCurrentText");
        set(ToastHelper.class, null, "sCurrentShowTime", 0L);
        // and its helper, made once a process, holds the first app's context: it gets this one's
        set(ApplicationHelper.class, ApplicationHelper.instance(), "mContext", mApp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the alarms the app sets go off when the device's clock reaches them
        ShadowAlarmManager.setAutoSchedule(true);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        // a bind to one of the app's services connects to that service's own binder
        for (ServiceInfo info : packageInfoServices()) {
            ComponentName component = new ComponentName(info.packageName, info.name);
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(component), component, binderOf(component));
        }
    }

    /** The device's Music folder, the one the app's scan reads. */
    public static File musicFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    /**
     * Writes Music/folder/title.mp3: silent MPEG-1 layer III frames (32 kbps, 44.1 kHz, mono) of
     * the given length, tagged with title, artist and album. 30 s and more pass the app's default
     * size and duration filters.
     */
    public File addSong(String folder, String title, String artist, String album, int seconds) throws Exception {
        return addSong(new File(new File(musicFolder(), folder), title + ".mp3"), title, artist, album, seconds);
    }

    /** Writes the file as addSong(folder, ...) does, wherever on the device it is. */
    public File addSong(File file, String title, String artist, String album, int seconds) throws Exception {
        return addSong(file, title, artist, album, seconds, null);
    }

    /** The same, with the cover, a PNG picture, embedded in the file's tag. */
    public File addSong(File file, String title, String artist, String album, int seconds, byte[] cover) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] frame = new byte[104];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x10;
            frame[3] = (byte) 0xC0;
            for (long i = seconds * 44100L / 1152 + 1; i > 0; i--) {
                out.write(frame);
            }
        }
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        audio.commit();
        if (cover != null) {
            org.jaudiotagger.audio.AudioFile tagged = org.jaudiotagger.audio.AudioFileIO.read(file);
            Artwork artwork = ArtworkFactory.getNew();
            artwork.setBinaryData(cover);
            artwork.setMimeType("image/png");
            tagged.getTag().setField(artwork);
            tagged.commit();
        }
        tellDevice(file, seconds * 1000L);
        return file;
    }

    /** Copies an audio file into Music/folder, with the length its header gives. */
    public File addFile(File source, String folder) throws Exception {
        File file = new File(new File(musicFolder(), folder), source.getName());
        file.getParentFile().mkdirs();
        Files.copy(source.toPath(), file.toPath());
        tellDevice(file, org.jaudiotagger.audio.AudioFileIO.read(file).getAudioHeader().getTrackLength() * 1000L);
        return file;
    }

    /**
     * What a device's decoders would read from the file, its length and tags, for the scan and the players;
     * and the file's row in the media store, which the players read by its uri too, with its
     * embedded picture, if any, as its album's art.
     */
    private void tellDevice(File file, long ms) throws Exception {
        Tag tag = AudioFileIO.read(file).getTag();
        String title = tag.getFirstTitle();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title == null || title.isEmpty() ? file.getName().replaceFirst("\\.[^.]*$", "") : title);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, tag.getFirstArtist());
        values.put(MediaStore.Audio.AudioColumns.ALBUM, tag.getFirstAlbum());
        values.put(MediaStore.MediaColumns.DURATION, ms);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        org.jaudiotagger.tag.Tag tags = org.jaudiotagger.audio.AudioFileIO.read(file).getTag();
        Artwork artwork = tags == null ? null : tags.getFirstArtwork();
        if (artwork != null) {
            // the scanner keeps an embedded picture as its album's art
            File art = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("albumart").toFile(), file.getName());
            Files.write(art.toPath(), artwork.getBinaryData());
            values.put("album_art", art.getPath());
        }
        Uri row = mApp.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) ms, 0);
        for (DataSource source : new DataSource[] {DataSource.toDataSource(file.getAbsolutePath()),
                DataSource.toDataSource(mApp, Uri.fromFile(file)), DataSource.toDataSource(mApp, row)}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tag.getFirstTitle());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag.getFirstArtist());
            ShadowMediaPlayer.addMediaInfo(source, info);
        }
    }

    /** Taps the app's icon: the launcher intent, resolved through the manifest; then accept(). */
    public Activity launch() {
        start(launcherIntent());
        accept();
        return mActivity;
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Opens a link the way another app would (ACTION_VIEW of the URI); then accept(). */
    public Activity open(String uri) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(mApp.getPackageName()));
        accept();
        return mActivity;
    }

    /** Starts the activity the manifest resolves the intent to, as the system does, and settles. */
    public Activity start(Intent intent) {
        if (!deliver(intent)) {
            throw new AssertionError("no activity for " + intent);
        }
        settle();
        return mActivity;
    }

    /**
     * What the system does with an activity intent: the top activity takes it as a new intent,
     * between its pause and resume, when it is of that class and not of the standard launch mode
     * (the launcher activity is singleTask); else the resolved activity comes on top, in a new
     * task when the last one has finished. False when nothing here resolves it.
     */
    private boolean deliver(Intent intent) {
        ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
        // another app's activity is not here to run
        if (info == null || !mApp.getPackageName().equals(info.activityInfo.packageName)) {
            return false;
        }
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        while (!mTask.isEmpty() && mActivity.isFinishing()) {
            mTask.remove(mTask.size() - 1).pause().stop().destroy();
            mActivity = mTask.isEmpty() ? null : mTask.get(mTask.size() - 1).get();
        }
        ActivityController<? extends Activity> top = mTask.isEmpty() ? null : mTask.get(mTask.size() - 1);
        if (top != null && top.get().getClass().getName().equals(info.activityInfo.name)
                && info.activityInfo.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
            top.pause().newIntent(intent).resume();
            return true;
        }
        if (top != null) {
            top.pause().stop();
        }
        try {
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            top = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        mTask.add(top);
        mActivity = top.get();
        return true;
    }

    /** The activities the app started, and back from a finished one to the one under it. */
    private boolean runActivities() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            if (deliver(intent)) {
                ran = true;
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // the system's permission dialog is accept()'s
                mSentOut.add(intent);
            }
        }
        if (mTask.size() > 1 && mActivity.isFinishing()) {
            mTask.remove(mTask.size() - 1).pause().stop().destroy();
            mActivity = mTask.get(mTask.size() - 1).restart().resume().get();
            ran = true;
        }
        return ran;
    }

    /**
     * Accepts the disclaimer, if it shows, with its own OK button, and grants the storage
     * permissions the activity asks for, as the system does after the user's tap; then settles.
     */
    public void accept() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.ok) != null) {
            click(dialog.findViewById(R.id.ok));
        }
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        if (request != null && mApp.checkSelfPermission(request.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            shadowOf(mApp).grantPermissions(request.requestedPermissions);
            mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            settle();
        }
    }

    /** The activity intents the app sent that no activity here takes (to other apps), oldest first. */
    public List<Intent> sentOut() {
        return mSentOut;
    }

    public Activity activity() {
        return mActivity;
    }

    /** The shown view whose text is this, in a showing dialog first, else in the activity's window. */
    public View find(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        return view != null ? view : find(mActivity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (!shown(view)) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tap on the view, then settle(). */
    public void click(View view) {
        tap(view);
        settle();
    }

    /**
     * A tap on the view: on its nearest clickable parent when it is not clickable, or on the row
     * of a list it is in; the main looper runs what is due. Follow it with waitFor or settle.
     */
    public void tap(View view) {
        if (view == null) {
            throw new AssertionError("nothing to tap: " + texts());
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                run(0);
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        run(0);
    }

    /** The instance of one of the app's services that the system runs, or null while none runs. */
    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(mServices.get(new ComponentName(mApp, cls)));
    }

    /** Whether the app's playback service plays the song of this title (not waiting for its data). */
    public boolean plays(String title) {
        MediaPlaybackService service = service(MediaPlaybackService.class);
        return service != null && title.equals(service.getTrackName()) && service.isPlaying()
                && !service.isBuffering();
    }

    /** Binds to one of the app's services as another app would; the binder once it connects. */
    public IBinder bind(Intent intent) {
        final IBinder[] bound = new IBinder[1];
        mApp.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        waitFor(() -> bound[0] != null);
        return bound[0];
    }

    /**
     * A long press on the view or its nearest parent that takes one; on the row of a list it is in,
     * a finger held on the row past the long-press timeout, as the list takes it; then settle().
     */
    public void longClick(View view) {
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                hold(view, ViewConfiguration.getLongPressTimeout() * 2L);
                return;
            }
            view = (View) view.getParent();
        }
        view.performLongClick();
        settle();
    }

    /** The finger down on the middle of the view and up again after ms of the device's clock. */
    private void hold(View view, long ms) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The view with this id next to the given one: in its nearest parent that holds such a view. */
    public static View near(View view, int id) {
        while (view.findViewById(id) == null && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view.findViewById(id);
    }

    /** The texts the screen shows: a showing dialog's, then the activity window's, in tree order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.addAll(texts(dialog.getWindow().getDecorView()));
        }
        texts.addAll(texts(mActivity.getWindow().getDecorView()));
        return texts;
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!shown(view)) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static boolean shown(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** Draws the activity's window into target/name.png. */
    public File savePicture(String name) throws IOException {
        View decor = mActivity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the device, 100 ms of its clock at a time, until the condition holds; fails after 30 s. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the screen shows " + (mActivity != null ? texts() : "no activity"));
            }
            run(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Runs the device for 2 s of its clock (the app's delayed starts: the scan 1 s and the service
     * bind 1.5 s after the page opens), then until the main looper, the services and the
     * background threads have been quiet for 20 rounds of 20 ms real time and 60 ms of the
     * device's clock (a loading view shows for at least 1 s), or for at most 3 s of real time (a
     * playing page polls the service on a real-time timer).
     */
    public void settle() {
        for (int i = 0; i < 20; i++) {
            run(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        long end = System.currentTimeMillis() + 3000;
        for (int quiet = 0; quiet < 20 && System.currentTimeMillis() < end; quiet = run(20) ? 0 : quiet + 1) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        }
    }

    /** Runs what is due now, then waits the given real time; true if anything happened. */
    private boolean run(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean busy = runActivities() | runStartedServices() | !main.isIdle() | FileScanHelper.isScanning();
        main.idle();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return busy;
    }

    /** What the system does with the services the app started: each gets onStartCommand. */
    private boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
                if (info == null) {
                    continue;
                }
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            service(component).onStartCommand(intent, 0, ++mStartId);
            ran = true;
        }
        return ran;
    }

    /** One instance of each service, made on its first start or bind. */
    private Service service(ComponentName component) {
        Service service = mServices.get(component);
        if (service == null) {
            try {
                Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(cls, new Intent().setComponent(component)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            mServices.put(component, service);
            sMade.add(service);
        }
        return service;
    }

    /** The binder a client gets: the service's own, asked for when the client first uses it. */
    private IBinder binderOf(final ComponentName component) {
        return new Binder() {
            private IBinder target() {
                // a start sent with the bind reaches the service first, as on a device
                runStartedServices();
                IBinder binder = mBinders.get(component);
                if (binder == null) {
                    binder = service(component).onBind(new Intent().setComponent(component));
                    mBinders.put(component, binder);
                }
                return binder;
            }

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return target().queryLocalInterface(descriptor);
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return target().transact(code, data, reply, flags);
            }
        };
    }

    private static void forget(Class<?> cls, String field) {
        set(cls, null, field, null);
    }

    /** As a rule of its test: when the test ends, its app's players call back no more. */
    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    base.evaluate();
                } finally {
                    silence();
                }
            }
        };
    }

    /**
     * The services of the tests before outlive them and their players may still run: as in a
     * killed process, they call back no more (a late callback would reach the next test's app).
     * The work their own threads were given ends first (a scan writes through the app's shared
     * context, which the next test's app takes).
     */
    private static void silence() {
        for (Service service : sMade) {
            if (service instanceof IntentService) {
                Looper looper = (Looper) get(IntentService.class, service, "mServiceLooper");
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            if (service instanceof MediaPlaybackService) {
                AsyncAudioPlayer player = (AsyncAudioPlayer) get(MediaPlaybackService.class, service, "mPlayer");
                player.setOnErrorListener(null);
                player.setOnCompletedListener(null);
                player.setOnPreparedListener(null);
                player.setOnBlockChangedListener(null);
                player.setOnSeekedListener(null);
            }
        }
        sMade.clear();
    }

    private static Object get(Class<?> cls, Object owner, String field) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> cls, Object owner, String field, Object value) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private ServiceInfo[] packageInfoServices() {
        try {
            ServiceInfo[] services = mApp.getPackageManager()
                    .getPackageInfo(mApp.getPackageName(), PackageManager.GET_SERVICES).services;
            return services != null ? services : new ServiceInfo[0];
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
