/*
 * Bundles the actions offered on songs and playlists as static helpers: play next, add to the
 * queue or a playlist, share or send, download, delete, remove, delete a playlist and clear
 * history. Each helper either does the work itself or opens a ListDialog or ConfirmDialog whose
 * listener calls back into the matching apply method. showTrackItemLongClickDialog builds its menu
 * from the list's QueueDetail type and the song's download state, then maps a clicked row back to
 * an action key. Database and playback-service work is moved onto AsyncTaskExecutor, and results
 * are reported through UIHelper.toastSafe. The QueueDetail passed along describes the source list,
 * and its type and id choose between the remove, delete and cloud-delete paths.
 */
package com.miui.player.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.common.collect.Lists;
import com.miui.player.R;
import com.miui.player.component.dialog.ConfirmDialog;
import com.miui.player.component.dialog.InputDialog;
import com.miui.player.component.dialog.ListDialog;
import com.miui.player.component.dialog.NameInputDialog;
import com.miui.player.content.MusicStore;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.content.Sources;
import com.miui.player.content.cache.FileStatus;
import com.miui.player.content.cache.FileStatusCache;
import com.miui.player.content.cache.SongStatusHelper;
import com.miui.player.content.toolbox.AggregateKey;
import com.miui.player.content.toolbox.AggregateManager;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.download.MusicDownloadInfo;
import com.miui.player.download.MusicDownloader;
import com.miui.player.hybrid.feature.ShareFeature;
import com.miui.player.service.QueueDetail;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Holds no instance state; every member is static, and the only shared values are the constant
 * menu keys and add-target ids declared below.
 */
public class ActionHelper {

    static final String TAG = "ActionHelper";

    /**
     * Keys of the long-click menu, held in an ArrayMap. ArrayMap keeps entries ordered by hash
     * code, and an Integer's hash is its value, so the menu lists items in ascending key order
     * whatever order they were put in. For example, download (6) always appears below share (4).
     */
    private static final int LONG_CLICK_PLAY_NEXT = 0;
    private static final int LONG_CLICK_ACTION_ADD = 1;
    private static final int LONG_CLICK_ACTION_DELETE = 2;
    private static final int LONG_CLICK_ACTION_REMOVE = 3;
    private static final int LONG_CLICK_ACTION_SHARE = 4;
    private static final int LONG_CLICK_ACTION_DOWNLOAD = 6;
    private static final int LONG_CLICK_ACTION_OTHER_QUALITIES = 7;
    /**
     * Marks a status row rather than an action: its entry is shown disabled, and the click switch
     * has no case for it, so it falls to default.
     */
    private static final int LONG_CLICK_ACTION_HAS_DOWNLOADED = 8;

