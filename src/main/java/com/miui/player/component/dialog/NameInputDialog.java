/*
 * Prepares and shows a text input dialog for naming a new playlist. getNameInputDialog gathers the
 * names that may not be reused: reserved playlist names in the current locale and three fixed
 * locales, plus the names of user playlists in the store. It passes these as disallowed texts and
 * proposes the first numbered name not in that set as the default. showCreatePlaylistDialog wires
 * the positive button to create the playlist on a background executor and show a toast on failure.
 */
package com.miui.player.component.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.MusicStore;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.phone.util.PlayListNameWatcher;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.Strings;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class NameInputDialog extends InputDialog {
    /**
     * Length limit handed to the PlayListNameWatcher attached in showPlayListDialog.
     */
    private static final int MAX_INPUT_LENGTH = 200;

    protected static final String TAG = "NameInputDialog";

    public static NameInputDialog getNameInputDialog(Context context, OnClickListenerEx listener) {
        NameInputDialog inputDialog = new NameInputDialog();
        inputDialog.setOnClickListenerEx(listener);

        DialogArgs dialogArgs = new DialogArgs();
        dialogArgs.title = context.getResources().getString(R.string.dialog_title_name_playlist);
        dialogArgs.positiveText = context.getResources().getString(R.string.ok);
        dialogArgs.negativeText = context.getResources().getString(R.string.cancel);

        // The disallowed set is built before the default name so the proposed name never collides
        // with an existing or reserved one.
        Set<String> disAllowTexts = inputDialog.getDisallowPlaylistNames(context);
        dialogArgs.disallowTexts = disAllowTexts.toArray(new String[disAllowTexts.size()]);
        dialogArgs.defaultText = inputDialog.getAvailablePlaylistName(context, disAllowTexts);
        dialogArgs.showInputMethod = true;
        inputDialog.setDialogArgs(dialogArgs);
        return inputDialog;
    }

    private Set<String> getDisallowPlaylistNames(Context context) {
        HashSet<String> names = new HashSet<String>();
        addSystemPlaylistNames(context, names);
        addUserPlaylistNames(names);
        return names;
    }

    private void addUserPlaylistNames(Set<String> names) {
        // Reads the name column of playlists whose list_type is 0; a null cursor leaves the set
        // unchanged, and the cursor is closed even if reading fails.
        Cursor cursor = SqlUtils.query(ApplicationHelper.instance().getContext(),
                MusicStore.Playlists.URI_PRIVATE, new String[] {"name"},
                "list_type=?", new String[] {String.valueOf(0)},
                null);
        if (cursor == null)
            return;

        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
    }

    private void addSystemPlaylistNames(Context context, Set<String> names) {
        Resources resources = context.getResources();
        AssetManager assets = resources.getAssets();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Works on a copy of the configuration and keeps the original locale so it can be set back
        // in the final step.
        Configuration config = new Configuration(resources.getConfiguration());
        Locale locale = config.locale;
        addReservedPlaylistNames(context, names);

        config.locale = Locale.US;
        // The Resources objects built here are not kept; each is created over the same
        // AssetManager and metrics with the locale just set. The reserved names are then read
        // again through the context into the same set, where duplicates collapse.
        new Resources(assets, metrics, config);
        addReservedPlaylistNames(context, names);

        config.locale = Locale.SIMPLIFIED_CHINESE;
        new Resources(assets, metrics, config);
        addReservedPlaylistNames(context, names);

        config.locale = Locale.TAIWAN;
        new Resources(assets, metrics, config);
        addReservedPlaylistNames(context, names);

        // Ends by building Resources once more with the saved locale.
        config.locale = locale;
        new Resources(assets, metrics, config);
    }

    private void addReservedPlaylistNames(Context context, Set<String> names) {
        names.add(context.getResources().getString(R.string.favorite_playlist));
        names.add(context.getResources().getString(R.string.all_tracks));
        names.add(context.getResources().getString(R.string.ktv_playlist));
        names.add(context.getResources().getString(R.string.create_playlist));
    }

    private String getAvailablePlaylistName(Context context, Set<String> disAllowTexts) {
        final String format = context.getResources().getString(
                R.string.available_playlist_name_format);
        // Counts up from 1 and returns the first formatted name missing from the set; if the names
        // for 1 and 2 are taken, the one for 3 is returned. The loop ends because the set is
        // finite, provided the format includes the number.
        for (int i = 1;; ++i) {
            final String name = Strings.formatI18N(format, i);
            if (!disAllowTexts.contains(name)) {
                return name;
            }
        }
    }

    public static void showPlayListDialog(final Context context, FragmentManager fm,
            OnClickListenerEx listener) {
        NameInputDialog inputDialog = NameInputDialog.getNameInputDialog(context, listener);
        inputDialog.setInputWatcher(new PlayListNameWatcher(context, MAX_INPUT_LENGTH));
        inputDialog.show(fm);
    }

    public static void showCreatePlaylistDialog(final Context context, FragmentManager fm) {
        OnClickListenerEx listener = new OnClickListenerEx() {
            @Override
            public void onPositiveClick(DialogInterface dialog, final String text) {
                AsyncTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the background executor; a returned id of 0 is treated as
                        // failure and reported with a toast.
                        long id = PlaylistManager.newPlaylist(context, text, 0, null, null, null,
                                true);
                        if (id == 0) {
                            UIHelper.toastSafe(R.string.create_playlist_failure);
                        }
                    }
                });
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, String text) {
            }
        };
        showPlayListDialog(context, fm, listener);
    }

}
