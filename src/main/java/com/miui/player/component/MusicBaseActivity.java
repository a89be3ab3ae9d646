/*
 * Base activity that binds the playback service lazily, routes incoming view intents to playback,
 * another activity or an in-app fragment, and finishes itself after staying stopped long enough. A
 * weakly held handler carries the delayed bind and self-finish messages, and it also runs the
 * status-bar colour runnable. The resumed flag, the service proxy and the fragment center are
 * shared by the lifecycle callbacks, the service callbacks and the routing code. onCreate must
 * build the proxy, the fragment center and the handler before any later callback uses them.
 * onDestroy nulls the proxy.
 */
package com.miui.player.component;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.miui.player.R;
import com.miui.player.scanner.FileScanHelper;
import com.miui.player.service.QueueDetail;
import com.miui.player.service.SongFetcher;
import com.miui.player.util.AsyncServiceProxy;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.PermissionUtil;
import com.miui.player.util.PlayableList;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.UIHelper;
import com.miui.player.util.UriUtils;
import com.miui.player.view.ActivityLayout;
import com.miui.player.view.core.AlbumObservable;
import com.miui.player.view.core.ServiceObservable;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.util.MusicTrackPage;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Subclasses supply checkPrivacy, which onCreate calls only after the proxy, fragment center and
 * handler exist.
 */
