/*
 * Video card that plays through the list shown in its loader container. Prev and next buttons move
 * to the neighbouring video in that list, and a tapped list item either controls the current video
 * or switches to it. Each switch resets the video, recomputes the buttons from the list, and
 * publishes a PlayState into a VideoViewModel scoped to the display context's fragment, where
 * other views of that fragment can observe it. The card also listens to the loader so the buttons
 * are refreshed as the list loads.
 */
package com.miui.player.display.view;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.miui.player.display.loader.Loader;
import com.miui.player.display.model.DisplayItem;
import com.xiaomi.music.online.model.Video;

public class VideoPlaylistCard extends BaseVideoCard implements Loader.LoaderCallbacks<DisplayItem> {
    /**
     * Shared per fragment through ViewModelProviders and set on each bind. notifyPlayState needs
     * it non-null.
     */
    private MutableLiveData<VideoViewModel.PlayState> mPlayStateLiveData;

    public VideoPlaylistCard(Context context) {
        this(context, null);
    }

    public VideoPlaylistCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlaylistCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extras) {
        // Fetched before the base bind because notifyPlayState dereferences it and must not run
        // before it is set.
        mPlayStateLiveData = ViewModelProviders.of(getDisplayContext().getFragment()).get(VideoViewModel.class).getState();
        super.onBindItem(item, position, extras);

        View prevButton = mPlayView.getPrevButton();
        prevButton.setVisibility(VISIBLE);
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPrevIfCan();
            }
        });

        View nextButton = mPlayView.getNextButton();
        nextButton.setVisibility(VISIBLE);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchNextIfCan();
            }
        });
        // As loader listener, this card's onLoadData re-evaluates the buttons whenever the
        // playlist loads. onRecycle removes the listener again.
        mLoaderContainer.setOutLoaderListener(this);
    }

    @Override
    public void onRecycle() {
        // Detaching before the base recycle keeps a recycled card from reacting to later loads.
        if (mLoaderContainer != null) {
            mLoaderContainer.setOutLoaderListener(null);
        }
        super.onRecycle();
    }

    @Override
    public boolean handle(String event, Object object) {
        if ("dispatched_event_video_item".equals(event)) {
            Video video = (Video) object;
            Player playbackControl = mPlayView.getPlayer();
            // Same id as the current video: the tap controls playback instead of reloading.
            if (TextUtils.equals(video.id, mVideo.id)) {
                if (playbackControl!=null) {
                    switch (playbackControl.getPlaybackState()) {
                        // Idle or ended calls onReplay, ready toggles between play and pause, and
                        // buffering ignores the tap.
                        case Player.STATE_IDLE:
                        case Player.STATE_ENDED:
                            onReplay();
                            break;
                        case Player.STATE_READY:
                            playbackControl.setPlayWhenReady(!playbackControl.getPlayWhenReady());
                            break;
                        case Player.STATE_BUFFERING:
                            // do nothing
                            break;
                    }
                }
            } else {
                // A different video: the player is stopped with reset before resetVideo swaps the
                // new one in.
                if (playbackControl != null) {
                    playbackControl.stop(true);
                }

                resetVideo(video);
            }
            return true;
        } else if ("dispatched_event_push_auto_play_first_video".equals(event)) {
            // Acts only while mVideo is still the EMPTY instance (a reference comparison), so an
            // auto-play push never replaces a video already chosen. This branch returns nothing
            // itself, so the event still reaches super.handle.
            if (mVideo == EMPTY) {
                Video video = (Video) object;
                if (mPlayView != null) {
                    Player playbackControl = mPlayView.getPlayer();
                    if (playbackControl != null) {
                        playbackControl.stop(true);
                    }
                }
                resetVideo(video);
            }
        }

        return super.handle(event, object);
    }

    @Override
    public void onPlayStateChange(boolean isBlocking, boolean isPlaying) {
        super.onPlayStateChange(isBlocking, isPlaying);
        notifyPlayState(isBlocking, isPlaying);
    }

    @Override
    protected void resetVideo(Video video) {
        // After the base reset the buttons are recomputed against the new mVideo, and a blocking,
        // not-playing state is published until playback reports otherwise.
        super.resetVideo(video);
        refreshButtonEnable();
        notifyPlayState(true, false);
    }

    private void notifyPlayState(boolean isBlocking, boolean isPlaying) {
        // The existing PlayState object is reused and mutated. setValue still notifies observers,
        // and LiveData requires it to run on the main thread.
        VideoViewModel.PlayState state = mPlayStateLiveData.getValue();
        if (state == null) {
            state = new VideoViewModel.PlayState();
        }
        state.mVideo = mVideo;
        state.mIsBlocking = isBlocking;
        state.mIsPlaying = isPlaying;
        mPlayStateLiveData.setValue(state);
    }

    private void switchPrevIfCan() {
        Video prev = fetchPrev();
        if (prev != null) {
            resetVideo(prev);
            // Prev is recomputed from the new position. Next is enabled outright because the card
            // just moved back from a later item.
            mPlayView.getPrevButton().setEnabled(fetchPrev() != null);
            mPlayView.getNextButton().setEnabled(true);
        }
    }

    private void switchNextIfCan() {
        Video next = fetchNext();
        if (next != null) {
            resetVideo(next);
            mPlayView.getPrevButton().setEnabled(true);
            mPlayView.getNextButton().setEnabled(fetchNext() != null);
        }
    }

    private DisplayItem getPlaylistDisplayItem() {
        LoaderRecyclerView recyclerView = mLoaderContainer.getRecyclerView();
        // Null when the container has no recycler view yet, which makes fetchPrev and fetchNext
        // return null.
        return recyclerView!=null?recyclerView.getDisplayItem():null;
    }

    private Video fetchPrev() {
        DisplayItem displayItem = getPlaylistDisplayItem();
        if (displayItem != null && displayItem.children != null && !displayItem.children.isEmpty()) {
            Video video = mVideo;
            // Scans from the end for the current video's id and returns the child just before it.
            // With children A, B, C and B playing it returns A. With A playing, or if the previous
            // child has no data, it returns null. If the id occurs more than once, the last
            // occurrence counts.
            for (int i = displayItem.children.size() - 1; i >= 0; i--) {
                DisplayItem item = displayItem.children.get(i);
                if (item.data != null) {
                    Video v = item.data.toVideo();
                    if (v != null) {
                        if (TextUtils.equals(video.id, v.id)) {

                            i--;
                            if (i >= 0) {
                                DisplayItem item1 = displayItem.children.get(i);
                                return item1.data != null ? item1.data.toVideo() : null;
                            }
                            return null;
                        }
                    }
                }
            }
        }
        return null;
    }

    private Video fetchNext() {
        DisplayItem displayItem = getPlaylistDisplayItem();
        if (displayItem != null && displayItem.children != null && !displayItem.children.isEmpty()) {
            Video video = mVideo;
            // Mirror of fetchPrev, scanning forward, so the first occurrence of the current id
            // counts. For A, B, C with B playing it returns C; with C playing it returns null.
            for (int i = 0; i < displayItem.children.size(); i++) {
                DisplayItem item = displayItem.children.get(i);
                if (item.data != null) {
                    Video v = item.data.toVideo();
                    if (v != null) {
                        if (TextUtils.equals(video.id, v.id)) {

                            i++;
                            if (i < displayItem.children.size()) {
                                DisplayItem item1 = displayItem.children.get(i);
                                return item1.data != null ? item1.data.toVideo() : null;
                            }
                            return null;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Both buttons track the list, so for a one-item list both end up disabled.
     */
    private void refreshButtonEnable() {
        mPlayView.getPrevButton().setEnabled(fetchPrev() != null);
        mPlayView.getNextButton().setEnabled(fetchNext() != null);
    }

    @Override
    public void onLoadData(Loader<DisplayItem> loader, DisplayItem displayItem, int err, int size) {
        // Every load result, including errors, just re-evaluates the buttons against the current
        // list.
        refreshButtonEnable();
    }

    @Override
    public void onLoadStateChanged(Loader<DisplayItem> loader) {

    }

    /**
     * Holds one LiveData of PlayState, created on the first getState call and returned unchanged
     * afterwards.
     */
    public static class VideoViewModel extends ViewModel {
        private MutableLiveData<PlayState> mData;

        public MutableLiveData<PlayState> getState() {
            if (mData == null) {
                mData = new MutableLiveData<>();
            }
            return mData;
        }

        /**
         * Mutable holder. notifyPlayState writes all three fields before each setValue.
         */
        public static class PlayState {
            public Video mVideo;
            public boolean mIsBlocking;
            public boolean mIsPlaying;
        }
    }
}
