/*
 * Plays a video in a player view built on an ExoPlayer instance, with a cover image, an overlay
 * slot and play/pause controls drawn over a texture surface. After inflation the view creates its
 * player and registers itself as the player's listener. Each playback state change then goes
 * through onPlayerStateChanged into setPlayerState, which swaps the overlay (loading, end, error
 * or metered-network alert), and into screen-on and audio-focus updates. play() starts playback
 * only when the view is resumed and the network check passes. Retry actions from the overlays
 * leave through ActionListener.onReplay, and updateParent moves the view between containers and
 * restyles it for full or small screen.
 */
package com.belralin.android.sdk.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.service.AutoPauseManager;
import com.miui.player.util.UIHelper;
import com.miui.player.util.volley.VolleyHelper;
import com.miui.player.view.NetworkSwitchImage;
import com.xiaomi.music.exoplayer.ExoPlayerHelper;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.model.Video;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Strings;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

/**
 * Acts as its own player listener and as the callback target for the end, error and metered-alert
 * overlays, so every user retry and every state change comes back through this class.
 */
public class PlayView extends PlayerView implements Player.EventListener, PlayCellularAlertView.DataTrafficViewListener, PlayerEndView.EndViewCallbackListener, PlayerErrorView.ErrorViewCallbackListener {
    private static final String TAG = "PlayView";

    /* 当前播放内容 */
    private VideoData mVideoData;
    /**
     * Created by initPlayer during inflation and set to null by releasePlayer in onDestroy;
     * isPlaying and ensureVideoSurface check it for null, while onPause and onResume use it
     * directly.
     */
    private SimpleExoPlayer mPlayer; // 播放器
    public ImageView mPlayButton;// 播放按钮
    public ImageView mPauseButton;// 暂停按钮
    public ImageView mFullScreenIcon;// 全屏按钮
    public ViewGroup mPlayActionContainer;
    public ImageView mHomeAsUp;
    public View mTitleBar;
    public TextView mTitle;
    public NetworkSwitchImage mCover;
    public ViewGroup mContentFrame;
    private View mSeekBarMaskView;
    // 窗口是否暂停
    private boolean mIsViewPaused = true;
    /* 窗口恢复时，是否播放 */
    private boolean mPlayWhenResume = true;
    /**
     * Surface wrapped around the texture view's SurfaceTexture; it is kept so ensureVideoSurface
     * can hand the same surface back to the player, and only clearVideoSurface releases it.
     */
    private Surface mLastSurface;
    private Video mVideoInfo = null;
    private AutoPauseManager mAutoPauseManager = null;
    /**
     * Posted by hideCoverDelay 100 ms after the READY state; it is cancelled when a new cover load
     * starts or the view is destroyed, so it can never hide a newer cover.
     */
    private Runnable mHideCoverRunnable = new Runnable() {
        @Override
        public void run() {
            mCover.setVisibility(View.GONE);
        }
    };
    /**
     * Receives the state-change and replay notifications; while it is null, state changes go
     * unreported and every retry only logs an error.
     */
    private ActionListener mActionListener = null;
    private TextView mPositionView;
    private TextView mDurationView;
    private ImageView mPrevButton;
    private ImageView mNextButton;
    /**
     * Controller for whatever overlay is in the overlay frame at the moment; each overlay state in
     * setPlayerState replaces it, removeOverLayoutChild clears it, and it is told about
     * full-screen changes.
     */
    private OverlayViewWrapper mOverlayViewWrapper;
    /**
     * Passed to each newly built overlay so that the overlay starts with the current layout.
     */
    private boolean mIsFullScreen = false;

    // 全屏Controller
    private FullScreenController mFullScreenController;

