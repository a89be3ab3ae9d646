/*
 * Shows the now-playing queue as a bottom sheet dialog with a play mode toggle, an add-songs
 * button leading to a multi-choice page, and a clear-list action. onObtainDialog inflates the
 * layout and builds a DisplayContext around the activity's service and album observables. It then
 * finds the views and hands that context to the NowplayingListFrame, which renders the queue.
 * refresh redraws the play mode icon and label; it runs on resume, on service connection and on
 * each mode change. Lifecycle calls pause and resume the frame, and onDestroyView recycles it,
 * destroys the loader manager and unregisters the service observer.
 */
package com.miui.player.component.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.OnClick;

import com.miui.player.R;
import com.miui.player.component.AnimationDef;
import com.miui.player.component.HybridUriParser;
import com.miui.player.component.MusicBaseActivity;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.loader.LoaderManager;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.view.DisplayContext;
import com.miui.player.display.view.DisplayRecyclerView;
import com.miui.player.display.view.IDisplayContext;
import com.miui.player.phone.ui.NowplayingListFrame;
import com.miui.player.phone.util.PlayModeManager;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.core.AlbumObservable;
import com.miui.player.view.core.ServiceObservable;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;

import java.util.ArrayList;
import java.util.List;

public class NowPlayingListDialog extends BaseDialog {
    private NowplayingListFrame mPlayingListFrame;
    private View mRootView;
    private PlayModeManager mPlayModeManager;
    private TextView mPlayModeText;
    private ImageView mPlayMode;
    private IDisplayContext mDisplayContext;
    private LoaderManager mLoaderManager;

    /**
     * Registered on the activity's ServiceObservable in initData. Once the playback service
     * connects, the mode is redrawn, and the frame is resumed if the dialog is already resumed,
     * since onResume may have run before the service was available.
     */
    private ServiceObservable.ServiceObserver mServiceObserver = new ServiceObservable.ServiceObserver() {

        @Override
        public void onConnected(MediaPlaybackServiceProxy service) {
            refresh();
            if (isResumed()) {
                mPlayingListFrame.resume();
            }
        }

        @Override
        public void onDisconnected() {
        }

    };

