/*
 * Builds the "more" menu shown over the now-playing screen and runs the chosen action against the
 * playback service's current track. setService must be called before the menu has content: it
 * stores the service and builds the adapter, whose entries are anonymous MoreListItem subclasses
 * that each carry their own action. Clicking a row runs that entry's action through the adapter
 * and then dismisses the window. The activity passed to the constructor supplies strings, the
 * confirm dialog, permission requests and fragment navigation, and each action reads the current
 * track from the service when it runs.
 */
package com.miui.player.component.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.miui.player.R;
import com.miui.player.component.AnimationDef;
import com.miui.player.component.FragmentInfo;
import com.miui.player.component.MusicBaseActivity;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.Sources;
import com.miui.player.phone.ui.ModifyInfoFragment;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.PermissionUtil;
import com.miui.player.util.StorageConfig;
import com.miui.player.util.UIHelper;
import com.miui.player.view.AlertWindow;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.FileNameUtils;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class NowplayingMoreDialog extends AlertWindow {
    private static final String TAG = "NowplayingMoreDialog";

    private MediaPlaybackServiceProxy mService;

    private AppCompatActivity mActivity;

    public NowplayingMoreDialog(Context context) {
        super(context);
        // The cast throws ClassCastException unless the context is an AppCompatActivity;
        // startFragment further requires a MusicBaseActivity.
        mActivity = (AppCompatActivity) context;
    }

    /**
     * Each call rebuilds the adapter, so the visible entries follow the queue type at the time of
     * the call.
     */
    public void setService(MediaPlaybackServiceProxy service) {
        mService = service;
        initData();
    }

    private void initData() {
        MoreListAdapter adapter = new MoreListAdapter(R.layout.more_listitem, getListData());
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes the same list the adapter was built from, so the action
                // that runs belongs to the row that was tapped.
                adapter.onItemSelected(i);
                dismiss();
            }
        });
    }

    /**
     * With no service the list is empty. Share and modify-info are always added. Set-as-ring needs
     * user 0 and a non-FM queue. Delete needs a queue that is neither personal radio nor FM. For
     * example, an FM queue yields exactly two entries: share and modify info.
     */
    private List<MoreListItem> getListData() {
        List<MoreListItem> result = Lists.newArrayList();

        if (mService == null) {
            MusicLog.i(TAG, "getListData service is null!");
            return result;
        }

        // An FM queue counts as an online list, and this hides both the ringtone entry and the
        // delete entry.
        boolean isOnlineList = mService.getQueueType() == QueueDetail.Type.TYPE_FM;
        result.add(new MoreListItem(getResourceString(R.string.more_share)) {
            @Override
            void onItemSelected() {
                share();
            }
        });
        if (isNormalMode() && !isOnlineList) {
            result.add(new MoreListItem(getResourceString(R.string.set_as_ring)) {
                @Override
                void onItemSelected() {
                    trackClick("正在播放页-设置为铃声");
                    setRing();
                }
            });
        }
        result.add(new MoreListItem(getResourceString(R.string.modify_song_info)) {
            @Override
            void onItemSelected() {
                trackClick("正在播放页-修改歌曲信息");
                modifySongInfo();
            }
        });

        if (mService.getQueueType() != QueueDetail.Type.TYPE_PERSONAL_RADIO && !isOnlineList) {
            result.add(new MoreListItem(getResourceString(R.string.nowplaying_menu_item_delete)) {
                @Override
                void onItemSelected() {
                    trackClick("正在播放页-删除");
                    delete();
                }
            });
        }

        return result;
    }

    /**
     * Sends one counted click event under a fixed category and key, with the given action as the
     * click value.
     */
    private void trackClick(String action) {
        MusicTrackEvent.buildCount("event_click", MusicTrackEvent.TO_MI_STAT)
                .setCategory("开发数据")
                .put("category_key", "button_nowplaying")
                .put("click_key", action)
                .apply();
    }

    /**
     * Removal happens only from the positive button of a confirmation dialog titled with the
     * current track name; the negative button does nothing.
     */
    private void delete() {
        if (mService == null || mActivity == null) {
            MusicLog.i(TAG, "service or activity is null");
            return;
        }

        final String globalId = mService.getGlobalId();
        ConfirmDialog.DialogArgs args = new ConfirmDialog.DialogArgs();
        args.title = mService.getTrackName();
        args.message = getResourceString(R.string.nowplaying_dialog_title_delete_tracks);
        args.positiveText = getResourceString(R.string.delete);
        args.negativeText = getResourceString(R.string.cancel);

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setOnClickListenerEx(new ConfirmDialog.OnClickListenerEx() {
            @Override
            public void onPositiveClick(DialogInterface dialog, boolean checked) {
                // The global id is read when the dialog opens, so the track named in the title is
                // removed.
                mService.removeTracks(new String[]{globalId});
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, boolean checked) {

            }
        });
        dialog.setDialogArgs(args);
        dialog.show(mActivity.getSupportFragmentManager(), null);
    }

    /**
     * Looks for one file for the current track and hands it to a system chooser. When
     * GlobalIds.getSource is not 1, the file name is built from song name, artist, album and
     * extension, and each existing music directory is searched until the first match. Otherwise
     * the service's absolute path is used if that file exists. Any miss ends in a toast instead of
     * the chooser.
     */
    private void share() {
        try {
            if (mService == null) {
                MusicLog.i(TAG, "service is null");
                return;
            }

            String id = mService.getGlobalId();
            if (!GlobalIds.isValid(id)) {
                UIHelper.toastSafe(getResourceString(R.string.no_local_source_find));
                return;
            }

            List<File> files = Lists.newArrayList();

            if (GlobalIds.getSource(id) != 1) {
                Song song = mService.getSong();
                String ext = StorageConfig.getSongFileNameExtBySource(song.mSource, song.mPath);

                String name = StorageConfig.getSongFileNameWithExt(song.mName, song.mArtistName,
                        song.mAlbumName, ext);

                String[] dirs = StorageConfig.getAllExistMp3DirPathForAll();
                for (String dir : dirs) {
                    File file = new File(dir, name);
                    if (file.exists()) {
                        files.add(file);
                        break;
                    }
                }
            } else {
                String filePath = mService.getAbsolutePath();
                if (filePath != null) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        files.add(file);
                    }
                }
            }

            if (files.isEmpty()) {
                UIHelper.toastSafe(getResourceString(R.string.no_local_source_find));
                return;
            }
            UIHelper.sendByChooser(mActivity, files);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without an activity this returns an empty string, so labels and toasts stay blank instead of
     * throwing.
     */
    private String getResourceString(int id) {
        return mActivity == null ? "" : mActivity.getString(id);
    }

    /**
     * Without the write-settings permission, this requests it with request code 0 and returns, so
     * the user must pick the entry again after granting it. A missing or invalid id, or a file
     * that cannot be found, ends in a toast before any background work starts.
     */
    private void setRing() {
        if (mService == null) {
            MusicLog.i(TAG, "service is null");
            return;
        }

        boolean hasPermission = PermissionUtil.checkWriteSettingPermission(mActivity);
        if (!hasPermission) {
            PermissionUtil.requestWriteSettingPermission(mActivity, 0);
            return;
        }

        String path = null;
        String globalId = mService.getGlobalId();
        if (!GlobalIds.isValid(globalId)) {
            UIHelper.toastSafe(getResourceString(R.string.set_ringtones_failed));
            return;
        }

        if (GlobalIds.getSource(globalId) != 1) {
            String[] dirs = StorageConfig.getAllExistMp3DirPathForAll();
            Song song = mService.getSong();
            String fileName;
            // Online songs use the generated name with a source-based extension. Other songs reuse
            // the file name taken from song.mPath. Either name is then searched across the
            // existing music directories.
            if (Sources.isOnline(song.mSource)) {
                String ext = StorageConfig.getSongFileNameExtBySource(song.mSource, song.mPath);
                fileName = StorageConfig.getSongFileNameWithExt(song.mName,
                        song.mArtistName,
                        song.mAlbumName,
                        ext);
            } else {
                fileName = FileNameUtils.getNameIncludeExt(song.mPath);
            }
            for (String dir : dirs) {
                File file = new File(dir, fileName);
                if (file.exists()) {
                    path = file.getAbsolutePath();
                    break;
                }
            }
            if (path == null) {
                UIHelper.toastSafe(getResourceString(R.string.please_download_first));
                return;
            }
        } else {
            // When the source is 1, the service path is used as is, without checking that the file
            // exists.
            path = mService.getAbsolutePath();
        }

        // Track name and path are captured now, so the background task reports on the track chosen
        // here even if playback moves on.
        final String trackName = mService.getTrackName();
        final String finalTrackPath = path;
        // Setting the ringtone runs through AsyncTaskExecutor, and its outcome is reported with
        // toastSafe.
        AsyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (Utils.setRingtone(mActivity, finalTrackPath, RingtoneManager.TYPE_RINGTONE)) {
                    UIHelper.toastSafe(mActivity.getString(R.string.set_ringtones_successful, trackName));
                } else {
                    UIHelper.toastSafe(getResourceString(R.string.set_ringtones_failed));
                }
            }
        });
    }

    /**
     * Passes the current Song as a parcelable under "song", together with slide animation
     * settings, to ModifyInfoFragment, which is opened through the hosting activity.
     */
    private void modifySongInfo() {
        if (mService == null) {
            MusicLog.i(TAG, "service is null");
            return;
        }

        Bundle args = new Bundle();
        Song song = mService.getSong();
        args.putParcelable("song", song);
        AnimationDef.SLIDE.toBundle(args);
        FragmentInfo info = new FragmentInfo();
        info.mClz = ModifyInfoFragment.class;
        info.mArgs = args;
        startFragment(info);
    }

    /**
     * A menu entry: a display label plus the action its subclass runs when the row is chosen.
     */
    private abstract static class MoreListItem {
        public final String mName;

        boolean mChecked;

        public MoreListItem(String name) {
            this(name, false);
        }

        public MoreListItem(String name, boolean check) {
            mName = name;
            mChecked = check;
        }

        abstract void onItemSelected();
    }

    /**
     * Shows each entry's label in the text view of the given row layout, and inflates a row only
     * when there is no convertView to reuse. getItem returns null, so entries are reached only
     * through onItemSelected by position.
     */
    public static class MoreListAdapter extends BaseAdapter {
        private List<MoreListItem> mItemList;

        private int mResource;

        public MoreListAdapter(int resource, List<MoreListItem> items) {
            mResource = resource;
            mItemList = items;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(mResource, viewGroup, false);
            }

            MoreListItem item = mItemList.get(i);
            ((TextView) convertView.findViewById(R.id.text)).setText(item.mName);
            return convertView;
        }

        public void onItemSelected(int i) {
            MoreListItem item = mItemList.get(i);
            item.onItemSelected();
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    /**
     * Navigation is skipped when the activity is absent or finishing.
     */
    public void startFragment(FragmentInfo info) {
        MusicBaseActivity activity = (MusicBaseActivity) mActivity;
        if (activity != null && !activity.isFinishing()) {
            activity.startFragment(info);
        }
    }
    
    /**
     * Calls miui.os.UserHandle.myUserId through reflection and returns true only when it returns
     * 0. If the class is missing, the method is missing or the call fails, the exception is
     * printed and the method falls through to true.
     */
    private boolean isNormalMode() {
        try {
            Class userHandle = Class.forName("miui.os.UserHandle");
            if (userHandle != null) {
                Method m = userHandle.getDeclaredMethod("myUserId");
                return  ((int) m.invoke(null)) == 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //异常情况认为是常规模式
        return true;
    }
}
