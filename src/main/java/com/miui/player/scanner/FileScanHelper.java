/*
 * Starts media scans by packing a scan type, path, force flag and optional completion callback
 * into a Bundle and sending it to FileScannerService. The public scanVolume, scanFolder and
 * scanFile entry points all lead into requestScan. requestScan chooses startService or
 * startForegroundService based on the platform level and on whether the app has foreground UI. A
 * callback is wrapped in an ICallable binder so the service can report that a single-file scan has
 * finished. The notifySystem methods do not use this app's scanner at all; they ask the platform
 * media provider's receiver to scan a path through an explicit broadcast.
 */
package com.miui.player.scanner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.util.ICallable;
import com.xiaomi.music.util.MusicLog;

import java.io.File;

public class FileScanHelper implements FileScannerConstants {
    private static final String TAG = "FileScanHelper";

    /**
     * Target of the explicit broadcasts sent by the notifySystem methods; the receiver class name
     * is built from this package name.
     */
    private static final String MEDIA_SCANNER_PACKAGE = "com.android.providers.media";
    private static final String MEDIA_SCANNER_CLASS = MEDIA_SCANNER_PACKAGE + ".MediaScannerReceiver";

    public static void scanVolume(Context context) {
        MusicLog.i(TAG, "scanVolume");
        // scan type 0: whole volume
        requestScan(context, 0, null, false, null);
    }

    public static void scanFolder(Context context, String path) {
        MusicLog.i(TAG, "scanFolder: " + path);
        // TextUtils.isEmpty covers both null and "", so neither reaches the service.
        if (TextUtils.isEmpty(path)) {
            MusicLog.w(TAG, "scan foler return: path is empty");
            return;
        }
        // scan type 1: single directory
        requestScan(context, 1, path, false, null);
    }

    /**
     * Convenience overload with no forced rescan and no completion callback.
     */
    public static void scanFile(Context context, String path) {
        scanFile(context, path, false, null);
    }

    public static void scanFile(Context context, String path, boolean force, ScanCallback callback) {
        MusicLog.i(TAG, "scanFile: " + path);
        if (TextUtils.isEmpty(path)) {
            MusicLog.w(TAG, "scan file return: path is empty");
            return;
        }
        // scan type 2: single file
        requestScan(context, 2, path, force, callback);
    }

    private static void requestScan(Context context,
                                    int type,
                                    String path,
                                    boolean force,
                                    ScanCallback callback) {
        Bundle args = new Bundle();
        args.putInt(FileScanActions.KEY_SCAN_TYPE, type);
        // The path key is always put, even as null for a volume scan.
        args.putString(FileScanActions.KEY_SCAN_PATH, path);
        args.putBoolean(FileScanActions.KEY_SCAN_FORCE, force);
        // Without a callback, the bundle simply has no KEY_SCAN_CALLBACK entry.
        if (callback != null) {
            addScanCallback(args, callback);
        }

        Intent intent = new Intent(context, FileScannerService.class)
                .putExtras(args);
        MusicLog.i(TAG, "requestScan hasForegroundUI:" + ApplicationHelper.instance().hasForegroundUI());
        // From Android O, a background app may not start a service with startService. So when no
        // UI is in the foreground, the service is started as a foreground service, which the
        // platform then requires to call startForeground shortly after. The extra is set only on
        // this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ApplicationHelper.instance().hasForegroundUI()) {
            MusicLog.i(TAG, "requestScan KEY_STARTED_BY_FOREGROUND set true");
            intent.putExtra("STARTED_BY_FOREGROUND", true);
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static boolean isScanning() {
        return FileScannerService.isScanning();
    }

    /**
     * This method does no empty check, and a null path makes the File constructor throw
     * NullPointerException. The action is a custom one, sent to the media provider's receiver.
     */
    public static void notifySystemScanFolder(Context context, String path) {
        Intent intent = new Intent("miui.intent.action.MEDIA_SCANNER_SCAN_FOLDER");
        intent.setClassName(MEDIA_SCANNER_PACKAGE, MEDIA_SCANNER_CLASS);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }

    public static void notifySystemScanFile(Context context, String path) {
        // Uses the platform's standard single-file scan action on the same explicit receiver.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setClassName(MEDIA_SCANNER_PACKAGE, MEDIA_SCANNER_CLASS);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }

    public interface ScanCallback {
        void onSingleFileScanCompleted();
    }

    private static void addScanCallback(Bundle args,
                                        final ScanCallback scanCallback) {

        // execute runs the callback and returns the input bundle unchanged. When it is called from
        // another process, it runs on a binder thread rather than the main thread.
        IBinder binder = new ICallable.Stub() {
            @Override
            public Bundle execute(Bundle input) {
                scanCallback.onSingleFileScanCompleted();
                return input;
            }
        }.asBinder();

        args.putBinder(FileScanActions.KEY_SCAN_CALLBACK, binder);
    }
}
