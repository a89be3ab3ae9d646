/*
 * Binds a display item to an inline video player card. onBindItem creates the full-screen
 * controller and auto-pause hook once, registers for dispatched back events, inflates the first
 * child under the player, then picks the item's video and starts it. loadData shows the cover at
 * once, then asks for the stream url and plays again with it. At most one stream request is
 * pending, because each new load and recycle cancels the previous one. Rotation moves the play
 * view between the two containers, lifecycle calls are passed on to the player, controller and
 * loader, and onResume and onPause rely on a bind having created the controller.
 */
package com.miui.player.display.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belralin.android.sdk.player.FullScreenController;
import com.belralin.android.sdk.player.PlayView;
import com.belralin.android.sdk.player.VideoData;
import com.google.android.exoplayer2.Player;
import com.miui.player.R;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.service.AutoPauseManager;
import com.miui.player.util.UIHelper;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.network.AddressConstants;
import com.xiaomi.music.online.impl.hungama.HungamaRequest;
import com.xiaomi.music.online.model.Video;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MusicLog;

/**
 * Card hosting the inline video player. The player sits in the portrait container, and moves to
 * the landscape container when the screen turns (full screen). Below it, the first child item (a
 * loader_container of similar videos or of the playlist) fills the content area. The item's video
 * data, if any, is played at once; a video's stream url is fetched from the video stream api.
 */
public class BaseVideoCard extends BaseFrameLayoutCard implements EventBus.DispatchedEventHandler, PlayView.ActionListener {
    private static final String TAG = "BaseVideoCard";

    /**
     * mVideo while no video is picked; compared by identity.
     */
    static final Video EMPTY = new Video();

    @BindView(R.id.portrait_container)
    ViewGroup mPortraitContainer;
    @BindView(R.id.landscape_container)
    ViewGroup mLandscapeContainer;
    @BindView(R.id.play_view)
    PlayView mPlayView;
    @BindView(R.id.play_count)
    TextView mPlayCount;
    @BindView(R.id.album)
    TextView mAlbum;
    @BindView(R.id.vertical_content)
    ViewGroup mContent;
    View mNotchPlaceholder;

    protected Video mVideo = EMPTY;
    protected LoaderContainer mLoaderContainer;
    /**
     * Created on the first bind and kept by later binds; onRecycle destroys it and sets it to
     * null, so the next bind builds a new one.
     */
    private FullScreenController mFullScreenController;
    /**
     * The data last handed to the player, kept so onResume can replay it once its url has arrived.
     */
    private VideoData mVideoData;
    /**
     * Null whenever no stream request is pending: both callbacks and every cancel clear it.
     */
    private Request<String> mStreamRequest;

    /**
     * Reads the url out of {"response": {"url": ...}}.
     */
    private static final Parser<String, String> STREAM_URL_PARSER = new Parser<String, String>() {
        @Override
        public String parse(String data) throws Throwable {
            JSONObject response = JSON.parseObject(data).getJSONObject("response");
            // A body without a "response" object yields null, and onResponse then hands the player
            // a null video url.
            return response != null ? response.getString("url") : null;
        }
    };

    public BaseVideoCard(Context context) {
        this(context, null);
    }

