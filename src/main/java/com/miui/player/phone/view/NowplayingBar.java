/*
 * Compact now-playing bar showing track title and artist, a round album icon, a play controller
 * and a playlist button. It listens for playback changes between onResume and onPause and
 * refreshes its text through updateTrack, which falls back to saved info when no service is
 * connected. Track text and album art each carry an update version, so stale or repeated
 * notifications are dropped. Album icons load only while the bar is visible, which setTranslationY
 * infers from the bar being fully shown or fully slid out.
 */
package com.miui.player.phone.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.miui.player.R;
import com.miui.player.component.dialog.NowPlayingListDialog;
import com.miui.player.display.view.LifecycleAwareLayout;
import com.miui.player.service.IServiceProxy;
import com.miui.player.service.NowplayingInfo;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.NowplayingHelper;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.UIHelper;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.CircleImageView;
import com.miui.player.view.core.BitmapLoader;
import com.xiaomi.music.online.model.ResourceSearchInfo;

public class NowplayingBar extends LifecycleAwareLayout {
    public final static  String TAG = "NowplayingBar";
    @BindView(R.id.primary_text)
    TextView mViewPrimary;
    @BindView(R.id.secondary_text)
    TextView mViewSecondary;
    @BindView(R.id.hint_text)
    TextView mViewHint;
    @BindView(R.id.play_control)
    PlayController mPlayController;
    @BindView(R.id.album)
    CircleImageView mViewAlbum;
    @BindView(R.id.btn_playlist)
    ImageView mViewBtnPlaylist;
    BitmapLoader mAlbumLoader = null;
    private boolean mVisibleToUser = false;

    private boolean mAlbumDefault = true;
    private int mServiceUpdateVersion = -1;
    private int mAlbumUpdateVersion = -1;

    /**
     * Meta and play-state changes refresh the text, passing the extra string on as the update
     * kind. Play-state changes also refresh the controller, as do playback completion and queue
     * changes.
     */
    private final IServiceProxy.ServicePlayChangeListener mPlayChangedListener = new IServiceProxy.ServicePlayChangeListener() {
        @Override
        public void onPlayChanged(String what, String extra) {
            if ("com.miui.player.metachanged".equals(what)
                    || "com.miui.player.playstatechanged".equals(what)) {
                updateTrack(extra);
            }
            if ("com.miui.player.playbackcomplete".equals(what)
                    || "com.miui.player.playstatechanged".equals(what)
                    || "com.miui.player.queuechanged".equals(what)) {
                mPlayController.refresh();
            }
        }
    };

    public NowplayingBar(Context context) {
        this(context, null);
    }

    public NowplayingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NowplayingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The views must be inflated and bound before the following lines use the bound fields.
        inflate(context, R.layout.nowplaying_bar, this);
        ViewInjector.bind(NowplayingBar.this, this);

        Resources resources = context.getResources();
        mViewAlbum.setImageDrawable(resources.getDrawable(R.drawable.nowplaying_bar_album));
        // Tracks whether the default icon is showing, so loadAlbum avoids setting it again.
        mAlbumDefault = true;

