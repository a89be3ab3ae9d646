package com.miui.player.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.service.MediaPlaybackService;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Small UI helpers shared by activities, cards, loaders and the service.
 */
public final class UIHelper {
    private static final String TAG = "UIHelper";

    /**
     * What the media store and the scanner write for a missing artist or album.
     */
    private static final String UNKNOWN_NAME = "<unknown>";

    /**
     * The localized "unknown artist" and "unknown album", read on first use and dropped on a
     * locale change by resetUnknown().
     */
    private static volatile String[] sLocaleUnknownNames;

    private UIHelper() {
    }

    /**
     * Callable from any thread; the toast shows on the main thread.
     */
    public static void toastSafe(int resId, Object... formatArgs) {
        ToastHelper.toastSafe(ApplicationHelper.instance().getContext(), resId, formatArgs);
    }

    public static void toastSafe(CharSequence text) {
        ToastHelper.toastSafe(ApplicationHelper.instance().getContext(), text.toString());
    }

    private static String[] getLocaleUnknownNames() {
        String[] names = sLocaleUnknownNames;
        if (names == null) {
            Context context = ApplicationHelper.instance().getContext();
            names = new String[] {
                    context.getString(R.string.unknown_artist_name),
                    context.getString(R.string.unknown_album_name)
            };
            sLocaleUnknownNames = names;
        }
        return names;
    }

    /**
     * True for a missing name: null, empty, "<unknown>", or the localized unknown artist or
     * album name that getLocaleArtistName/getLocaleAlbumName put in its place.
     */
    public static boolean isUnknowName(String name) {
        if (TextUtils.isEmpty(name) || UNKNOWN_NAME.equals(name)) {
            return true;
        }
        for (String unknown : getLocaleUnknownNames()) {
            if (unknown.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when the locale changes, so the localized names are read again.
     */
    public static void resetUnknown() {
        sLocaleUnknownNames = null;
    }

    public static String getLocaleArtistName(Context context, String artist) {
        return isUnknowName(artist) ? context.getString(R.string.unknown_artist_name) : artist;
    }

    public static String getLocaleAlbumName(Context context, String album) {
        return isUnknowName(album) ? context.getString(R.string.unknown_album_name) : album;
    }

    /**
     * Minutes and seconds through the given format, which takes them as its first and second
     * arguments: 65000 ms with "%1$02d:%2$02d" gives "01:05".
     */
    public static String makeTimeString(Context context, long timeMs, int formatResId) {
        long seconds = timeMs / 1000;
        return String.format(Locale.US, context.getString(formatResId), seconds / 60, seconds % 60);
    }

    public static String makeTimeString(Context context, long timeMs) {
        return makeTimeString(context, timeMs, R.string.durationformatshort_padding_with_0);
    }

    /**
     * Play and favourite counts: 999 stays "999", 12345 gives "12.3K", 4560000 gives "4.6M".
     */
    public static String formatCount(long count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        if (count < 1000000) {
            return String.format(Locale.US, "%.1fK", count / 1000f);
        }
        return String.format(Locale.US, "%.1fM", count / 1000000f);
    }

    /**
     * "android.resource://<package>/<type>/<name>" for a resource id, the form
     * getResourceIdByUri reads back.
     */
    public static Uri getUriByResourceId(Resources res, int resId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(res.getResourcePackageName(resId))
                .appendPath(res.getResourceTypeName(resId))
                .appendPath(res.getResourceEntryName(resId))
                .build();
    }

    /**
     * The resource id an "android.resource://<package>/<type>/<name>" uri names; 0 for any other
     * uri or an unknown resource.
     */
    public static int getResourceIdByUri(Resources res, Uri uri) {
        if (!ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
            return 0;
        }
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2) {
            return 0;
        }
        return res.getIdentifier(segments.get(1), segments.get(0), uri.getAuthority());
    }

    public static void hideSoftKeyBoard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyBoard(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Offers the audio files to any app that takes them, through the system chooser.
     */
    public static void sendByChooser(Activity activity, List<File> files) {
        Intent intent;
        if (files.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files.get(0)));
        } else {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (File file : files) {
                uris.add(Uri.fromFile(file));
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("audio/*");
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_chooser_title)));
    }

    public static void startBrowser(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            MusicLog.e(TAG, "no browser, uri=" + uri, e);
        }
    }

    /**
     * A PendingIntent that sends the action, with the command as its "command" extra, to the
     * playback service; used by the notification buttons.
     */
    public static PendingIntent getPendingIntent(Context context, String action, String command, Intent contentIntent) {
        Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.setAction(action);
        intent.putExtra("command", command);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }
}
