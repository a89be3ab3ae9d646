package com.miui.player.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.miui.player.R;
import com.miui.player.scanner.FileScanHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

/**
 * The device around the app under Robolectric: its Music folder, the system's part in starting
 * and binding the app's services, the user's taps on the launch dialogs, and the screen.
 * <pre>
 *   Device device = new Device();                        // in a Robolectric test
 *   device.addSong("Pop", "Title", "Artist", "Album", 60); // Music/Pop/Title.mp3, one minute
 *   Activity home = device.launch();                     // or device.open("miui-music://display/playlist")
 *   device.waitFor(() -> device.texts().contains("Title"));
 *   device.click(device.find("Title"));                  // a tap, then the app settles
 *   device.savePicture("home");                          // target/home.png (needs GraphicsMode NATIVE)
 * </pre>
 * launch and open accept the disclaimer and grant storage as the user would; start(intent) stops
 * at the disclaimer. settle() runs the main looper, the services the app started and its
 * background threads until nothing more happens.
 */
public final class Device {
    private static final long TIMEOUT_MS = 30000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, Service> mServices = new HashMap<>();
    private final Map<ComponentName, IBinder> mBinders = new HashMap<>();
    private int mStartId;
    private Activity mActivity;

    public Device() {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.WARNING);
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
        File file = new File(new File(musicFolder(), folder), title + ".mp3");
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
        tellLength(file, seconds * 1000L);
        return file;
    }

    /** Copies an audio file into Music/folder, with the length its header gives. */
    public File addFile(File source, String folder) throws Exception {
        File file = new File(new File(musicFolder(), folder), source.getName());
        file.getParentFile().mkdirs();
        Files.copy(source.toPath(), file.toPath());
        tellLength(file, org.jaudiotagger.audio.AudioFileIO.read(file).getAudioHeader().getTrackLength() * 1000L);
        return file;
    }

    /** What a device's decoders would read from the file: its length, for the scan and the player. */
    private void tellLength(File file, long ms) {
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) ms, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.fromFile(file)), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), info);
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

    /** Starts the activity the manifest resolves the intent to, in a fresh task, and settles. */
    public Activity start(Intent intent) {
        ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("no activity for " + intent);
        }
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        try {
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            mActivity = Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        settle();
        return mActivity;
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
     * A tap on the view: on its nearest clickable parent when it is not clickable, or on its row
     * when it lies in a list; then one step of the device. Where the app never settles (a screen
     * that polls the player while it shows), follow it with waitFor.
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
                step();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        step();
    }

    /** The instance of one of the app's services that the system runs, or null while none runs. */
    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(mServices.get(new ComponentName(mApp, cls)));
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

    /** The texts the activity's window shows, top to bottom as laid out in the tree. */
    public List<String> texts() {
        return texts(mActivity.getWindow().getDecorView());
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

    /** Runs the device until the condition holds; fails after 30 s. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the screen shows " + (mActivity != null ? texts() : "no activity"));
            }
            step();
        }
    }

    /**
     * Runs the device for at least 3 s of its clock (the app's delayed starts: the scan 1 s and
     * the service bind 1.5 s after the page opens) and then until the main looper, the services
     * and the background threads have been quiet for 0.4 s.
     */
    public void settle() {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        int quiet = 0;
        for (int round = 0; round < 30 || quiet < 20; round++) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app never settles");
            }
            quiet = step() ? 0 : quiet + 1;
        }
    }

    /** 100 ms of the device's clock and 20 ms of real time; true if anything happened. */
    private boolean step() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean busy = runStartedServices() | !main.isIdle() | FileScanHelper.isScanning();
        main.idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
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