        mPlayController.setStatName("button_playbar");
        setContentDescription(context.getResources().getString(R.string.talkback_nowplaying_bar));
        updateButtonStatus();
    }

    /**
     * Without a service nothing changes. Previous and next stay enabled for every queue type.
     */
    private void updateButtonStatus() {
        MediaPlaybackServiceProxy service = getService();
        if (service != null) {
          // queue type 101: the playlist button is disabled for this queue
          boolean isDlNa = service.getQueueType() == QueueDetail.Type.TYPE_FM;
            mViewBtnPlaylist.setEnabled(!isDlNa);
            mPlayController.setPrevNextBtnEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // Added here and removed in onPause, so no updates arrive while paused.
        ServiceProxyHelper.addPlayChangeListener(getActivity(), mPlayChangedListener);
        updateTrack("meta_changed_track");
        // Asks for album art again, passing the last album version applied here.
        requestAlbumChange(mAlbumUpdateVersion);

        mPlayController.refresh();
    }

    @Override
    public void onPause() {
        ServiceProxyHelper.removePlayChangeListener(getActivity(), mPlayChangedListener);
        super.onPause();
    }

    /**
     * Picks the text from one of three sources. It uses saved now-playing info when no service is
     * bound, a hint when the service has no current track, and otherwise the service's track and
     * artist.
     */
    private void updateTrack(String what) {
        updateButtonStatus();
        MediaPlaybackServiceProxy service = getService();
        if (service == null) {
            // no service yet: show the saved now-playing info
            NowplayingInfo info = NowplayingInfo.load(getContext());
            // With no saved info the views stay as they were. Saved info without a global id shows
            // the shuffle hint.
            if (info != null ) {
                if (info.globalId != null) {
                    mViewPrimary.setText(info.trackName);
                    mViewPrimary.setVisibility(View.VISIBLE);
                    mViewSecondary.setText(UIHelper.getLocaleArtistName(getContext(),info.artistName));
                    mViewSecondary.setVisibility(View.VISIBLE);
                    mViewHint.setVisibility(View.GONE);
                } else {
                    mViewHint.setVisibility(View.VISIBLE);
                    mViewHint.setText(R.string.click_to_shuffle);
                    mViewPrimary.setVisibility(View.GONE);
                    mViewPrimary.setText(null);
                    mViewSecondary.setVisibility(View.GONE);
                    mViewSecondary.setText(null);
                }
            }
        } else if (service.getAudioId() == null) {
            mViewHint.setVisibility(View.VISIBLE);
            mViewPrimary.setVisibility(View.GONE);
            mViewPrimary.setText(null);
            mViewSecondary.setVisibility(View.GONE);
            mViewSecondary.setText(null);
            // The hint switches to a loading text while a queue is being loaded.
            if(ServiceProxyHelper.isLoadingQueue()) {
                mViewHint.setText(R.string.load_shuffle);
            } else {
                mViewHint.setText(R.string.click_to_shuffle);
            }
        } else {
            int version = service.getUpdateVersion();
            // Versions are recorded only for the three meta_changed kinds. Example: with 5 stored
            // and the service at 6, meta_changed_track updates the text and stores 6, and a repeat
            // at 6 returns here. The same call with any other kind changes nothing, so a later
            // meta call at 6 still applies.
            if (mServiceUpdateVersion >= version) {
                return;
            }
            if ("meta_changed_track".equals(what)
                    || "meta_changed_album".equals(what)
                    || "meta_changed_id3".equals(what)) {
                mServiceUpdateVersion = version;
                if (service.getAudioId() != null) {
                    mViewPrimary.setText(service.getTrackName());
                    mViewPrimary.setVisibility(View.VISIBLE);
                    mViewSecondary.setText(UIHelper.getLocaleArtistName(getContext(),service.getArtistName()));
                    mViewSecondary.setVisibility(View.VISIBLE);
                    mViewHint.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Both bound click targets route here and are told apart by id.
     */
    @OnClick({R.id.nowplaying_bar,R.id.btn_playlist})
    void startPlaybackFragment(View view) {
        switch (view.getId()) {
            case R.id.nowplaying_bar:
                NowplayingHelper.startPlaybackFragment(getService(), getContext(),"button_playbar","");
                break;
            case R.id.btn_playlist:
                new NowPlayingListDialog().show(getDisplayContext().getActivity().getSupportFragmentManager());
                break;
        }
    }

    @Override
    public void onConnected() {
        // Once connected, the text is refreshed and the controller gets the service before
        // refreshing its state.
        updateTrack("meta_changed_track");
        mPlayController.setService(getService());

        mPlayController.refresh();
    }

    @Override
    public void onDisconnected() {
        mPlayController.setService(null);
    }

    @Override
    public void onAlbumChanged(ResourceSearchInfo result, BitmapLoader albumLoader, int updateVersion) {
        // Stale or repeated album versions are ignored.
        if (mAlbumUpdateVersion >= updateVersion) {
            return;
        }
        // While not resumed, the icon reverts to the default and the version is not recorded, so
        // the same version can still apply later.
        if (!isResumed()) {
            mAlbumLoader = null;
            resetAlbum();
            return;
        }

        mAlbumUpdateVersion = updateVersion;
        mAlbumLoader = albumLoader;
        // When hidden, the loader is kept and setTranslationY loads it once the bar comes into
        // view.
        if (mVisibleToUser) {
            loadAlbum(albumLoader);
        }
    }

    private void loadAlbum(BitmapLoader albumLoader) {
        // Only the small-icon callback is handled. A null icon swaps to the default only when a
        // real image is currently shown.
        albumLoader.loadIconAsync(new BitmapLoader.BitmapLoadListener() {
            @Override
            public void onIconLoad(BitmapLoader loader, Bitmap bitmap, int bkColor) {
                final Resources resources = getResources();
                if (bitmap != null) {
                    Drawable drawable = new BitmapDrawable(resources, bitmap);
                    mViewAlbum.setImageDrawable(drawable);
                    mAlbumDefault = false;
                } else if (!mAlbumDefault) {
                    mViewAlbum.setImageDrawable(resources.getDrawable(R.drawable.nowplaying_bar_album));
                    mAlbumDefault = true;
                }
            }
            @Override
            public void onLoad(BitmapLoader loader, Bitmap bitmap, int bkColor) {
            }

            @Override
            public void onCancelled(BitmapLoader loader) {

            }
        });
    }

    @Override
    public void setTranslationY(float translationY) {
        super.setTranslationY(translationY);
        // Visibility changes only at the exact ends: a translation equal to the height means slid
        // out, and 0 means fully shown. Values in between keep the previous state.
        if (mVisibleToUser && translationY == getHeight()) {
            mVisibleToUser = false;
        } else if (!mVisibleToUser && translationY == 0) {
            mVisibleToUser = true;
            if (mAlbumLoader != null) {
                loadAlbum(mAlbumLoader);
            }
        }
    }

    private void resetAlbum() {
        Drawable drawable = getResources().getDrawable(R.drawable.nowplaying_bar_album);
        mViewAlbum.setImageDrawable(drawable);
        mAlbumDefault = true;
    }

    @Override
    protected int getObserverFlags() {
        return 7;
    }
}