    public MediaPlaybackServiceProxy getService() {
        // Returns null when no display context exists yet or it has no service observable.
        ServiceObservable observale = mDisplayContext != null ? mDisplayContext
                .getServiceObservable() : null;
        return observale != null ? observale.getService() : null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        Window win = getDialog().getWindow();
        // A transparent window background leaves only the root view's rounded top-corner
        // background visible; the window is pinned to the bottom at full width and content height.
        win.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams params = win.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPlayingListFrame != null) {
            mPlayingListFrame.resume();
        }
        // Redraws the play mode on every resume, in addition to the service and mode-change
        // callbacks.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPlayingListFrame != null) {
            mPlayingListFrame.pause();
        }
    }

    @Override
    protected Class<?> getDialogArgsClass() {
        // No argument class: the dialog reads nothing from dialog args and builds all content
        // itself.
        return null;
    }

    @Override
    protected Dialog onObtainDialog(Object dialogArgs) {
        mRootView = inflate(R.layout.dialog_now_playing_list, null, false);
        ViewInjector.bind(this, mRootView);
        // initData must run before initView and the setDisplayContext call because it creates
        // mDisplayContext; initView in turn assigns mPlayingListFrame, which setDisplayContext is
        // called on.
        initData();
        mRootView.setBackgroundResource(R.drawable.dialog_background_top_round_corner);
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity())
                .setView(mRootView)
                .setCancelable(true);
        initView();

        mPlayingListFrame.setDisplayContext(getDisplayContext());

        return builder.create();
    }

    private void initView() {
        mPlayingListFrame = (NowplayingListFrame) mRootView.findViewById(R.id.playing_list_frame);
        mPlayMode = (ImageView) mRootView.findViewById(R.id.play_mode);
        mPlayModeText = (TextView) mRootView.findViewById(R.id.play_mode_text);

        // Lets the frame close this dialog; dismissAllowingStateLoss avoids a failure if the state
        // has already been saved.
        mPlayingListFrame.setDialogOperation(new DialogOperation() {
            @Override
            public void dismissDialog() {
                NowPlayingListDialog.this.dismissAllowingStateLoss();
            }
        });
    }

    private void initData() {
        FragmentActivity activity = getActivity();
        ServiceObservable observale = null;
        AlbumObservable albumObservable = null;
        // Without a MusicBaseActivity both observables stay null, so the display context has no
        // service and the observer is never registered.
        if (activity instanceof MusicBaseActivity) {
            MusicBaseActivity musicBaseActivity = ((MusicBaseActivity) activity);
            observale = musicBaseActivity.getServiceObservable();
            albumObservable = musicBaseActivity.getAlbumObservable();
        } else {
            MusicLog.e("BaseDialog",
                    "inflateDisplay  the activity is not MusicBaseActivity");
        }

        mDisplayContext = new DisplayContext(activity, this,
                new EventBus(activity), null,
                new DisplayRecyclerView.DisplayRecycledViewPool(),
                getDisplayLoaderManager(), observale, albumObservable);

        if (observale != null) {
            observale.addObserver(mServiceObserver);
        }

        mPlayModeManager = new PlayModeManager();
        // Each mode change redraws the icon and label.
        mPlayModeManager.setOnPlayModeChangedListener(new PlayModeManager.OnPlayModeChangedListener() {
            @Override
            public void onPlayModeChanged(int newMode) {
                refresh();
            }
        });
    }

    @Override
    public void show(FragmentManager manager) {
        super.show(manager);
        // Counts each opening of the queue as an analytics event after showing.
        MusicTrackEvent.buildCount("open_current_queue", MusicTrackEvent.TO_FIREBASE).apply();
    }

    private IDisplayContext getDisplayContext() {
        return mDisplayContext;
    }

    public void refresh() {
        // Does nothing until both initData and initView have run.
        if (mPlayModeManager == null || mPlayMode == null) {
            return;
        }
        // update play mode
        final int currentMode = mPlayModeManager.getCurrentMode(getService());
        // Mode 0 shows repeat-all, 1 repeat-one and 2 shuffle. Mode 3 only changes the label,
        // keeping the previous icon and description. Any other value resets the icon to repeat-all
        // without touching the label.
        switch (currentMode) {
            case 0:
                mPlayMode.setContentDescription(getResources().getString(
                        R.string.talkback_mode_repeat_all));
                mPlayMode.setImageResource(R.drawable.play_mode_repeat_all);
                mPlayModeText.setText(R.string.play_mode_all_loop);
                break;
            case 1:
                mPlayMode.setContentDescription(getResources().getString(
                        R.string.talkback_mode_repeat_current));
                mPlayMode.setImageResource(R.drawable.play_mode_repeat_one);
                mPlayModeText.setText(R.string.play_mode_one_loop);
                break;
            case 2:
                mPlayMode.setContentDescription(getResources().getString(
                        R.string.talkback_mode_repeat_shuffle));
                mPlayMode.setImageResource(R.drawable.play_mode_shuffle_all);
                mPlayModeText.setText(R.string.play_mode_shuffle_all);
                break;
            case 3:
                mPlayModeText.setText(R.string.play_mode_play_all);
                break;
            default:
                mPlayMode.setContentDescription(getResources().getString(
                        R.string.talkback_mode_repeat_all));
                mPlayMode.setImageResource(R.drawable.play_mode_repeat_all);
                break;
        }
    }

    private LoaderManager getDisplayLoaderManager() {
        // Created lazily and reset to null in onDestroyView, so a rebuilt view gets a fresh
        // manager.
        if (mLoaderManager == null) {
            mLoaderManager = new LoaderManager();
        }
        return mLoaderManager;
    }

    @OnClick({
            R.id.btn_close, R.id.add_songs, R.id.delete_list, R.id.play_mode
    })
    void onOperateClick(View v) {
        Activity activity = getActivity();
        // Clicks arriving while the activity is gone or finishing are ignored.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        int id = v.getId();
        switch (id) {
            // delete all the tracks in the nowplaying
            case R.id.delete_list:
                showRemoveConfirmDialog();
                break;
            // open the multi-choice page for the nowplaying tracks
            case R.id.add_songs:
                // The dialog is dismissed before starting the multi-choice page, which lists the
                // current queue.
                dismissAllowingStateLoss();
                go2MultiChoicePage();
                break;
            case R.id.btn_close:
                dismissAllowingStateLoss();
                break;
            case R.id.play_mode:
                // This branch does not call refresh itself; redrawing comes from the listener
                // registered in initData.
                mPlayModeManager.toggle(getService());
                break;
        }
    }

    private void go2MultiChoicePage() {
        if (mPlayingListFrame == null) {
            return;
        }
        // An empty or missing queue leaves nothing to choose from, so no page is opened.
        List<Song> items = mPlayingListFrame.getNowplayingQueue();
        if (items == null || items.isEmpty()) {
            return;
        }
        List<String> guids = new ArrayList<String>();
        for (Song song : items) {
            guids.add(song.getGlobalId());
        }
        // HybridUriParser converts the inner display URI for the now-playing list, and the result
        // becomes the url query parameter of the multi-choice URI, with fullActivity set to true;
        // the overlap animation is then attached to that outer URI.
        String displayUri = HybridUriParser.getUrlFromDisplayUri(new Uri.Builder()
                .scheme("miui-music")
                .encodedAuthority("display")
                .appendPath("nowplaying")
                .appendPath("music")
                .build());

        Uri.Builder builder = new Uri.Builder()
                .scheme("miui-music")
                .authority("display")
                .appendPath("multichoice")
                .appendPath("music")
                .appendQueryParameter("url", displayUri)
                .appendQueryParameter("fullActivity", String.valueOf(true));

        Uri uri = AnimationDef.OVERLAP.toUri(builder.build());
        // Passes the songs together with their global ids, collected in the same order.
        DisplayItemUtils.startMultiChoice(getDisplayContext().getActivity(), items, guids, 0, uri);
    }

    private List<String> getPlayingIds() {
        if (mPlayingListFrame == null) {
            // Returns an empty list rather than null when there is no frame or queue, so callers
            // only need an emptiness check.
            return new ArrayList<String>(1);
        }
        List<Song> items = mPlayingListFrame.getNowplayingQueue();
        if (items == null || items.isEmpty()) {
            return new ArrayList<String>(1);
        }
        List<String> guids = new ArrayList<String>(items.size());
        for (Song song : items) {
            guids.add(song.getGlobalId());
        }
        return guids;
    }

    /** Opens a confirmation dialog to remove all tracks. */
    private void showRemoveConfirmDialog() {
        new AlertDialogBuilder(getActivity()).setMessage(R.string.dialog_title_clearlist_tracks)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeNowplayingList();
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    private void removeNowplayingList() {
        List<String> guids = getPlayingIds();
        // Nothing is removed without a connected service or with an empty queue; otherwise every
        // track currently in the frame's queue is removed by global id.
        if (getService() == null || guids == null || guids.isEmpty()) {
            return;
        }
        getService().removeTracks(guids.toArray(new String[guids.size()]));
    }

    /**
     * Callback handed to NowplayingListFrame in initView so the frame can close this dialog.
     */
    public interface DialogOperation {
        void dismissDialog();

    }

    @Override
    public void onDestroyView() {
        // Teardown releases the frame, destroys and drops the loader manager, and unregisters the
        // service observer. When an observable was present, the display context is also cleared,
        // so getService returns null afterwards.
        if (mPlayingListFrame != null) {
            mPlayingListFrame.recycle();
        }

        if (mLoaderManager != null) {
            mLoaderManager.destroy();
            mLoaderManager = null;
        }

        if (mDisplayContext != null && mDisplayContext.getServiceObservable() != null) {
            mDisplayContext.getServiceObservable().removeObserver(mServiceObserver);
            mDisplayContext = null;
        }
        super.onDestroyView();
    }
}