    /**
     * These ids share the list with real playlist ids read from the database, and a click is
     * matched by row position.
     */
    private static final long ADD_ACTION_TO_CURRENT = 0;
    private static final long ADD_ACTION_TO_FAVORITE = 1;
    private static final long ADD_ACTION_TO_NEW = 2;

    
    /**
     * add one plural(1) or some tracks(>1) to tail of current playlist.
     */
    public static void applyActionAddToCurrentPlaylist(
            final Context context, final List<Song> selection, final QueueDetail request) {
        
        // Add all to current.
        AsyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs the synchronous version on an executor thread because it sorts the
                // selection through AudioTableManager and calls the playback service; its toasts
                // go through toastSafe from that thread.
                applyActionAddToCurrentPlaylistSync(context, selection, request);
            }
        });
    }

    /**
     * Turns the songs into a sorted id list with fillAndSort and forces the request to append. The
     * caller's QueueDetail object is changed in place, so it still holds AddAction.LAST after this
     * returns.
     */
    private static void applyActionAddToCurrentPlaylistSync(
            Context context, List<Song> selection, QueueDetail request) {
        List<String> trackList = AudioTableManager.fillAndSort(selection);
        request.action = QueueDetail.AddAction.LAST;
        // The queue type is read before the service null check. A missing service therefore only
        // logs, while an FM queue gets a toast and nothing is queued.
        int curtype = ServiceProxyHelper.getQueueType();
        if (ServiceProxyHelper.getService() == null) {
            MusicLog.e(TAG, "service is unavaliable");
            return;
        }
        if (curtype == QueueDetail.Type.TYPE_FM){
            UIHelper.toastSafe(R.string.disallow_add_to_fm);
            return;
        }
        if (ServiceProxyHelper.playAll(ServiceProxyHelper.getService(), trackList, request, false)) {
            // The count comes from trackList, the list after fillAndSort, not from selection. It
            // is passed both to pick the plural form and as the format argument; for example, 3
            // ids pick the plural form and print 3.
            String msg = context.getResources().getQuantityString(R.plurals.Ntracks_add_to_playlist, trackList.size(), trackList.size());
            UIHelper.toastSafe(msg);
        } else {
            //playAll returns false when all the selected songs already exist
            UIHelper.toastSafe(R.string.song_exist_in_playlist);
        }
    }

    /**
     * add one plural(1) or some tracks(>1) to tail of a custom playlist.
     */
    public static void applyActionAddToCustomPlaylist(final Context context,final long playlistId, final List<Song> selection, 
            final QueueDetail request) {
        
        // Add all to the custom playlist.
        AsyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                applyActionAddToCustomPlaylistSync(context, playlistId, selection, request);
            }
        });
    }
    
    private static void applyActionAddToCustomPlaylistSync(Context context,
            long playlistId, List<Song> selection, QueueDetail request) {
         // The count returned by addToPlaylist is only logged. The success toast is shown whatever
         // it is, including zero.
         int count = PlaylistManager.addToPlaylist(context, playlistId, selection, true, request);
         MusicLog.d(TAG, "addToPlaylist count=" + count);

         final String msg = context.getResources().getString(R.string.add_to_playlist_successful);
         UIHelper.toastSafe(msg);
    }
    
    /**
     * add to next track.
     * @param selection tracks to play next.
     */
    public static void applyActionAddToNext(final List<Song> selection) {
        // fillAndSort runs in doInBackground and playAll runs in onPostExecute. The request is a
        // fresh local QueueDetail with AddAction.NEXT, not the caller's queue. No toast is shown
        // when playAll returns false.
        new AsyncTaskExecutor.LightAsyncTask<Void, List<String>>(){
            @Override
            protected List<String> doInBackground(Void param) {
                return AudioTableManager.fillAndSort(selection);
            }

            @Override
            protected void onPostExecute(List<String> result) {
                boolean added = ServiceProxyHelper.playAll(ServiceProxyHelper.getService(), result, new QueueDetail(QueueDetail.Type.TYPE_LOCAL, null, null, 0, QueueDetail.AddAction.NEXT), false);
                if (added) {
                    UIHelper.toastSafe(R.string.added_next_play);
                }
            }
        }.execute();
    }
    
    /**
     * A single online song is shared through MusicShareController, with its metadata copied into
     * ShareFeature.JsArgs. A single local song, or a selection of any other size, is sent as files
     * through the system chooser. In the multi-song case, online songs are included only if a file
     * for them is found on disk. An empty selection takes that branch too and sends an empty list.
     */
    public static void applyActionSendOrShare(FragmentActivity activity, List<Song> selection, QueueDetail request) {
        if (selection.size() == 1) {
            Song track = selection.get(0);
            if (Sources.isOnline(track.mSource)) {
                ShareFeature.JsArgs jsArgs = new ShareFeature.JsArgs();
                jsArgs.shareType = 2;
                jsArgs.id = track.mId;
                jsArgs.title = track.mName;
                jsArgs.imageUrl = track.mAlbumUrl;
                // The type sent is the source list's queue type, not a property of the song.
                jsArgs.type = request.type;
                jsArgs.albumId = track.mAlbumId;
                jsArgs.albumName = track.mAlbumName;
                jsArgs.artistId = track.mArtistId;
                jsArgs.artistName = track.mArtistName;
                jsArgs.globalId = track.getGlobalId();
                jsArgs.filePath = track.mPath;
                MusicShareController.shareSong(activity, jsArgs);
            } else {
                List<File> files = getLocalFiles(track, StorageConfig.getAllExistMp3DirPathForAll());
                UIHelper.sendByChooser(activity, files);
            }
        } else {
            List<File> files = getLocalFiles(selection);
            UIHelper.sendByChooser(activity, files);
        }
    }
    
    /**
     * Fetches the directory list once for the whole selection and gathers each song's file. Songs
     * with no file found add nothing, so the result can be shorter than the selection.
     */
    private static List<File> getLocalFiles(List<Song> selection) {
        List<File> files = Lists.newArrayList();
        String[] allExistDirPath = StorageConfig.getAllExistMp3DirPathForAll();
        for (Song track : selection) {
            files.addAll(getLocalFiles(track, allExistDirPath));
        }
        
        return files;
    }

    /**
     * When mSource is 1, the song's own mPath is used. Any other source rebuilds a file name from
     * name, artist, album and an extension chosen by source, then looks for it in each existing
     * music directory in order. Either way, the returned list holds zero or one file.
     */
    private static List<File> getLocalFiles(Song track, String[] allExistDirPath) {
        List<File> files = Lists.newArrayList();
        if (track.mSource != 1) {
            String ext = StorageConfig.getSongFileNameExtBySource(track.mSource, track.mPath);
            String fileName = StorageConfig.getSongFileNameWithExt(track.mName, track.mArtistName, track.mAlbumName, ext);
            for (String dirPath : allExistDirPath) {
                File f = new File(dirPath, fileName);
                if (f.exists()) {
                    files.add(f);
                    // Stops at the first directory holding the file, so a song stored in several
                    // directories is sent once.
                    break;
                }
            }
        } else {
            String localPath = track.mPath;
            // TextUtils.isEmpty covers both null and empty paths, so such a song yields nothing
            // instead of a File built from a null path.
            if (!TextUtils.isEmpty(localPath)) {
                File f = new File(localPath);
                if (f.exists()) {
                    files.add(f);
                }
            }
        }
        
        return files;
    }
    
    public static void applyActionDownload(Activity activity, List<Song> selection, QueueDetail request) {
        // Hands the whole selection and the source queue to MusicDownloader, which handles quality
        // choice and the download itself.
        MusicDownloader.requestSongDownloadWithQuality(activity, selection, request);
    }
    
    /**select by a custom playlist dialog.
     * @param queueDetail : cur Queue detail
     */
    public static void showAddToPlaylistDiaglog(final Activity activity,FragmentManager fm, final QueueDetail queueDetail,
            final List<Song> selection) {
        //load playlists off the calling thread
        AsyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Playlist names come from a database query, so the whole dialog is assembled on
                // an executor thread.
                showAddToPlaylistDiaglogSync(activity, fm, queueDetail, selection);
            }
        });
    }

    /**
     * Builds addListId and items in step, so one row index addresses both. Rows 0 and 1 are the
     * fixed current-queue and new-playlist entries; rows from 2 on are the queried playlists in
     * cursor order. The click handler tests the row index first because the stored ids 0 and 2 may
     * equal real playlist ids.
     */
    private static void showAddToPlaylistDiaglogSync(Activity activity,
            FragmentManager fm, final QueueDetail queueDetail,
            final List<Song> selection) {
        
        ListDialog.DialogArgs args = new ListDialog.DialogArgs();
        args.title = activity.getString(R.string.action_item_add);
        args.cancelable = true;
        
        final ArrayList<Long> addListId = new ArrayList<Long>();
        ArrayList<String> items = new ArrayList<String>(); 
        
        //add to queue
        addListId.add(ADD_ACTION_TO_CURRENT);
        items.add(activity.getString(R.string.action_item_add_to_current_playlist));
        //add to new playlist
        addListId.add(ADD_ACTION_TO_NEW);
        items.add(activity.getString(R.string.action_item_add_to_new_playlist));
        
        //query all normal playlists
        Uri uri = MusicStore.Playlists.URI_PRIVATE;
        String[] projection = new String[] { "_id", "name"};
        // Keeps only playlists with a non-empty name and list_type 0; the resulting text reads
        // (name != '') AND (list_type = 0).
        String selectionString = 
                Strings.formatStd("(%s != '') AND (%s = %d)",
                        "name",
                        "list_type",
                        0);
        long id = queueDetail.getIdAsLong();
        // Only a positive queue id is excluded, so the list being viewed is not offered as a
        // target for itself. For example, id 7 appends AND (_id != 7).
        if (id > 0) {
            //exclude current queue id
            String excludeId = 
                    Strings.formatStd(" AND (%s != " + id + ")", "_id");
            selectionString += excludeId;
        }
        // A null cursor leaves only the two fixed rows. The finally block closes the cursor even
        // if reading a row throws.
        Cursor cursor = SqlUtils.query(activity, uri, projection, selectionString, null, null);
        if (cursor != null) {
            try {
            while(cursor.moveToNext()) {
                long listId = cursor.getLong(0);
                addListId.add(listId);
                String name = cursor.getString(1);
                items.add(name);
            }
            } finally {
                cursor.close();
            }
        }
        
        args.items = items.toArray(new String[items.size()]);
        
        ListDialog dialog = new ListDialog();
        dialog.setOnItemClickLisener(new ListDialog.OnItemClickListener() {
            
            @Override
            public void onItemClick(DialogInterface dialog, int which, boolean checked) {
                // listId is read for every row but is used only from row 2 on, where it is a real
                // playlist id.
                long listId = addListId.get(which);
                if (which == 0) {
                    applyActionAddToCurrentPlaylist(activity, selection, queueDetail);
                } else if (which == 1) {
                    // No listener is passed, so nothing runs after the new-playlist toast.
                    applyAddToNewPlaylist(activity, selection, queueDetail, fm, null);
                    
                } else {
                    applyActionAddToCustomPlaylist(activity, listId, selection, queueDetail);
                }
            }
        });
        dialog.setDialogArgs(args);
        dialog.show(fm);
    }
    
    /**
     * Asks for a name with NameInputDialog. On confirm, a background task creates the playlist and
     * adds the songs, then onPostExecute shows the toast and notifies the listener. Cancel does
     * nothing.
     */
    public static void applyAddToNewPlaylist(final Context context, final List<Song> selection, final QueueDetail queueDetail,
            final FragmentManager fm, final OnComfiredListener listener) {
        NameInputDialog.showPlayListDialog(context, fm, new InputDialog.OnClickListenerEx() {
            @Override
            public void onPositiveClick(DialogInterface dialog, String input) {
                showAddToNewPlayListToast(input);
            }
            
            private void showAddToNewPlayListToast(final String input) {
                new AsyncTaskExecutor.LightAsyncTask<Void, String>() {
                    @Override
                    protected String doInBackground(Void param) {
                        long id = PlaylistManager.newPlaylist(context, input, 0, null, null, null, true);
                        // The id returned by newPlaylist is the target for the songs. The toast
                        // count is selection.size(), not what addToPlaylist reports, so 5 selected
                        // songs always toast 5.
                        PlaylistManager.addToPlaylist(context, id, selection, true, queueDetail);
                        return context.getResources().getQuantityString(R.plurals.Ntracks_add_to_playlist, selection.size(), selection.size());
                    }
                    
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        UIHelper.toastSafe(result);
                        // listener may be null, as it is when the add-to-playlist dialog starts
                        // this flow.
                        if (listener != null) {
                            listener.onDialogComfired();
                        }
                    }
                }.execute();
            }
            
            @Override
            public void onNegativeClick(DialogInterface dialog,
                    String input) {
            }
        });
    }
    
    public static void applyActionDelete(final Context context,
            final List<Song> trackList, final QueueDetail request, final AudioTableManager.OnHandleCompletion listener) {
        // The third argument is true for every type except local-folder lists. The last is true
        // only for the three all-songs types: plain, by album and by artist. How these flags are
        // used is decided inside deleteTracks.
        AudioTableManager.deleteTracks(context, trackList, request.type != QueueDetail.Type.TYPE_LOCAL_FOLDER,listener,
                request.type == QueueDetail.Type.TYPE_ALL ||
                request.type == QueueDetail.Type.TYPE_ALL_GROUP_BY_ALBUM ||
                request.type == QueueDetail.Type.TYPE_ALL_GROUP_BY_ARTIST);
        //update playlist date modified
        new AsyncTaskExecutor.LightAsyncTask<Void, Void>() {
            @Override
            protected Void doInBackground(Void param) {
                PlaylistManager.updatePlaylistDateModified(context, request.getIdAsLong());
                return null;
            }
        }.execute();
    }
    
    public static void showDeleteConfirmedDialog(final Context context, final List<Song> selection,final QueueDetail request,
            FragmentManager fm, final AudioTableManager.OnHandleCompletion listener) {
        // Picks the message's plural form and count from the selection size, then delegates to the
        // overload that takes a ready-made message.
        String message = context.getResources().getQuantityString(R.plurals.dialog_delete_descript, selection.size(), selection.size());
        showDeleteConfirmedDialog(context, selection, request, fm, listener, message);
    }
    
    public static void applyActionRemove(final Context activity,
            final List<Song> trackList, final QueueDetail request) {
        //query id and call service
        AsyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Removal needs database lookups and service calls, so it runs on an executor
                // thread.
                applyActionRemoveSync(activity, trackList, request);
            }
        });
    }
    
    private static void applyActionRemoveSync(final Context activity,
            final List<Song> trackList, final QueueDetail request) {
        // Three paths, chosen by the source list. The now-playing queue maps songs to aggregate
        // keys, resolves their global ids and asks the service to drop them. The cloud playlist
        // deletes members by each song's global id. Any other list with an id of 0 or more removes
        // the keys from that playlist, and a negative id is only logged.
        if (request.type == QueueDetail.Type.TYPE_NOWPLAYING) {
            AggregateKey[] key = AggregateManager.getKeyArray(trackList);
            List<String> list = AggregateManager.getGlobalIds(activity, MusicStoreBase.Audios.URI_PRIVATE, Arrays.asList(key));
            if (list != null) {
                ServiceProxyHelper.removeTracks(list.toArray(new String[list.size()]));
            }
        } else if (request.getIdAsLong() == MusicStore.Playlists.ID_CLOUD ){//delete directly
                if (trackList != null) {
                    List<String> globalIds = new ArrayList<>();
                    for (Song trackKey : trackList) {
                        globalIds.add(trackKey.getGlobalId());
                    }
                    PlaylistManager.deleteMembersDirectly(activity, globalIds);
                }
        } else {
            long playlistId = request.getIdAsLong();
            if (playlistId >= 0) {
                PlaylistManager.removeFromPlaylist(activity, playlistId, 
                        Arrays.asList(AggregateManager.getKeyArray(trackList)), request);
            } else {
                MusicLog.e(ActionHelper.TAG, "bad remove, queue=" + JSON.stringify(request));
            }
        }
        // The removal toast is reached in every path, including the logged negative-id case, and
        // counts trackList.size().
        String msg = activity.getResources().getQuantityString(R.plurals.Ntracks_remove_from_playlist, trackList.size(), trackList.size());
        UIHelper.toastSafe(msg);
    }

    /**
     * Only the positive button acts, by running applyActionDelete. The dialog's check-box state is
     * ignored here, and cancel does nothing.
     */
    public static void showDeleteConfirmedDialog(final Context context,final List<Song> selection,final QueueDetail request,
            final FragmentManager fm, final AudioTableManager.OnHandleCompletion listener, String message) {
        
        ConfirmDialog.DialogArgs args = new ConfirmDialog.DialogArgs();
        args.title = context.getString(R.string.dialog_title_delete_tracks);
        args.message = message;
        args.positiveText = context.getString(R.string.delete);
        args.negativeText =context.getString(R.string.cancel);
        ConfirmDialog dialog = new ConfirmDialog();
        
        dialog.setOnClickListenerEx(new ConfirmDialog.OnClickListenerEx() {
            @Override
            public void onPositiveClick(DialogInterface dialog, boolean isChecked) {
                applyActionDelete(context, selection, request, listener);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, boolean isChecked) {
            }
        });
        
        dialog.setDialogArgs(args);
        dialog.show(fm);
    }
    
    public static void showRemoveConfirmedDialog(final Context context,final List<Song> selection,final QueueDetail request,
            final FragmentManager fm, final AudioTableManager.OnHandleCompletion listener) {
        
        ConfirmDialog.DialogArgs args = new ConfirmDialog.DialogArgs();
        args.title = context.getString(R.string.dialog_title_remove_tracks);
        args.message = context.getResources().getQuantityString(R.plurals.dialog_remove_descript, selection.size(), selection.size());
        args.positiveText = context.getString(R.string.remove);
        args.negativeText =context.getString(R.string.cancel);
        
        // One downloaded song is enough to offer the delete-file check box, so the loop stops at
        // the first one. With none, the dialog has no check box and isChecked stays at its
        // default.
        boolean hasDownloaded = false;
        for (Song s : selection) {
            if (SongStatusHelper.isDownloadedSong(s)) {
                hasDownloaded = true;
                break;
            }
        }
        
        if (hasDownloaded) {
            args.checkhint = context.getString(R.string.delete_file_as_well);
            args.checkDefaultValue = false;
        }
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setOnClickListenerEx(new ConfirmDialog.OnClickListenerEx() {
            @Override
            public void onPositiveClick(DialogInterface dialog, boolean isChecked) {
                // Ticking the box turns the remove into a full delete, which hands listener to
                // deleteTracks. A plain remove calls onCompleted right away, while the removal
                // itself is still queued on the executor.
                if (isChecked) {
                    applyActionDelete(context, selection, request, listener);
                } else {
                    // remove from list
                    applyActionRemove(context, selection, request);
                    if (listener != null) {
                        listener.onCompleted();
                    }
                }
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, boolean isChecked) {
            }
        });
        
        dialog.setDialogArgs(args);
        dialog.show(fm);
    }
    
    public static void showTrackItemLongClickDialog(final FragmentActivity context, final Song track, final QueueDetail queueDetail) {
        ListDialog.DialogArgs args = new ListDialog.DialogArgs();
        track.getGlobalId();
        String trackName = track.mName;
        String artistName = track.mArtistName;
        String albumName = track.mAlbumName;
        args.title = trackName;
        // The menu is a key-to-label ArrayMap. Later puts replace a label and removes drop rows,
        // so the final menu depends on the order of the steps below.
        final ArrayMap<Integer, String> actions = new ArrayMap<Integer, String>();
        
        // Play next is dropped when the service's current queue is a live radio, whatever list is
        // being shown.
        if (ServiceProxyHelper.getQueueType() != QueueDetail.Type.TYPE_LIVE_RADIO){
            actions.put(LONG_CLICK_PLAY_NEXT, context.getString(R.string.action_item_play_next));
        }
        actions.put(LONG_CLICK_ACTION_ADD, context.getString(R.string.action_item_add));
        // At most one of these entries is added. The now-playing list or type 0 gets remove. The
        // cloud playlist gets a row labelled delete but keyed REMOVE, so it runs the remove path.
        // Type 1 and the favorite groupings get remove, and any other list except history gets
        // delete.
        if (queueDetail.type == QueueDetail.Type.TYPE_NOWPLAYING || queueDetail.type == 0 ) {
            actions.put(LONG_CLICK_ACTION_REMOVE, context.getString(R.string.action_item_remove));
        } else if (queueDetail.getIdAsLong() == MusicStore.Playlists.ID_CLOUD){
            actions.put(LONG_CLICK_ACTION_REMOVE, context.getString(R.string.action_item_delete));
        } else if (queueDetail.type == 1 ||
                queueDetail.type == QueueDetail.Type.TYPE_FAVORITE_GROUP_BY_ALBUM ||
                queueDetail.type == QueueDetail.Type.TYPE_FAVORITE_GROUP_BY_ARTIST) {
            actions.put(LONG_CLICK_ACTION_REMOVE, context.getString(R.string.action_item_remove));
        } else if (queueDetail.type != QueueDetail.Type.TYPE_HISTORY) {
            actions.put(LONG_CLICK_ACTION_DELETE, context.getString(R.string.action_item_delete));
        }
        
        if (queueDetail.type == QueueDetail.Type.TYPE_LOCAL
                || queueDetail.type == -2 
                || queueDetail.type == QueueDetail.Type.TYPE_LOCAL_GROUP_BY_ALBUM
                || queueDetail.type == QueueDetail.Type.TYPE_LOCAL_GROUP_BY_ARTIST
                || queueDetail.type == QueueDetail.Type.TYPE_LOCAL_FOLDER) {
            actions.put(LONG_CLICK_ACTION_SHARE, context.getString(R.string.action_item_share));
        } else {
            actions.put(LONG_CLICK_ACTION_SHARE, context.getString(R.string.action_item_share));
        }
        
        // For online list types and online suggestions, if no successful download is recorded in
        // FileStatusCache under the rebuilt file name, the delete entry is dropped and download is
        // added.
        if (MusicStore.Playlists.isOnlineType(queueDetail.type)
                || queueDetail.type == QueueDetail.Type.TYPE_ONLINE_SUGGEST) {
            String fileName = StorageConfig.getSongFileName(
                    trackName, artistName, albumName);
            FileStatus fileStatus = FileStatusCache.instance().get(fileName);
            if (fileStatus == null || !fileStatus.isDownloadSuccess()) {
                actions.remove(LONG_CLICK_ACTION_DELETE);
                actions.put(LONG_CLICK_ACTION_DOWNLOAD, context.getString(R.string.action_item_download));
            }
        }
        
        // Runs last, so its removal of delete, its download entry or its disabled has-downloaded
        // row override whatever the online check above decided.
        addDownloadAction(actions, queueDetail, track, context);
        
        // values() and keySet() walk the map in the same order, so enableStates lines up with
        // items. Only the has-downloaded row is disabled; keys {0,1,2,4,8} give
        // [true,true,true,true,false].
        args.items = actions.values().toArray(new String[actions.size()]);
        boolean[] enableStates = new boolean[actions.size()];
        int i = 0;
        Set<Integer> keys = actions.keySet();
        for (Integer kk : keys) {
            enableStates[i++] = kk != LONG_CLICK_ACTION_HAS_DOWNLOADED;
        }
        args.enableStates = enableStates;
        args.cancelable = true;
        
        ListDialog dialog = new ListDialog();
        // Wraps the one song in a list so the multi-song helpers can serve this menu. Each of them
        // is given a null completion listener.
        final List<Song> songList = Arrays.asList(track);
        dialog.setOnItemClickLisener(new ListDialog.OnItemClickListener() {
            
            @Override
            public void onItemClick(DialogInterface dialog, int which, boolean checked) {
                // keyAt(which) turns the row back into its action key, relying on the same map
                // order used to build the items.
                int action = actions.keyAt(which);
                switch (action) {
                    case LONG_CLICK_PLAY_NEXT:
                        applyActionAddToNext(songList);
                        break;
                    case LONG_CLICK_ACTION_ADD:
                         // add to menu
                        showAddToPlaylistDiaglog(context,context.getSupportFragmentManager(), queueDetail, songList);
                        break;
                    case LONG_CLICK_ACTION_DELETE:
                         //delete action
                        showDeleteConfirmedDialog(context, songList, 
                                queueDetail, context.getSupportFragmentManager(), null);
                        break;
                    case LONG_CLICK_ACTION_REMOVE:
                         //remove
                        showRemoveConfirmedDialog(context, songList, queueDetail, context.getSupportFragmentManager(), null);
                        break;
                    case LONG_CLICK_ACTION_SHARE:
                        applyActionSendOrShare(context, songList, queueDetail);
                        break;
                    case LONG_CLICK_ACTION_OTHER_QUALITIES:
                    // Changing quality and downloading share one path through download().
                    case LONG_CLICK_ACTION_DOWNLOAD:
                        download(track, queueDetail, context);
                        break;
                    default:
                        break;
                }
                
            }
        });
        dialog.setDialogArgs(args);
        dialog.show(context.getSupportFragmentManager());
    }

    /**
     * A song that is not downloaded needs the online switch; if the switch is off, the user is
     * offered the dialog that turns it on. Otherwise an inactive network gives a toast. Only with
     * both conditions met is the download requested at a chosen quality. An already-downloaded
     * song skips the switch check but still needs a network.
     */
    public static void download(final Song track, final QueueDetail request, FragmentActivity context) {
        if(!Configuration.isOnlineSwitchOpened(context) && !SongStatusHelper.isDownloadedSong(track)){
            OnlineServiceHelper.showOpenOnlineServiceDialog(context);
        }else if(!NetworkUtil.isActive(context)){
            UIHelper.toastSafe(R.string.network_settings_error);
        }else{
            MusicDownloader.requestDownloadWithQuality(context, MusicDownloadInfo.DownloadValue.build(track, request), null, request);
        }
    }


    /**
     * Songs whose mSource is 1 are left unchanged. For the others, SongStatusHelper's file status
     * decides: without a successful download, delete is swapped for download; with one, the
     * disabled has-downloaded row is added.
     */
    private static void addDownloadAction(ArrayMap<Integer, String> actions, final QueueDetail request, final Song track, Context context) {
        if (track.mSource == 1) {
            return;
        }
        final FileStatus fileStatus = SongStatusHelper.getFileStatus(track);
        if (!fileStatus.isDownloadSuccess()) {
            actions.remove(LONG_CLICK_ACTION_DELETE);
            actions.put(LONG_CLICK_ACTION_DOWNLOAD, context.getString(R.string.action_item_download));
        }  else {
            if (fileStatus.isDownloadSuccess()) {
                actions.put(LONG_CLICK_ACTION_HAS_DOWNLOADED, context.getString(R.string.download_completed));
            } else {
                actions.put(LONG_CLICK_ACTION_OTHER_QUALITIES, context.getString(R.string.change_download_quality));
            }
        }
    }
    
    /**
     * A one-item menu whose only entry opens a confirm dialog naming the playlist. On confirm, the
     * playlist is deleted on an executor thread. Since there is a single row, the click handler
     * never reads which.
     */
    public static void showPlayListItemLongClickDialog(final FragmentActivity context, final String playListName, final long playListId) {
        ListDialog.DialogArgs args = new ListDialog.DialogArgs();
        args.title = playListName;
        args.items = new String[]{
                context.getString(R.string.delete),
        };
        args.cancelable = true;
        
        ListDialog dialog = new ListDialog();
        dialog.setDialogArgs(args);
        dialog.setOnItemClickLisener(new ListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(DialogInterface dialog, int which, boolean checked) {
                ConfirmDialog.DialogArgs args = new ConfirmDialog.DialogArgs();
                args.title = context.getString(R.string.delete);
                args.message = context.getString(R.string.message_delete_playlist, playListName);
                args.positiveText = context.getString(R.string.delete);
                args.negativeText = context.getString(R.string.cancel);
                ConfirmDialog.OnClickListenerEx onClickListenerEx = new ConfirmDialog.OnClickListenerEx() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, boolean isChecked) {
                        AsyncTaskExecutor.execute(new Runnable() {
                            public void run() {
                                PlaylistManager.deletePlaylist(context, playListId, 0);
                            }
                        });
                    }
                    @Override
                    public void onNegativeClick(DialogInterface dialog, boolean isChecked) {
                    }
                };
                ConfirmDialog confirmDialog = new ConfirmDialog();
                confirmDialog.setOnClickListenerEx(onClickListenerEx);
                confirmDialog.setDialogArgs(args);
                confirmDialog.show(context.getSupportFragmentManager());
            }
        });
        dialog.show(context.getSupportFragmentManager());
    }
    
    public static void showClearHistoryConfirmedDialog(final Context context, final FragmentManager fm) {
        
        ConfirmDialog.DialogArgs args = new ConfirmDialog.DialogArgs();
        args.title = context.getString(R.string.dialog_title_clearlist_tracks);
        args.message =  context.getString(R.string.dialog_clear_history);
        args.positiveText = context.getString(android.R.string.ok);
        args.negativeText =context.getString(android.R.string.no);
        ConfirmDialog dialog = new ConfirmDialog();
        
        dialog.setOnClickListenerEx(new ConfirmDialog.OnClickListenerEx() {
            @Override
            public void onPositiveClick(DialogInterface dialog, boolean isChecked) {
                // Deletes from the play history table with null selection and arguments. The call
                // runs on the thread that delivers the click, not on the executor.
                Uri uri = MusicStoreBase.PlayHistory.URI;
                SqlUtils.delete(context, uri, null, null);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, boolean isChecked) {
            }
        });
        
        dialog.setDialogArgs(args);
        dialog.show(fm);
    }
    
    /**
     * Called by applyAddToNewPlaylist after the new playlist has been filled and the toast shown.
     */
    public static interface OnComfiredListener {
        void onDialogComfired();
    }
}
