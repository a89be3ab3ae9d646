/*
 * Shows one video in a playlist as a thumbnail row and highlights the row while the shared play
 * state points at its video. onBindItem loads the image, sends a click event carrying the bound
 * video, and remembers the video id. It also subscribes the cell to a play-state model scoped to
 * the hosting fragment. onChanged inflates the indicator stub only for the matching id.
 * refreshPlayState then toggles the indicator, spinner, text selection and background. Rows whose
 * stub was never inflated ignore every state change.
 */
package com.miui.player.display.view.cell;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;

import butterknife.BindColor;
import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.display.view.VideoPlaylistCard;
import com.miui.player.view.AspectSwitchImage;
import com.miui.player.view.VideoDanceBar;
import com.xiaomi.music.online.model.Video;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class VideoListItemCell extends BaseLinearLayoutCard implements Observer<VideoPlaylistCard.VideoViewModel.PlayState> {
    private static final String TAG = "VideoListItemCell";
    @BindView(R.id.image)
    AspectSwitchImage mImage;
    /**
     * 当前视频是否在播放，播放时的背景色
     */
    @BindColor(R.color.video_playlist_nowplaying_item_bg)
    int mBgColorIsPlaying;
    /**
     * 当前视频没有在播放时的背景色
     */
    @BindColor(android.R.color.white)
    int mBgColorIsNotPlaying;
    @BindView(R.id.play_stub)
    protected ViewStub mPlayStub;
    /**
     * Both views come from mPlayStub and stay null until the first play state naming this cell's
     * video arrives; refreshPlayState treats null as "never highlighted".
     */
    private VideoDanceBar mPlayIndicator;
    private View mProgressBar;
    /**
     * Compared against each incoming play state's video id; null when the bound item carries no
     * data.
     */
    private String mVideoId;
    /**
     * Per-instance flag, never reset, so each cell instance sends the auto-play event at most once
     * in its lifetime.
     */
    private boolean mFirstLoad = false;

    public VideoListItemCell(Context context) {
        this(context, null);
    }

    public VideoListItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoListItemCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle modelState) {
        super.onBindItem(item, position, modelState);

        ImageBuilder.ImageLoader imageLoader = getDisplayContext().getImageLoader();
        mImage.setRatio(item.uiType.getParamDouble("aspect_ratio"));
        mImage.setUrl(item.img.url, imageLoader, R.drawable.card_mv_loading, R.drawable.card_mv_loading);
        registerImageUser(mImage);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads getDisplayItem() at click time rather than the captured item, so a rebound
                // cell sends its current video.
                Video video = getDisplayItem().data.toVideo();
                getDisplayContext().getEventBus().dispatchDispatchedEvent("dispatched_event_video_item", video);
            }
        });

        // Only the row bound at position 1 triggers auto-play, and only on this instance's first
        // such bind.
        if (!mFirstLoad && position == 1) {
            mFirstLoad = true;
            Video video = getDisplayItem().data.toVideo();
            getDisplayContext().getEventBus().dispatchDispatchedEvent("dispatched_event_push_auto_play_first_video", video);
        }

        // With item.data null the id becomes null, and TextUtils.equals then matches only a state
        // whose video id is also null.
        Video video = item.data == null ? null : item.data.toVideo();
        mVideoId = video == null ? null : video.id;
        VideoPlaylistCard.VideoViewModel viewModel = ViewModelProviders.of(getDisplayContext().getFragment()).get(VideoPlaylistCard.VideoViewModel.class);
        viewModel.getState().observe(this, this);
    }

    /**
     * Idempotent guard: a ViewStub leaves the hierarchy once inflated, so a second inflate() call
     * would throw.
     */
    private void inflateStubView() {
        if (null != mPlayIndicator && null != mProgressBar) {
            return;
        }
        View view = mPlayStub.inflate();
        mPlayIndicator = (VideoDanceBar) view.findViewById(R.id.play_indicator);
        mProgressBar = view.findViewById(android.R.id.progress);
    }

    /**
     * Precondition: the stub must already be inflated, otherwise this returns before the trace
     * begins, keeping beginTrace and endTrace paired.
     */
    private void refreshPlayState(VideoPlaylistCard.VideoViewModel.PlayState mPlayState) {
        if (null == mPlayIndicator || null == mProgressBar) {
            return;
        }
        MusicTrace.beginTrace(TAG, "refreshPlayState");
        if (TextUtils.equals(mVideoId, mPlayState.mVideo.id)) {
            MusicLog.i(TAG, "refreshPlayState playing current video id is " + mVideoId);
            // While blocking (loading), the spinner replaces the dance bar; otherwise the bar
            // shows and dances only if mIsPlaying is true.
            if (mPlayState.mIsBlocking) {
                mPlayIndicator.setVisibility(GONE);
                mProgressBar.setVisibility(VISIBLE);
            } else {
                mPlayIndicator.setVisibility(VISIBLE);
                mPlayIndicator.setDanceState(mPlayState.mIsPlaying);
                mProgressBar.setVisibility(GONE);
            }
            mTitle.setSelected(true);
            mSubTitle.setSelected(true);
            setBackgroundColor(mBgColorIsPlaying);
        } else {
            mPlayIndicator.setVisibility(GONE);
            mProgressBar.setVisibility(GONE);
            mTitle.setSelected(false);
            mSubTitle.setSelected(false);
            setBackgroundColor(mBgColorIsNotPlaying);
        }
        MusicTrace.endTrace();
    }

    @Override
    public void onChanged(VideoPlaylistCard.VideoViewModel.PlayState playState) {
        // Expects playState.mVideo to be non-null. For a state about another video the stub stays
        // uninflated, so the following refresh is a no-op for rows never played.
        if (TextUtils.equals(mVideoId, playState.mVideo.id)) {
            inflateStubView();
        }
        refreshPlayState(playState);
    }
}