    public BaseVideoCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseVideoCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extras) {
        super.onBindItem(item, position, extras);
        // The controller doubles as a "set up already" flag, so the auto-pause hook is attached
        // once per card and not once per bind.
        if (mFullScreenController == null) {
            Activity activity = getDisplayContext().getActivity();
            mFullScreenController = new FullScreenController(activity);
            mPlayView.setFullScreenController(mFullScreenController);
            // The hook pauses and resumes through setPlayWhenReady, so the player keeps the video
            // it has prepared and does not reload it.
            mPlayView.setAutoPauseManager(new AutoPauseManager(activity, new AutoPauseManager.Player() {
                @Override
                public boolean isPlaying() {
                    return mPlayView.isPlaying();
                }

                @Override
                public void pause() {
                    mPlayView.getPlayer().setPlayWhenReady(false);
                }

                @Override
                public void play() {
                    mPlayView.getPlayer().setPlayWhenReady(true);
                }
            }));
        }
        mPlayView.setActionListener(this);
        // Registered on every bind and removed in onRecycle; the handler makes back leave full
        // screen first.
        getDisplayContext().getEventBus().addDispatchedEventHandler(this);

        if (item.children != null && !item.children.isEmpty()) {
            DisplayItem child = item.children.get(0);
            // Only the first child is shown, and its view type must create a LoaderContainer or
            // the cast fails.
            mLoaderContainer = (LoaderContainer) DisplayFactory.create(LayoutInflater.from(getContext()),
                    mContent, child.uiType.getTypeId(), getDisplayContext());
            mContent.addView(mLoaderContainer);
            mLoaderContainer.bindItem(child, 0, extras);
        }

        // An item with no data, or data that gives no video, falls back to EMPTY: refreshUI then
        // shows EMPTY's fields and loadData stops early.
        Video video = item.data != null ? item.data.toVideo() : null;
        mVideo = video != null ? video : EMPTY;
        refreshUI();
        loadData();
    }

    /**
     * Plays video instead of the current one.
     */
    protected void resetVideo(Video video) {
        mVideo = video;
        refreshUI();
        loadData();
    }

    protected void refreshUI() {
        if (mTitle != null) {
            mTitle.setText(mVideo.title);
        }
        if (mPlayCount != null) {
            mPlayCount.setText(UIHelper.formatCount(mVideo.play_count));
        }
        if (mAlbum != null) {
            mAlbum.setText(mVideo.album_name);
        }
        mPlayView.changeVideo(mVideo);
    }

    /**
     * Shows mVideo's cover, then asks for its stream url and plays it when the url arrives.
     */
    protected void loadData() {
        // Cancelled first so that a late answer for the previous video cannot set its url on the
        // new one. This also runs when the new video is EMPTY.
        if (mStreamRequest != null) {
            mStreamRequest.cancel();
            mStreamRequest = null;
        }
        if (mVideo == EMPTY) {
            return;
        }

        // The callbacks use these final locals, not the fields, so a response always completes the
        // data of the video that asked for it.
        final String videoId = mVideo.id;
        final VideoData videoData = new VideoData();
        videoData.setVideoId(videoId);
        videoData.setCoverUrl(mVideo.pic_large_url);
        mVideoData = videoData;
        // This first play has only the id and the cover, so the cover shows while the url is
        // fetched; onResponse plays the same object again with the url filled in.
        mPlayView.play(videoData);

        // For id "42" this gives the stream address with content_id=42 added to its query. The id
        // is encoded by appendQueryParameter.
        String url = Uri.parse(AddressConstants.MUSIC_VIDEO_STREAM).buildUpon()
                .appendQueryParameter("content_id", videoId)
                .build().toString();
        mStreamRequest = new HungamaRequest<>(getContext(), url, false, STREAM_URL_PARSER,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String streamUrl) {
                        mStreamRequest = null;
                        videoData.setVideoUrl(streamUrl);
                        mPlayView.play(videoData);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mStreamRequest = null;
                        MusicLog.e(TAG, "no stream url, id=" + videoId + ", error=" + error);
                    }
                });
        VolleyHelper.get().add(mStreamRequest);
    }

    @Override
    public boolean handle(String event, Object obj) {
        // Back leaves full screen first.
        if ("dispatched_event_back".equals(event)) {
            // True only when the controller took the back press to leave full screen; false lets
            // other handlers, and the activity, handle it.
            return mFullScreenController != null && mFullScreenController.onBackPressed();
        }
        return false;
    }

    @Override
    public void onPlayStateChange(boolean isBlocking, boolean isPlaying) {
    }

    /**
     * Asked by the player's end, error and mobile-data views: fetch and play the video again.
     */
    @Override
    public void onReplay() {
        loadData();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mFullScreenController == null) {
            return;
        }
        mFullScreenController.onConfigurationChanged(newConfig);
        // Only landscape counts as full screen; portrait and undefined orientations keep the
        // content list visible.
        boolean fullScreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        mPlayView.updateParent(fullScreen ? mLandscapeContainer : mPortraitContainer, fullScreen);
        mLandscapeContainer.setVisibility(fullScreen ? VISIBLE : GONE);
        mContent.setVisibility(fullScreen ? GONE : VISIBLE);
        if (mNotchPlaceholder != null) {
            mNotchPlaceholder.setVisibility(fullScreen ? GONE : VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPlayView.onResume();
        mFullScreenController.onResume();
        // A url that arrived while paused was not prepared; play it now.
        if (mVideoData != null && mVideoData.getVideoUrl() != null
                && mPlayView.getPlayer().getPlaybackState() == Player.STATE_IDLE) {
            mPlayView.play(mVideoData);
        }
        if (mLoaderContainer != null) {
            // The loader container follows the card's lifecycle so that its own loading pauses and
            // resumes with the page.
            mLoaderContainer.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPlayView.onPause();
        mFullScreenController.onPause();
        if (mLoaderContainer != null) {
            mLoaderContainer.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mLoaderContainer != null) {
            mLoaderContainer.stop();
        }
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        // Undoes onBindItem: the handler is removed and the pending request is cancelled before
        // the player is destroyed, so no callback plays into a destroyed view.
        getDisplayContext().getEventBus().removeDispatchedEventHandler(this);
        if (mStreamRequest != null) {
            mStreamRequest.cancel();
            mStreamRequest = null;
        }
        if (mLoaderContainer != null) {
            mLoaderContainer.recycle();
            // Removed from the content area so that the next bind adds its own container to an
            // empty area.
            mContent.removeView(mLoaderContainer);
            mLoaderContainer = null;
        }
        mPlayView.onDestroy();
        mFullScreenController.onDestroy();
        mFullScreenController = null;
        // Cleared because a next bind with no video leaves mVideoData untouched, and onResume
        // would otherwise replay the old video.
        mVideoData = null;
    }
}