    /**
     * The two shorter constructors both lead here; child views are looked up later in
     * onFinishInflate, because they exist only after inflation.
     */
    public PlayView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);

    }

    public PlayView(Context context) {
        this(context, null);
    }

    public PlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout must contain all of these ids, because onFullScreenChanged and the listeners
        // below use the fields without null checks.
        mContentFrame = (ViewGroup) findViewById(R.id.exo_content_frame);
        mFullScreenIcon = (ImageView) findViewById(R.id.full_screen_icon);
        mPlayActionContainer = (ViewGroup) findViewById(R.id.play_action_container);
        mHomeAsUp = (ImageView) findViewById(R.id.home_as_up);
        mTitleBar = findViewById(R.id.title_bar);
        mTitle = (TextView) findViewById(R.id.title);
        mCover = (NetworkSwitchImage) findViewById(R.id.cover);
        mPlayButton = (ImageView) findViewById(R.id.exo_play);
        mPauseButton = (ImageView) findViewById(R.id.exo_pause);
        mPositionView = (TextView) findViewById(R.id.exo_position);
        mDurationView = (TextView) findViewById(R.id.exo_duration);
        mSeekBarMaskView = findViewById(R.id.seekbar_mask);


        mPrevButton = (ImageView) findViewById(R.id.prev);
        mNextButton = (ImageView) findViewById(R.id.next);

        // getTextureView looks only at index 0 of the content frame, so a PlayerTextureView is
        // inserted there unless the layout already put one there; this view is passed to its
        // constructor.
        if (!(mContentFrame.getChildAt(0) instanceof PlayerTextureView)) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            View view = new PlayerTextureView(getContext(), this);
            view.setLayoutParams(params);
            mContentFrame.addView(view, 0);
        }

        // Full-screen toggling is left to the controller; without one, the icon does nothing.
        mFullScreenIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFullScreenController != null) {
                    mFullScreenController.fullScreenChange();
                }
            }
        });

        // Back first gives the controller a chance to handle it, for example by leaving full
        // screen; only when the controller returns false does the activity's own back handling
        // run, and without a controller nothing happens.
        mHomeAsUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFullScreenController != null) {
                    if (!mFullScreenController.onBackPressed()) {
                        mFullScreenController.getActivity().onBackPressed();
                    }
                }
            }
        });

        // The view starts with small-screen styling and hidden play actions, which stay hidden
        // until the first READY state; the player is built last, because it looks for the texture
        // view added above.
        onFullScreenChanged(false);
        setControllerAutoShow(true);
        setPlayActionVisible(false);
        initPlayer();
    }

    /**
     * The cast relies on onFinishInflate having put a TextureView at index 0.
     */
    TextureView getTextureView() {
        return (TextureView) mContentFrame.getChildAt(0);
    }


    boolean isViewPaused() {
        return mIsViewPaused;
    }

    /**
     * Once the cached surface is released and forgotten, the next ensureVideoSurface call builds a
     * new one from whatever SurfaceTexture it is given.
     */
    void clearVideoSurface() {
        if (mLastSurface != null) {
            mLastSurface.release();
            mLastSurface = null;
        }
    }

    /**
     * A cached surface is reused and the argument is ignored; otherwise the given texture is
     * wrapped, and a null texture hands null to the player, which detaches video output. Before
     * initPlayer or after releasePlayer nothing happens.
     */
    void ensureVideoSurface(SurfaceTexture surfaceTexture) {
        if (mPlayer != null) {
            if (mLastSurface != null) {
                mPlayer.setVideoSurface(mLastSurface);
            } else {
                mLastSurface = surfaceTexture == null ? null : new Surface(surfaceTexture);
                mPlayer.setVideoSurface(mLastSurface);
            }
        }
    }

    /**
     * Only a PlayerTextureView receives this call; any other texture view is left alone.
     */
    public void tempDetachWindow() {
        TextureView textureView = getTextureView();
        if (textureView instanceof PlayerTextureView) {
            ((PlayerTextureView) textureView).tempDetachWindow();
        }
    }

    /**
     * Order matters: the texture view is told first, then the view leaves its old parent and joins
     * the new one with its current layout params, and only then is the styling for the new mode
     * applied. Moving to the current parent returns early, so the styling is not applied again.
     */
    public void updateParent(ViewGroup newParent, boolean toFullScreen) {
        if (newParent == getParent()) {
            return;
        }

        tempDetachWindow();

        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }

        newParent.addView(this, getLayoutParams());

        onFullScreenChanged(toFullScreen);
    }

    /**
     * Restyles the controls for the given mode: the title is shown only in full screen, and icons,
     * title bar padding, text sizes and the seek bar mask height change. The prev/next margins and
     * icons change only for buttons that are visible at this moment.
     */
    private void onFullScreenChanged(boolean fullScreen) {
        mIsFullScreen = fullScreen;

        ViewGroup.LayoutParams layoutParams = mSeekBarMaskView.getLayoutParams();
        if (mIsFullScreen) {
            mFullScreenIcon.setImageResource(R.drawable.selector_video_player_to_small);
            mHomeAsUp.setImageResource(R.drawable.selector_video_player_landscape_back);
            mTitle.setVisibility(View.VISIBLE);
            int paddingStart = getResources().getDimensionPixelSize(R.dimen.video_player_landscape_title_bar_padding_start);
            int paddingTop = getResources().getDimensionPixelSize(R.dimen.video_player_landscape_title_bar_padding_top);
            mTitleBar.setPaddingRelative(paddingStart, paddingTop, 0, 0);
            mPlayButton.setImageResource(R.drawable.selector_video_player_play_landscape);
            mPauseButton.setImageResource(R.drawable.selector_video_player_pause_landscape);
            float landscapePositionTextSize = getResources().getDimension(R.dimen.video_player_landscape_position_text_size);
            // COMPLEX_UNIT_PX is used because getDimension already returns pixels; the default sp
            // unit would scale the value a second time.
            mPositionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, landscapePositionTextSize);
            mDurationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, landscapePositionTextSize);

            layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.video_player_seekbar_mask_height_landscape);
            mSeekBarMaskView.setLayoutParams(layoutParams);

            // A hidden prev or next button keeps its earlier styling until some later mode change
            // finds it visible.
            if (mPrevButton.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams buttonParams = mPrevButton.getLayoutParams();

                if (buttonParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) buttonParams;
                    marginParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.video_player_landscape_play_button_margin));
                }

                mPrevButton.setImageResource(R.drawable.selector_video_player_prev_landscape);
            }

            if (mNextButton.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams buttonParams = mNextButton.getLayoutParams();

                if (buttonParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) buttonParams;
                    marginParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.video_player_landscape_play_button_margin));
                }

                mNextButton.setImageResource(R.drawable.selector_video_player_next_landscape);
            }

        } else {
            mFullScreenIcon.setImageResource(R.drawable.selector_video_player_to_full);
            mHomeAsUp.setImageResource(R.drawable.selector_video_player_portrait_back);
            mTitle.setVisibility(View.INVISIBLE);
            int paddingStart = getResources().getDimensionPixelSize(R.dimen.video_player_portrait_title_bar_padding_start);
            int paddingTop = getResources().getDimensionPixelSize(R.dimen.video_player_portrait_title_bar_padding_top);
            mTitleBar.setPaddingRelative(paddingStart, paddingTop, 0, 0);
            mPlayButton.setImageResource(R.drawable.selector_video_player_play_portrait);
            mPauseButton.setImageResource(R.drawable.selector_video_player_pause_portrait);

            float portraitPositionTextSize = getResources().getDimension(R.dimen.video_player_portrait_position_text_size);
            mPositionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, portraitPositionTextSize);
            mDurationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, portraitPositionTextSize);

            layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.video_player_seekbar_mask_height_portrait);
            mSeekBarMaskView.setLayoutParams(layoutParams);

            if (mPrevButton.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams buttonParams = mPrevButton.getLayoutParams();

                if (buttonParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) buttonParams;
                    marginParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.video_player_portrait_play_button_margin));

                    mPrevButton.setLayoutParams(marginParams);
                }

                mPrevButton.setImageResource(R.drawable.selector_video_player_prev_portrait);
            }

            if (mNextButton.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams buttonParams = mNextButton.getLayoutParams();

                if (buttonParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) buttonParams;
                    marginParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.video_player_portrait_play_button_margin));
                }

                mNextButton.setImageResource(R.drawable.selector_video_player_next_portrait);
            }
        }

        // The current overlay, if any, restyles itself for the new mode as well.
        if (mOverlayViewWrapper != null) {
            mOverlayViewWrapper.onFullScreenChanged(mIsFullScreen);
        }
    }

    public void setFullScreenController(FullScreenController fullScreenController) {
        mFullScreenController = fullScreenController;
    }

    /**
     * The player's play intent is saved before pausing, so a video the user had paused stays
     * paused after onResume.
     */
    @Override
    public void onPause() {
        mIsViewPaused = true;
        mPlayWhenResume = mPlayer.getPlayWhenReady();
        mPlayer.setPlayWhenReady(false);
    }


    /**
     * This restores whatever onPause saved; mPlayWhenResume starts true, so a first resume with no
     * earlier pause lets playback run.
     */
    @Override
    public void onResume() {
        mIsViewPaused = false;
        mPlayer.setPlayWhenReady(mPlayWhenResume);
    }

    /**
     * Teardown order: the player is released and detached from the view, screen-on and audio focus
     * are dropped, any pending cover hide is cancelled, and the surface is released.
     */
    public void onDestroy() {
        mIsViewPaused = false;
        if (mPlayer != null) {
            releasePlayer();
        }
        notifyVideoFinish();
        removeCallbacks(mHideCoverRunnable);
        clearVideoSurface();
    }

    /**
     * A VideoData object that is new by reference triggers state 5, which loads its cover; null
     * clears the data and returns. mIsViewPaused starts true, so before the first onResume a call
     * only loads the cover. The data is kept even when playback is not started, so a later call
     * with the same object skips the cover reload.
     */
    public void play(VideoData video) {
        if (mVideoData != video) {
            mVideoData = video;
            setPlayerState(5);
        }
        if (video == null) {
            return;
        }
        if (mIsViewPaused) {
            return;
        }

        if (!checkNetState()) {
            return;
        }

        playVideo(mVideoData.getVideoUrl());


    }

    /**
     * Retry paths never restart the player here; they only call the listener's onReplay, and with
     * no listener an error is logged and nothing plays.
     */
    private void rePlay() {
        if (mActionListener != null) {
            mActionListener.onReplay();
        } else {
            MusicLog.e(TAG, "mActionListener is null");
        }
    }

    /**
     * On a metered network, playback goes ahead with a toast only if the mv_metered_play
     * preference was set earlier by onClickPlay; otherwise the metered alert overlay (state 6) is
     * shown and false is returned. An unmetered network always passes.
     */
    private boolean checkNetState() {
        if (NetworkUtil.isActiveNetworkMetered(ApplicationHelper.instance().getContext())) {
            if (PreferenceCache.getBoolean(ApplicationHelper.instance().getContext(), "mv_metered_play")) {
                UIHelper.toastSafe(R.string.play_video_with_traffic_toast);
                return true;
            } else {
                setPlayerState(6);
                return false;
            }
        }
        return true;
    }

    /**
     * A null or empty URL returns false without touching the player. Otherwise the play is
     * counted, an HLS source is built from the URL, and it is prepared with playWhenReady true, so
     * playback begins once the player reaches READY.
     */
    private boolean playVideo(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        MusicTrackEvent.buildCount("play_mv", MusicTrackEvent.TO_FIREBASE).apply();
        MediaSource mediaSource = ExoPlayerHelper.newVideoHlsMediaSource(getContext().getApplicationContext(), Uri.parse(url));
        mPlayer.prepare(mediaSource);
        mPlayer.setPlayWhenReady(true);
        return true;
    }

    /**
     * The player is built with the application context; a surface is attached here only if the
     * texture's SurfaceTexture already exists, and the listener is added last.
     */
    private void initPlayer() {
        mPlayer = ExoPlayerHelper.newSimpleExoPlayer(getContext().getApplicationContext());

        setPlayer(mPlayer);

        TextureView textureView = getTextureView();
        if (textureView != null && textureView.getSurfaceTexture() != null) {
            ensureVideoSurface(textureView.getSurfaceTexture());
        }


        mPlayer.addListener(this);
    }

    /**
     * setPlayer(null) detaches the PlayerView controls from the released instance, even when no
     * player was held.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        setPlayer(null);
    }

    /**
     * The container is set to GONE, not INVISIBLE, so it takes no layout space while hidden.
     */
    private void setPlayActionVisible(boolean visible) {
        if (visible) {
            mPlayActionContainer.setVisibility(VISIBLE);
        } else {
            mPlayActionContainer.setVisibility(GONE);
        }
    }


    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Maps player states to overlay states and side effects. IDLE hides the actions; BUFFERING
     * shows the loading overlay (3); READY clears overlays (0) and, depending on playWhenReady,
     * either keeps the screen on with focus or drops both; ENDED shows loading (3) if an enabled
     * next button is visible and the end view (2) otherwise. Example: a pause at READY arrives as
     * (false, READY) and reports buffering false, playing false.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        MusicLog.i(TAG, Strings.formatStd("onPlayerStateChanged, playWhenReady=%b, state=%d", playWhenReady, playbackState));
        boolean playing = false;
        boolean buffering = false;
        switch (playbackState) {
            case Player.STATE_IDLE:
                setPlayActionVisible(false);
                notifyVideoInit();
                break;
            case Player.STATE_BUFFERING:
                setPlayerState(3);
                notifyVideoBuffering();
                buffering = true;
                break;
            case Player.STATE_READY:
                setPlayerState(0);
                //ready

                if (playWhenReady) {
                    //play
                    notifyVideoPlay();
                    playing = true;
                } else {
                    //no play
                    notifyVideoFinish();
                }
                break;
            case Player.STATE_ENDED:
                // 有下一个视频时显示加载中，否则显示结束页
                boolean hasNext = (mNextButton.getVisibility() == VISIBLE && mNextButton.isEnabled());
                setPlayerState(hasNext ? 3 : 2);
                //end
                notifyVideoFinish();
                break;
        }
        if (mActionListener != null) {
            mActionListener.onPlayStateChange(buffering, playing);
        }
    }


    /**
     * Playing and buffering keep the screen on, but only playing takes audio focus; error and
     * finish release both, and init only clears screen-on.
     */
    private void notifyVideoInit() {
        setViewKeepScreenOn(false);
    }

    private void notifyVideoPlay() {
        requestAudioFocus();
        setViewKeepScreenOn(true);
    }

    private void notifyVideoError() {
        abandonAudioFocus();
        setViewKeepScreenOn(false);
    }

    private void notifyVideoBuffering() {
        setViewKeepScreenOn(true);
    }

    private void notifyVideoFinish() {
        abandonAudioFocus();
        setViewKeepScreenOn(false);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    /**
     * Shows the error overlay, whose retry comes back through onErrorViewCallbackRetryListener,
     * and drops screen-on and focus.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        e.printStackTrace();
        setPlayerState(4);
        notifyVideoError();
    }


    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean b) {

    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * The window flag needs an activity, and the only way to reach one is through the full-screen
     * controller; without the controller or its activity, the request is logged and dropped.
     */
    private void setViewKeepScreenOn(boolean keepScreenOn) {
        Activity activity = null;
        if (mFullScreenController != null) {
            activity = mFullScreenController.getActivity();
        }
        if (activity == null) {
            MusicLog.e(TAG, Strings.formatStd("setViewKeepScreenOn=%b fail, because activity is null", keepScreenOn));
            return;
        }
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Overlay state machine. States 2, 3, 4 and 6 each clear the frame, hide the play actions and
     * build a new overlay in it (end, loading, error, metered alert), kept in mOverlayViewWrapper.
     * State 0 clears overlays, shows the actions and hides the cover, 1 only clears, 5 starts the
     * cover load, and other values do nothing. With no overlay frame, nothing happens at all.
     */
    private void setPlayerState(int playerState) {
        MusicLog.i(TAG, Strings.formatStd("setPlayerState, state=%d", playerState));
        FrameLayout overLayoutFrameLayout = getOverlayFrameLayout();
        if (overLayoutFrameLayout == null) {
            return;
        }
        switch (playerState) {
            case 0:
                // The cover drawable is cleared first, and hiding the cover view is then left to
                // hideCoverDelay.
                mCover.switchNextDrawable(null, true);
                hideCoverDelay();
                removeOverLayoutChild(overLayoutFrameLayout);
                setPlayActionVisible(true);
                break;
            case 1:
                removeOverLayoutChild(overLayoutFrameLayout);
                break;
            case 2:
                removeOverLayoutChild(overLayoutFrameLayout);
                setPlayActionVisible(false);
                // removeOverLayoutChild left the frame GONE, so it is made visible again before
                // the new overlay is built into it.
                overLayoutFrameLayout.setVisibility(VISIBLE);
                PlayerEndView playerEndView = new PlayerEndView(overLayoutFrameLayout, mIsFullScreen);
                playerEndView.setEndViewCallbackListener(this);
                mOverlayViewWrapper = playerEndView;
                break;
            case 3:
                removeOverLayoutChild(overLayoutFrameLayout);
                setPlayActionVisible(false);
                overLayoutFrameLayout.setVisibility(VISIBLE);
                mOverlayViewWrapper = new PlayerLoadingView(overLayoutFrameLayout, mIsFullScreen);
                break;
            case 4:
                removeOverLayoutChild(overLayoutFrameLayout);
                setPlayActionVisible(false);
                overLayoutFrameLayout.setVisibility(VISIBLE);
                PlayerErrorView errorView = new PlayerErrorView(overLayoutFrameLayout, mIsFullScreen);
                errorView.setErrorViewCallbackRetryListener(this);
                mOverlayViewWrapper = errorView;
                break;
            case 5:
                // With no data or no cover URL, the cover stays as it was.
                if (mVideoData == null || TextUtils.isEmpty(mVideoData.getCoverUrl())) {
                    break;
                }
                // A hide still pending from an earlier READY would hide this new cover, so it is
                // cancelled first.
                removeCallbacks(mHideCoverRunnable);
                mCover.setVisibility(VISIBLE);

                // The previous drawable is cleared before the new image loads, so the old video's
                // cover does not show in the meantime.
                mCover.switchNextDrawable(null, false);

                mCover.setUrl(mVideoData.getCoverUrl(), VolleyHelper.newImageLoader(), 0, 0, new ImageBuilder.ImageBinder() {
                    @Override
                    public void bindImage(View imageView, Drawable drawable, boolean hasImage, boolean fromCache) {
                        // Draw the cover only if it loaded, hasImage is true, the player exists
                        // and has not reached READY. A cover arriving after playback is ready must
                        // not hide the video.
                        if (drawable != null && hasImage && mPlayer != null && mPlayer.getPlaybackState() != Player.STATE_READY) {
                            VolleyHelper.SWITCH_IMAGE_BINDER.bindImage(imageView, drawable, hasImage, fromCache);
                        }
                    }
                });
                break;
            case 6:
                removeOverLayoutChild(overLayoutFrameLayout);
                setPlayActionVisible(false);
                overLayoutFrameLayout.setVisibility(VISIBLE);
                PlayCellularAlertView cellularAlertView = new PlayCellularAlertView(overLayoutFrameLayout, mIsFullScreen);
                cellularAlertView.setDataTrafficViewListener(this);
                mOverlayViewWrapper = cellularAlertView;
                break;
            default:
                break;
        }
    }

    /**
     * Because the wrapper is cleared first, onFullScreenChanged no longer notifies an overlay that
     * has been removed.
     */
    private void removeOverLayoutChild(FrameLayout overLayoutFrameLayout) {
        mOverlayViewWrapper = null;
        overLayoutFrameLayout.removeAllViews();
        overLayoutFrameLayout.setVisibility(GONE);
    }


    /**
     * Replay from the end view clears the overlay, hands off to the listener and counts the click.
     */
    @Override
    public void onEndViewCallbackRetryListener() {
        setPlayerState(1);
        rePlay();
        MusicTrackEvent.buildCount("click_replay_mv", MusicTrackEvent.TO_FIREBASE).apply();
    }

    @Override
    public void onErrorViewCallbackRetryListener() {
        setPlayerState(1);
        rePlay();
    }

    /**
     * Accepting metered playback is stored, so later checkNetState calls pass with a toast instead
     * of showing this alert again.
     */
    @Override
    public void onClickPlay() {
        PreferenceCache.setBoolean(ApplicationHelper.instance().getContext(), "mv_metered_play", true);
        setPlayerState(1);
        rePlay();
    }

    /**
     * Only stores the metadata and sets the title text; playback is started separately through
     * play.
     */
    public void changeVideo(Video video) {
        mVideoInfo = video;
        mTitle.setText(mVideoInfo.title);

    }

    /**
     * Optional; while it is null, the audio-focus helpers below do nothing.
     */
    public void setAutoPauseManager(AutoPauseManager mAutoPauseManager) {
        this.mAutoPauseManager = mAutoPauseManager;
    }

    /**
     * Audio focus is handled by the manager: it registers when playback starts and unregisters on
     * error or finish.
     */
    private void requestAudioFocus() {
        if (mAutoPauseManager != null) {
            mAutoPauseManager.register();
        }
    }

    private void abandonAudioFocus() {
        if (mAutoPauseManager != null) {
            mAutoPauseManager.unregister();
        }
    }


    /**
     * True only when the player is set to play and is in READY; buffering, paused and released
     * players all return false.
     */
    public boolean isPlaying() {
        if (mPlayer == null) {
            return false;
        }
        return mPlayer.getPlayWhenReady() && mPlayer.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Any hide already pending is cancelled; if the cover is already gone nothing is posted,
     * otherwise the cover is hidden 100 ms later.
     */
    private void hideCoverDelay() {
        removeCallbacks(mHideCoverRunnable);
        if (mCover.getVisibility() == GONE) {
            return;
        }
        postDelayed(mHideCoverRunnable, 100);
    }

    public void setActionListener(ActionListener action) {
        mActionListener = action;
    }

    public View getPrevButton() {
        return mPrevButton;
    }

    public View getNextButton() {
        return mNextButton;
    }


    /**
     * onPlayStateChange fires after every player state change, and onReplay is the only route by
     * which retry, replay and accepting metered play restart playback.
     */
    public interface ActionListener {
        void onPlayStateChange(boolean buffering, boolean playing);

        void onReplay();
    }

}
