/*
 * Shows a play/pause button for a whole list item. Most display methods are forwarded to a
 * DisplayHelper, while onResume and onPause add and remove this view as a play-change listener.
 * refreshPlayState shows a loading bar while the item's queue loads; otherwise it shows the pause
 * or play drawable, depending on whether this item's queue is the one playing. A tap either starts
 * this item's list or toggles pause on the current queue, then refreshes and logs a stat.
 * setPlayStateResId must be called before any icon can show, since both drawables start null.
 */
package com.miui.player.display.view.cell;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.view.DisplayHelper;
import com.miui.player.display.view.DisplayPayload;
import com.miui.player.display.view.IDisplayContext;
import com.miui.player.display.view.IDisplayInternal;
import com.miui.player.service.IServiceProxy;
import com.miui.player.service.QueueDetail;
import com.miui.player.service.SongFetcher;
import com.miui.player.stat.TrackEventHelper;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.NowplayingHelper;
import com.miui.player.util.PlayableList;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.ViewInjector;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.List;

public class PlayControlCell extends FrameLayout implements View.OnClickListener,
        IDisplayInternal, IServiceProxy.ServicePlayChangeListener {
    static final String TAG = "PlayControlCell";

    @BindView(R.id.play)
    ImageView mPlay;
    /**
     * Created lazily by createLoadingBar the first time the queue is loading; null until then.
     */
    View mLoadingBar;

    protected final DisplayHelper mDisplayHelper = new DisplayHelper(this);

    /**
     * Both are null until setPlayStateResId runs, so setImageDrawable leaves the button blank
     * before that.
     */
    protected Drawable mDrawablePlay;
    protected Drawable mDrawablePause;

    public PlayControlCell(Context context) {
        this(context, null);
    }

    public PlayControlCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayControlCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loads both drawables and refreshes at once, so the matching one shows without waiting for a
     * play change.
     */
    public void setPlayStateResId(int play, int pause) {
        mDrawablePlay = getContext().getResources().getDrawable(play);
        mDrawablePause = getContext().getResources().getDrawable(pause);
        refreshPlayState();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding after inflation fills mPlay, which refreshPlayState needs; the whole cell, not
        // just the image, takes the click.
        ViewInjector.bind(this, this);
        setOnClickListener(this);
    }

    @Override
    public void setDisplayContext(IDisplayContext displayContext) {
        mDisplayHelper.setDisplayContext(displayContext);
    }

    @Override
    public IDisplayContext getDisplayContext() {
        return mDisplayHelper.getDisplayContext();
    }

    @Override
    public void bindItem(DisplayItem data, int position, Bundle payload) {
        mDisplayHelper.bindItem(data, position, payload);
    }

    @Override
    public void onBindItem(DisplayItem data, int position, Bundle payload) {
    }

    @Override
    public void recycle() {
        mDisplayHelper.recycle();
    }

    @Override
    public void onRecycle() {
    }

    @Override
    public void resume() {
        mDisplayHelper.resume();
    }

    @Override
    public void pause() {
        mDisplayHelper.pause();
    }

    @Override
    public void stop() {
        mDisplayHelper.stop();
    }

    @Override
    public boolean isResumed() {
        return mDisplayHelper.isResumed();
    }

    @Override
    public DisplayItem getDisplayItem() {
        return mDisplayHelper.getDisplayItem();
    }

    @Override
    public boolean partialUpdate(DisplayItem data, int position,
            List<DisplayPayload> payloads) {
        return mDisplayHelper.partialUpdate(data, position, payloads);
    }

    @Override
    public boolean onPartialUpdate(DisplayItem data, int position,
            List<DisplayPayload> payloads) {
        return false;
    }

    @Override
    public boolean remove() {
        return mDisplayHelper.remove();
    }

    @Override
    public final void saveDisplayState(Bundle outState) {
        mDisplayHelper.saveDisplayState(outState);
    }

    @Override
    public void onSaveDisplayState(Bundle outState) {
    }

    @Override
    public void onResume() {
        // The refresh covers any play changes made while this cell was paused and not listening.
        ServiceProxyHelper.addPlayChangeListener(getDisplayContext(), this);

        refreshPlayState();
    }

    @Override
    public void onPause() {
        ServiceProxyHelper.removePlayChangeListener(getDisplayContext(), this);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void registerImageUser(ImageBuilder.ImageUser user) {
        mDisplayHelper.registerImageUser(user);
    }

    @Override
    public void onClick(View v) {
        togglePause();
    }

    public void togglePause() {
        FragmentActivity activity = getDisplayContext().getActivity();
        // Only an existing but empty queue counts as "no queue"
        boolean hasQueue = true;
        // With no service available, hasQueue stays true, and the choice below rests on
        // isSameQueueWithPlaying alone.
        MediaPlaybackServiceProxy service;
        if ((service = ServiceProxyHelper.getService()) != null) {
            String[] queueIds = service.getQueue();
            hasQueue = queueIds != null && queueIds.length != 0;
        }

        // Starts this item's list when the service queue is empty or holds another list; otherwise
        // the playing queue is this item's, and the tap toggles pause.
        if (!hasQueue || !DisplayItemUtils.isSameQueueWithPlaying(activity,
                mDisplayHelper.getDisplayItem())) {
            DisplayItemUtils.playOrRequestPlayList(mDisplayHelper.getDisplayItem(),
                    activity, new PlayableList.DefaultRequestStateListener() {

                        @Override
                        public void onRequestGlobalIds(
                                List<String> globalIds, QueueDetail queueDetail,
                                SongFetcher songFetcher) {
                            // Re-reads the activity when the callback runs, and stops if there is
                            // none or it is finishing.
                            Activity activity = PlayControlCell.this.getDisplayContext().getActivity();
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            // Opens the playback screen only when there is something to play: a
                            // live radio queue, or a non-empty id list.
                            if (queueDetail.type == QueueDetail.Type.TYPE_LIVE_RADIO
                                    || (globalIds != null && !globalIds.isEmpty())) {
                                NowplayingHelper.startPlaybackFragment(activity);
                            }

                        }

                    });
        } else {
            // Opens the playback screen when nothing is playing, that is, before a toggle that
            // resumes; a toggle that pauses stays on this screen.
            if (!ServiceProxyHelper.isPlaying(getDisplayContext())) {
                NowplayingHelper.startPlaybackFragment(activity);
            }
            DisplayItemUtils.togglePause(activity);
        }
        // Refreshes at once; the play-change listener refreshes again when the service reports the
        // new state.
        refreshPlayState();

        TrackEventHelper.DisplayItemStatInfo statInfo = TrackEventHelper.getDisplayItemStatInfo(mDisplayHelper.getDisplayItem());
        if (statInfo != null) {
            MusicTrackEvent.buildCount("play_all_list", statInfo.statTo)
                    .setCategory(statInfo.category)
                    .putAll(JSON.toJSONObject(statInfo.json))
                    .apply();
        }
    }

    public void refreshPlayState() {
        // The loading state takes priority over the play state, hiding the button entirely.
        if (DisplayItemUtils.isQueueLoading(mDisplayHelper.getDisplayItem())) {
            if (mLoadingBar == null) {
                createLoadingBar();
            }
            mLoadingBar.setVisibility(View.VISIBLE);
            mPlay.setVisibility(View.GONE);
        } else {
            if (mLoadingBar != null) {
                mLoadingBar.setVisibility(View.GONE);
            }
            mPlay.setVisibility(View.VISIBLE);

            // A header sets its icons when inflated, before it has a display context.
            IDisplayContext context = getDisplayContext();
            // The pause icon needs both conditions. If another list is playing, isQueuePlaying
            // fails and the play icon shows.
            if (context != null && ServiceProxyHelper.isPlaying(context)
                    && DisplayItemUtils.isQueuePlaying(context.getActivity(),
                            mDisplayHelper.getDisplayItem())) {
                mPlay.setImageDrawable(mDrawablePause);
            } else {
                mPlay.setImageDrawable(mDrawablePlay);
            }
        }
    }

    protected void createLoadingBar() {
        if (mLoadingBar == null) {
            // Inflated with attachToRoot false so it gets this FrameLayout's layout params, then
            // added with addView.
            mLoadingBar = LayoutInflater.from(getContext()).inflate(
                    R.layout.playcontrol_lazy_progressbar,
                    this,
                    false);
            addView(mLoadingBar);
        }
    }

    @Override
    public void onPlayChanged(String action, String extra) {
        // Meta changes count only when extra is meta_changed_track; other meta changes leave the
        // icon as is.
        if ("com.miui.player.playstatechanged".equals(action)
                || "com.miui.player.playbackcomplete".equals(action)
                || ("com.miui.player.metachanged".equals(action) &&
                TextUtils.equals(extra, "meta_changed_track"))) {
            refreshPlayState();
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return mDisplayHelper.getLifecycle();
    }
}
