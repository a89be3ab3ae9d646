/*
 * Shows one local song row and keeps its playing indicator in step with the playback service.
 * onBindItem takes the song and list position from the bound DisplayItem; if that song is playing,
 * it inflates a stub holding a dance bar and a progress view. handlePlayState then shows the dance
 * bar, the progress view or neither, based on the service state. Between onResume and onPause a
 * play-change listener repeats both steps, while row taps play the song from this position and the
 * menu button opens the track dialog.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.service.IServiceProxy;
import com.miui.player.service.QueueDetail;
import com.miui.player.stat.TrackEventHelper;
import com.miui.player.util.ActionHelper;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.view.DanceBar;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicTrackEvent;

public class LocalSongListItem extends BaseLinearLayoutCard {
    private static final String TAG = "LocalSongListItem";

    protected @BindView(R.id.item_menu)
    ImageView mItemMenu;

    protected @BindView(R.id.play_stub)
    ViewStub mPlayStub;

    private Song mSong;

    /**
     * Adapter position at bind time, used as the queue start index when the row is tapped; reset
     * to 0 on recycle.
     */
    private int mPosition;

    /**
     * Global id of the bound song, compared with the service's current song in handlePlayState;
     * null before bind and after recycle.
     */
    private String mGlobalId = null;

    /**
     * One Rect reused across layouts; the touch delegate is built with this same object.
     */
    private Rect mTouchRect;
    private TouchDelegate mTouchDelegate;

    /**
     * Both stay null until inflateStubView runs, and handlePlayState does nothing while either is
     * null.
     */
    private DanceBar mPlayIndicator;
    private View mProgressBar;

    /**
     * Registered only while resumed. The stub is inflated only once this row's song is reported
     * playing, so rows whose song never plays skip the inflate.
     */
    private final IServiceProxy.ServicePlayChangeListener mServicePlayChange = new IServiceProxy.ServicePlayChangeListener() {

    @Override
    public void onPlayChanged(String action, String globalId) {

        if ("com.miui.player.playstatechanged".equals(action)
            || "com.miui.player.playbackcomplete".equals(action)
            || "com.miui.player.metachanged".equals(action)) {

            // Inflates lazily the first time this row's song is playing; later calls find the
            // views already set.
            if (ServiceProxyHelper.isPlaying(getDisplayContext(), mGlobalId)) {
                inflateStubView();
            }
            // Runs even when nothing was inflated, in which case it returns without change.
            handlePlayState();
        }
    }

    };

    public LocalSongListItem(Context context) {
        this(context, null);
    }

    public LocalSongListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalSongListItem(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle payload) {
        super.onBindItem(item, position, payload);
        // Listeners and the talkback description are set again on every bind, so a recycled view
        // always points at the current handlers.
        setOnClickListener(mPlayListener);

        mItemMenu.setOnClickListener(mItemMenuClickListener);
        mItemMenu.setContentDescription(getResources().getString(R.string.talkback_more));

        mSong = item.data.toSong();
        mGlobalId = mSong.getGlobalId();
        this.mPosition = position;
        // Inflating here, when the bound song is already playing, lets onResume's handlePlayState
        // find the indicator views.
        if (ServiceProxyHelper.isPlaying(getDisplayContext(), this.mGlobalId)) {
            inflateStubView();
        }
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        // The inflated indicator views are kept across recycling; only the song data is cleared.
        this.mGlobalId = null;
        this.mSong = null;
        this.mPosition = 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Updates arrive only between here and onPause; the handlePlayState call catches up on
        // changes made while paused.
        ServiceProxyHelper.addPlayChangeListener(getDisplayContext(), mServicePlayChange);

        handlePlayState();
    }

    @Override
    public void onPause() {
        super.onPause();
        ServiceProxyHelper.removePlayChangeListener(getDisplayContext(), mServicePlayChange);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final Rect rect = mTouchRect;
        // Pixels added on the right, top and bottom, but not the left. For example, with 16 px and
        // a menu hit rect of (100,10,140,50), the rect becomes (100,-6,156,66).
        final int delegate = getContext().getResources().getDimensionPixelOffset(R.dimen.display_padding);
        if (rect == null) {
            mTouchRect = new Rect();
        }
        // Enlarge the touch area of the menu button
        mItemMenu.getHitRect(mTouchRect);
        mTouchRect.right += delegate;
        mTouchRect.top -= delegate;
        mTouchRect.bottom += delegate;
        // The delegate is created once with mTouchRect; later layouts only rewrite that rect's
        // coordinates.
        if (mTouchDelegate == null) {
            mTouchDelegate = new TouchDelegate(mTouchRect, mItemMenu);
            setTouchDelegate(mTouchDelegate);
        }
    }

    private void inflateStubView() {
        // ViewStub can be inflated only once, because it removes itself from its parent. This
        // guard prevents a second inflate.
        if (mPlayIndicator == null || mProgressBar == null) {
            View playStubView = mPlayStub.inflate();
            mPlayIndicator = (DanceBar) playStubView.findViewById(R.id.play_indicator);
            mProgressBar = playStubView.findViewById(android.R.id.progress);
        }
    }

    private void handlePlayState() {
        if (mPlayIndicator != null && mProgressBar != null) {
            IServiceProxy.ServiceState state = ServiceProxyHelper.getState(getDisplayContext());
            // Only the row whose global id equals the service's current song shows anything; every
            // other row hides both views.
            if (TextUtils.equals(mGlobalId, state.getSong().getGlobalId())) {
                // While the state is blocking, the progress view replaces the dance bar. Otherwise
                // the dance bar shows, and it dances only when isPlaying is true.
                if (!state.isBlocking()) {
                    mPlayIndicator.setVisibility(VISIBLE);
                    mPlayIndicator.setDanceState(state.isPlaying());
                    mProgressBar.setVisibility(GONE);
                } else {
                    mPlayIndicator.setVisibility(GONE);
                    mProgressBar.setVisibility(VISIBLE);
                }
            } else {
                mPlayIndicator.setVisibility(GONE);
                mProgressBar.setVisibility(GONE);
            }
        }
    }

    private final OnClickListener mItemMenuClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reads the song from the current display item rather than mSong, and needs both the
            // item and its data to be non-null.
            final DisplayItem item = getDisplayItem();
            if (item != null && item.data != null) {
                final Song song = getDisplayItem().data.toSong();
                if (song != null) {
                    final QueueDetail queueDetail = DisplayItemUtils
                            .getSongQueueDetail(item);
                    ActionHelper.showTrackItemLongClickDialog(getDisplayContext().getActivity(),
                            song,
                            queueDetail);
                }
            }

        }
    };

    private final OnClickListener mPlayListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final DisplayItem item = getDisplayItem();
            // Plays only a valid bound song, with the queue starting at this row. For example,
            // tapping the fourth row (position 3) sets both start and startRaw to 3. The click
            // stat below is sent even when nothing is played.
            if (mSong != null && mSong.isValid()) {
                QueueDetail detail = DisplayItemUtils.getSongQueueDetail(item);
                detail.start = LocalSongListItem.this.mPosition;
                detail.startRaw = detail.start;
                DisplayItemUtils.playSong(mSong, item, detail, getDisplayContext().getActivity());
            }
            TrackEventHelper.DisplayItemStatInfo statInfo = TrackEventHelper.getDisplayItemStatInfo(item);
            if (statInfo != null) {
                MusicTrackEvent trackEvent = MusicTrackEvent.buildCount("song_click", statInfo.statTo)
                        .setCategory(statInfo.category)
                        .putAll(JSON.toJSONObject(statInfo.json));
                // Adds the session to the stat only when the song has a non-empty one.
                if (mSong != null && !TextUtils.isEmpty(mSong.mSession)) {
                    trackEvent.put("session", mSong.mSession);
                }
                trackEvent.apply();
            }
        }
    };
}