public abstract class MusicBaseActivity extends AbsPermissionActivity
        implements ServiceConnection, ActivityLayout.ActionModeCallback {
    /**
     * Sent from onResume and dispatch whenever the proxy has no service; InnerHandler binds only
     * if READ_EXTERNAL_STORAGE is granted.
     */
    protected static final int MESSAGE_BIND_SERVICE = 2;
    protected static final String TAG = "MusicBaseActivity";

    /**
     * Milliseconds to wait before a bind attempt.
     */
    private static final int BIND_SERVICE_DELAY = 1500; // 1.5s

    // 1 minute when "FinishSelf" logging is enabled, otherwise 30 minutes
    private static final long FINISH_SELF_DELAY = Log.isLoggable("FinishSelf", Log.VERBOSE) ?
            60 * 1000L : 30 * 60 * 1000L;
    /**
     * Milliseconds after each resume before the storage volume scan runs.
     */
    private static final long INIT_DELAY = 1000L;
    /**
     * Queued in onStop and removed in onStart and onDestroy, so the activity finishes only if it
     * stays stopped for the whole FINISH_SELF_DELAY.
     */
    private static final int MESSAGE_FINISH_SELF = 1;
    /**
     * Both observables get the proxy when the service connects and null when it disconnects, and
     * both are destroyed in onDestroy.
     */
    private final AlbumObservable mAlbumObservable = new AlbumObservable();
    private final ServiceObservable mServiceObservable = new ServiceObservable();
    protected Handler mHandler;

    protected MediaPlaybackServiceProxy mPlaybackService;
    private FragmentCenter mFragmentCenter;
    /**
     * True only between onResume and onPause; it gates direct in-app dispatch, markStartUI on
     * connect, and navigation after playback starts.
     */
    private boolean mResumed;
    private ActionMode mActionMode;
    /**
     * Set only through the View overload of setContentView; while it stays null, finishIfNoContent
     * closes the activity.
     */
    private View mContentView;

    /**
     * Applies the top fragment's status-bar preference and does nothing when there is no top
     * fragment; the cast assumes the top fragment is a MusicBaseFragment.
     */
    private final Runnable mStateColorChangeRunable = new Runnable() {
        @Override
        public void run() {
            MusicBaseFragment fragment = (MusicBaseFragment) mFragmentCenter.getTopFragment();
            if (fragment != null) {
                if (fragment.isWhiteStatusBar()) {
                    StatusBarHelper.setStateBarLight(getWindow());
                } else {
                    StatusBarHelper.setStateBarDark(getWindow());
                }
            }
        }
    };

    @Override
    public void setContentView(View view) {
        mContentView = view;
        super.setContentView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MusicTrace.beginTrace("MusicBaseActivity", "onCreate");
        MusicLog.i("MusicBaseActivity", "onCreate, a=" + this);
        StatusBarHelper.setTranslucentStatus(this);
        super.onCreate(savedInstanceState);

        // The proxy is created unbound; hasService stays false until a MESSAGE_BIND_SERVICE bind
        // succeeds.
        mPlaybackService = new AsyncServiceProxy();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mFragmentCenter = new FragmentCenter(this);
        mFragmentCenter.onCreate(savedInstanceState);

        // The handler holds the activity weakly, so a self-finish message pending for up to 30
        // minutes does not keep a destroyed activity alive.
        mHandler = new InnerHandler(this);

        StatusBarHelper.setStateBarLight(getWindow());

        checkPrivacy();

        MusicTrace.endTrace();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stored so that later getIntent calls return the newest intent rather than the launching
        // one.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Becoming visible again cancels a pending self-finish.
        mHandler.removeMessages(MESSAGE_FINISH_SELF);
    }

    @Override
    protected void onResume() {
        MusicTrace.beginTrace("MusicBaseActivity", "onResume");
        MusicLog.i("MusicBaseActivity", "onResume, a=" + this);
        MusicTrace.beginTrace("MusicBaseActivity", "onResume super");
        super.onResume();
        MusicTrace.endTrace();
        mResumed = true;

        mFragmentCenter.resume();

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                MusicTrace.beginTrace("MusicBaseActivity", "scanVolume");
                FileScanHelper.scanVolume(MusicBaseActivity.this);
                MusicTrace.endTrace();
            }
        }, INIT_DELAY);
        // If the proxy is already bound, the service is told the UI started now. Otherwise a bind
        // is scheduled, and onServiceConnected calls markStartUI if the activity is still resumed.
        if (mPlaybackService.hasService()) {
            mPlaybackService.markStartUI();
        } else {
            mHandler.sendEmptyMessageDelayed(MESSAGE_BIND_SERVICE, BIND_SERVICE_DELAY);
        }

        MusicTrace.beginTrace("MusicBaseActivity", "onResume stat");
        MusicTrackPage.recordActivityResume(this);
        MusicTrace.endTrace();

        MusicTrace.endTrace();
    }

    @Override
    protected void onPause() {
        MusicLog.i("MusicBaseActivity", "onPause, a=" + this);
        // Cleared before the fragments pause, so the routing code treats the activity as not
        // resumed from here on.
        mResumed = false;

        mFragmentCenter.pause();
        mPlaybackService.markEndUI();

        MusicTrackPage.recordActivityPause(this);

        super.onPause();
    }

    @Override
    protected void onStop() {
        // For example, with the default delay the activity finishes 30 minutes after it stops
        // unless onStart runs first; the delay is 1 minute when the "FinishSelf" tag is verbose.
        mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH_SELF, FINISH_SELF_DELAY);
        mFragmentCenter.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MusicLog.i("MusicBaseActivity", "onDestroy, a=" + this);
        mHandler.removeMessages(MESSAGE_FINISH_SELF);
        mHandler.removeMessages(MESSAGE_BIND_SERVICE);
        mPlaybackService.destroy();
        mFragmentCenter.recycle();

        mAlbumObservable.destroy(this);
        mServiceObservable.destroy();

        // After destroy, getService and getPlaybackServiceProxy return null.
        mPlaybackService = null;
        mHandler.removeCallbacks(mStateColorChangeRunable);
        super.onDestroy();
    }

    abstract protected void checkPrivacy();

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        MusicLog.i("MusicBaseActivity", "service is binded, service=" + mPlaybackService);

        mServiceObservable.setService(mPlaybackService);
        mAlbumObservable.setService(mPlaybackService);

        // This mirrors the bound branch of onResume, so the UI start is marked whether the bind
        // finishes before or after the resume.
        if (mResumed) {
            mPlaybackService.markStartUI();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        MusicLog.w("MusicBaseActivity", "service is disconnected, service=" + mPlaybackService);
        mAlbumObservable.setService(null);
        mServiceObservable.setService(null);

        // The observables are already cleared at this point; a disconnect while in the foreground
        // is only logged.
        if (mResumed) {
            MusicLog.e("MusicBaseActivity", "service is killed when ui in forground !!!");
        }
    }

    public MediaPlaybackServiceProxy getService() {
        return mPlaybackService;
    }

    @Override
    public void startActivity(final Intent intent) {
        // Off the main thread, the intent is resolved first, so ActivityNotFoundException reaches
        // the caller's thread. The call is then reposted to the UI thread, where it takes the
        // main-thread branch.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            MusicLog.i("MusicBaseActivity", "startActivity  not called in main thread");
            if (getPackageManager().resolveActivity(intent, 0) == null) {
                throw new ActivityNotFoundException(intent.toString());
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                }
            });
            return;
        }

        // While resumed, the intent is routed in-app with clearTop true, which never falls back to
        // home. Unmatched intents, or any intent while not resumed, go to the system.
        if (mResumed && dispatch(intent, true)) {
            MusicLog.i("MusicBaseActivity", "dispath intent directly");
        } else {
            super.startActivity(intent);
        }
    }

    /**
     * Restricting the intent to this package keeps the ACTION_VIEW uri inside the app.
     */
    public void startActivity(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Returns false when no service list, activity or fragment matches the uri.
     */
    public boolean dispatchDirectly(Intent intent) {
        return dispatch(intent, true);
    }

    /**
     * Matching is tried in order: a playable service list, then a separate activity, then a
     * fragment, and finally the home fragment when clearTop is false.
     */
    protected boolean dispatch(Intent intent, boolean clearTop) {
        // A bind is scheduled in case the routed uri needs playback.
        if (!mPlaybackService.hasService()) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_BIND_SERVICE, BIND_SERVICE_DELAY);
        }

        Uri uri = parseData(intent);
        MusicLog.i("MusicBaseActivity", "open uri, uri=" + uri);
        String miref = null;
        if (uri != null) {
            miref = uri.getQueryParameter("miref");
        }
        // A missing or empty miref becomes "normal"; for example, a uri without that parameter is
        // tagged "normal" in the queue detail.
        if (TextUtils.isEmpty(miref)) {
            miref = "normal";
        }

        PlayableList playableList = HybridUriParser.parseService(uri);
        if (playableList != null) {
            // a link with no queue fields gives an invalid list, which playByServiceAndShow refuses
            if (playableList.isValid()) {
                playableList.getQueueDetail().miRef = miref;
            }
            playByServiceAndShow(playableList, uri);
            return true;
        }

        Intent activityIntent = HybridUriParser.parseActivity(this, uri);
        if (activityIntent != null) {
            // The original intent's extras are carried over to the launched activity.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                activityIntent.putExtras(bundle);
            }
            // A launch failure is logged and swallowed. It still counts as handled, so the caller
            // does not hand the intent to the system.
            try {
                super.startActivity(activityIntent);
            } catch (Exception e) {
                Crashlytics.logException(e);
                MusicLog.e("MusicBaseActivity", "startActivity Exception:" + e);
            }
            return true;
        }

        FragmentInfo fragmentInfo = HybridUriParser.parseFragment(uri);
        // fall back to home only when not dispatching directly
        if (fragmentInfo != null || !clearTop) {
            // For example, an unmatched uri with clearTop false opens the home fragment with the
            // original extras, while with clearTop true the method returns false.
            if (fragmentInfo == null) {
                fragmentInfo = HybridUriParser.home();
            }
            // The fragment arguments are replaced by the intent's extras, which may be null.
            fragmentInfo.mArgs = intent.getExtras();
            MusicTrace.beginTrace("MusicBaseActivity", "startFragment");
            mFragmentCenter.start(fragmentInfo);
            MusicTrace.endTrace();

            return true;
        }
        MusicLog.i("MusicBaseActivity", "unhandle intent");
        return false;
    }

    private void playByServiceAndShow(final PlayableList playableList, final Uri uri) {
        if (playableList.isValid()) {
            // When redirect_url is present, the list is not requested: everything is shuffled and
            // the url is opened in a new task.
            String url = uri.getQueryParameter("redirect_url");
            if (!TextUtils.isEmpty(url)) {
                ServiceProxyHelper.shuffleAll();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                playableList.request(this, new PlayableList.RequestStateListener() {
                    @Override
                    public void onRequestStart() {
                        // The "start to play" toast appears only when play_toast is true; it
                        // defaults to false.
                        if (uri.getBooleanQueryParameter("play_toast",
                                false)) {
                            UIHelper.toastSafe(R.string.start_to_play);
                        }
                    }

                    @Override
                    public void onRequestError() {
                        UIHelper.toastSafe(R.string.fail_to_play);
                        // An activity started only to play something, with no content view, closes
                        // after the error toast.
                        finishIfNoContent();
                    }

                    @Override
                    public void onRequestGlobalIds(List<String> ids, QueueDetail queueDetail,
                            SongFetcher fetcher) {
                        ServiceProxyHelper.playAll(ids, queueDetail, fetcher);
                        onPlaySuccess();
                    }

                    @Override
                    public void onRequestSongs(List<Song> songs, QueueDetail queueDetail,
                            SongFetcher fetcher) {
                        // autoplay defaults to true when the parameter is absent.
                        boolean autoPlay = uri.getBooleanQueryParameter(
                                "autoplay", true);
                        ServiceProxyHelper.playAllSongs(songs, queueDetail, autoPlay,
                                fetcher);
                        onPlaySuccess();
                    }

                    @Override
                    public void onRequestCancel() {

                    }

                    // If resumed, enter_nowplaying opens the playback uri, copying miback,
                    // autoplay and miref from the source uri. Otherwise home opens if the fragment
                    // center shows nothing. If not resumed, the activity finishes when it has no
                    // content view.
                    private void onPlaySuccess() {
                        if (mResumed) {
                            if (uri.getBooleanQueryParameter(
                                    "enter_nowplaying", false)) {
                                Intent nowPlay = new Intent(Intent.ACTION_VIEW);
                                nowPlay.setData(
                                        UriUtils.createBuilderQuery(
                                                HybridUriParser.URI_PLAYBACK.buildUpon())
                                                .copy("miback", uri)
                                                .copy("autoplay", uri)
                                                .copy("miref", uri)
                                                .apply().build());
                                nowPlay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(nowPlay);
                            } else if (!mFragmentCenter.hasView()) {
                                Intent home = new Intent(Intent.ACTION_VIEW);
                                home.setData(HybridUriParser.URI_HOME);
                                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(home);
                            }
                        } else {
                            finishIfNoContent();
                        }
                    }
                });
            }
        } else {
            UIHelper.toastSafe(R.string.fail_to_play);
            finishIfNoContent();
        }
    }

    public void finishIfNoContent() {
        if (mContentView == null) {
            finish();
        }
    }

    public void startFragment(FragmentInfo fragmentInfo) {
        mFragmentCenter.start(fragmentInfo);
    }

    /**
     * Converts the intent to a uri, which may be null, and rewrites relaunches from history.
     */
    private Uri parseData(Intent intent) {
        Uri uri = HybridUriCompact.fromIntent(intent);
        // when relaunched from recent apps history, redirect one-shot and service uris to home
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 && uri != null &&
                (uri.getBooleanQueryParameter("miback", false)
                        || "service".equals(uri.getAuthority()))) {
            MusicLog.i("MusicBaseActivity", "redict if from history && (one shot || service)");
            uri = HybridUriParser.URI_HOME;
            // The stored intent is replaced as well, so later reads of getIntent see home instead
            // of the one-shot uri.
            setIntent(new Intent(Intent.ACTION_VIEW).setData(uri));
        }
        return uri;
    }

    public ServiceObservable getServiceObservable() {
        return mServiceObservable;
    }

    public AlbumObservable getAlbumObservable() {
        return mAlbumObservable;
    }

    @Override
    public void onBackPressed() {
        // An open action mode is closed before any fragment back navigation happens.
        if (mActionMode != null) {
            mActionMode.finish();
        } else {
            mFragmentCenter.back();
        }
    }

    public void adjustStatesBarColor() {
        // Removing the runnable before posting it collapses repeated calls made before it runs
        // into a single run.
        mHandler.removeCallbacks(mStateColorChangeRunable);
        mHandler.post(mStateColorChangeRunable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                Intent settings = new Intent(Intent.ACTION_VIEW);
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("miui-music");
                builder.authority("settings");
                builder.appendPath("basic");

                settings.setData(builder.build());
                startActivity(settings);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onActionModeStart(ActionMode actionMode) {
        // Tracked so that the back key ends the action mode first.
        mActionMode = actionMode;
    }

    @Override
    public void onActionModeFinish(ActionMode actionMode) {
        mActionMode = null;
    }

    private static class InnerHandler extends Handler {
        WeakReference<MusicBaseActivity> activityRef;

        InnerHandler(MusicBaseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MusicLog.i("MusicBaseActivity", "handleMessage msg:" + msg);
            MusicBaseActivity activity = activityRef.get();
            // Messages that arrive after the activity was collected are ignored.
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_FINISH_SELF:
                    activity.finish();
                    break;

                case MESSAGE_BIND_SERVICE:
                    // Without the storage permission the message is dropped, and the next bind
                    // attempt comes from a later onResume or dispatch.
                    if (PermissionUtil
                            .checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        activity.mPlaybackService.bindService(activity, activity);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fragment center state is written into the same bundle after the framework saves its own
        // state.
        mFragmentCenter.onSaveInstanceState(outState);
    }

    public MediaPlaybackServiceProxy getPlaybackServiceProxy() {
        return mPlaybackService;
    }
}
