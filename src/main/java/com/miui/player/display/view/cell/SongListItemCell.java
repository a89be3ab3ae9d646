/*
 * A song row card that shows a number, a title with a high-quality badge, a subtitle with a
 * downloaded badge, cover art and an overflow menu, and plays the song when the row is tapped.
 * onBindItem stores the song, its global id and its position. onResume registers with the file
 * status cache and the play service so that later download progress and playback changes refresh
 * the row, and onPause unregisters both. The play indicator and progress bar come from a ViewStub
 * that is inflated only once this row's song is the one playing, so refreshPlayState does nothing
 * until then. onLayout widens the menu's touch area through a TouchDelegate.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.component.HybridUriParser;
import com.miui.player.content.cache.FileStatusCache;
import com.miui.player.content.cache.SongStatusHelper;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.service.IServiceProxy;
import com.miui.player.service.QueueDetail;
import com.miui.player.stat.TrackEventHelper;
import com.miui.player.util.ActionHelper;
import com.miui.player.util.QualityUtils;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.UIHelper;
import com.miui.player.view.DanceBar;
import com.miui.player.view.NetworkSwitchImage;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Strings;

import java.util.Set;

public class SongListItemCell extends BaseLinearLayoutCard implements FileStatusCache.FileStatesObserver {
    private static final String TAG = "SongListItemCell";

    @BindView(R.id.number)
    TextView mNumber;
    /**
     * Stays null until inflateStubView inflates the play stub; together with mPlayIndicator it
     * shows whether the stub has been inflated.
     */
    View mProgressBar;
    @BindView(R.id.image)
    protected NetworkSwitchImage mImage;
    @BindView(R.id.tri_title)
    protected TextView mThridTitle;
    DanceBar mPlayIndicator;
    @BindView(R.id.item_menu)
    protected ImageView mItemMenu;
    @BindView(R.id.play_stub)
    protected ViewStub mPlayStub;
    /**
     * Global id of the bound song, used to ask the play service whether this row is the one
     * playing; onRecycle resets it to null.
     */
    private String mGlobalId = null;
    private Drawable mLocalSongDrawable;
    /**
     * Zero-based bind position, used as the queue start when playing; the displayed number is
     * position + 1.
     */
    private int mPosition;
    private Rect mTouchRect;
    private TouchDelegate mTouchDelegate;
    private Song mSong = null;
    private Drawable mHqDrawable;
    /**
     * Set to this in onResume when a song is bound, and onPause checks it before removing the
     * observer.
     */
    private FileStatusCache.FileStatesObserver mFileStateObserver = null;

    public SongListItemCell(Context context) {
        this(context, null);
    }

    public SongListItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SongListItemCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(R.styleable.Theme);
        a.recycle();
    }

    private final IServiceProxy.ServicePlayChangeListener mServicePlayChange = new IServiceProxy.ServicePlayChangeListener() {
        @Override
        public void onPlayChanged(String action, String reason) {
            // Only play state, playback completion and metadata changes are handled; other actions
            // are ignored.
            if ("com.miui.player.playstatechanged".equals(action)
                    || "com.miui.player.playbackcomplete".equals(action)
                    || "com.miui.player.metachanged".equals(action)) {
                // Inflating the stub first gives refreshPlayState views to update. For a row that
                // is not playing, the stub stays uninflated and refreshPlayState returns early; if
                // the stub was inflated before, both views are hidden.
                if (ServiceProxyHelper.isPlaying(getDisplayContext(), mGlobalId)) {
                    inflateStubView();
                }
                refreshPlayState();
            }
        }
    };

    private final OnClickListener mPlayListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DisplayItem item = getDisplayItem();
            if (mSong == null) {
                return;
            }
            // A song that is not valid cannot be played, so the row opens a browser search built
            // from its name and artist instead.
            if (mSong == null || !mSong.isValid()) {
                Uri uri = HybridUriParser.getBrowserUri(getSearchKey());
                UIHelper.startBrowser(getDisplayContext().getActivity(), uri);
            } else {
                // The queue detail starts at this row's position so playback begins at the tapped
                // song; onPlaySong is a hook for subclasses.
                DisplayItemUtils.playSong(mSong, item, getQueueDetail(), getDisplayContext().getActivity());
                onPlaySong(mSong, mPosition);
            }
            TrackEventHelper.DisplayItemStatInfo statInfo = TrackEventHelper.getDisplayItemStatInfo(item);
            // The tap is counted as a statistic event only when the item carries stat info.
            if (statInfo != null) {
                MusicTrackEvent.buildCount("best_result", statInfo.statTo)
                        .setCategory(statInfo.category)
                        .putAll(JSON.toJSONObject(statInfo.json)).apply();
            }
        }
    };

    /**
     * click on 3 dots
     */
    private View.OnClickListener mItemMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DisplayItem item = getDisplayItem();
            // The menu works from the item's own data rather than mSong, and shows the long-click
            // dialog only when that data converts to a song.
            if (item != null && item.data != null) {
                QueueDetail detail = DisplayItemUtils.getSongQueueDetail(item);
                Song song = getDisplayItem().data.toSong();
                if (song != null) {
                    ActionHelper.showTrackItemLongClickDialog(getDisplayContext().getActivity(), song, detail);
                }
            }
        }
    };

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle params) {
        MusicTrace.beginTrace("SongListItemCell", "onBindItem");
        super.onBindItem(item, position, params);
        // The whole row plays the song; the listener is set before the early return, so it stays
        // attached even when the data holds no song.
        setOnClickListener(mPlayListener);
        if (mSubTitle != null) {
            mSubTitle.setVisibility(
                    TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE
            );
        }
        mSong = item.data.toSong();
        // Without a song, the number, image, badges and global id keep whatever the previous bind
        // left, and the trace is closed before returning.
        if (mSong == null) {
            MusicTrace.endTrace();
            return;
        }

        if (mNumber != null) {
            // The UI type can hide the numbering by setting the param song_number_invisble to 1.
            // Otherwise the number has two digits, so position 0 shows 01 and position 11 shows
            // 12.
            if (item.uiType.getParamInt("song_number_invisble") == 1) {
                mNumber.setVisibility(View.GONE);
            } else {
                mNumber.setVisibility(View.VISIBLE);
                mNumber.setText(Strings.formatI18N("%02d", position + 1));
            }
        }

        updateTitleHqIcon();
        setImageUrl();
        mGlobalId = mSong.getGlobalId();
        // When the song is not playing, refreshPlayState is not called here, so the indicator is
        // updated by onResume or by the next play change.
        if (ServiceProxyHelper.isPlaying(getDisplayContext(), mGlobalId)) {
            inflateStubView();
            refreshPlayState();
        }

        mPosition = position;

        if (mItemMenu != null) {
            mItemMenu.setContentDescription(getResources().getString(R.string.talkback_more));
            mItemMenu.setOnClickListener(mItemMenuClickListener);
        }

        if (mThridTitle != null) {
            if (TextUtils.isEmpty(item.thridtitle)) {
                mThridTitle.setVisibility(GONE);
            } else {
                mThridTitle.setVisibility(VISIBLE);
                mThridTitle.setText(item.thridtitle);
            }
        }
        MusicTrace.endTrace();
    }

    private void setImageUrl() {
        DisplayItem item = getDisplayItem();
        if (item != null && mImage != null) {
            // A missing image or an empty url falls back to the default album drawable, shown
            // without the network loader.
            final String url = item.img == null ? null : item.img.url;
            if (!TextUtils.isEmpty(url)) {
                // The same default drawable is passed for both fallback arguments.
                mImage.setUrl(
                        url, getDisplayContext().getImageLoader(),
                        R.drawable.nowplaying_album_default,
                        R.drawable.nowplaying_album_default
                );
            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.nowplaying_album_default);
                mImage.switchNextDrawable(drawable, false);
            }
        }
    }

    private void updateTitleHqIcon() {
        if (mTitle == null) return;
        // The badge is shown only for songs whose bitrates include UHQ. The drawable is loaded
        // once and given its minimum size as bounds, which setCompoundDrawables needs in order to
        // draw it.
        if (QualityUtils.hasUHQ(mSong.getAllBitrate())) {
            if (mHqDrawable == null) {
                mHqDrawable = getResources().getDrawable(R.drawable.list_hq_light);
                mHqDrawable.setBounds(0, 0, mHqDrawable.getMinimumWidth(), mHqDrawable.getMinimumHeight());
            }
            mTitle.setCompoundDrawables(null, null, mHqDrawable, null);
            mTitle.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.hq_drawable_padding));
        } else {
            mTitle.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The menu's hit area is grown by display_padding to the right, top and bottom, but not to
        // the left, and handed to a TouchDelegate so that taps near the icon still reach it. For
        // example, a 48x48 hit rect with 8px of padding becomes 56 wide and 64 tall.
        if (mItemMenu != null) {
            int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.display_padding);
            if (mTouchRect == null) {
                mTouchRect = new Rect();
            }
            mItemMenu.getHitRect(mTouchRect);
            mTouchRect.right += padding;
            mTouchRect.top -= padding;
            mTouchRect.bottom += padding;
            // The delegate is created only once and reused on later layouts.
            if (mTouchDelegate == null) {
                mTouchDelegate = new TouchDelegate(mTouchRect, mItemMenu);
            }
            setTouchDelegate(mTouchDelegate);
        }
    }

    private QueueDetail getQueueDetail() {
        QueueDetail queueDetail = DisplayItemUtils.getSongQueueDetail(getDisplayItem());
        // start and startRaw both point at this row, so the queue begins with the tapped song.
        queueDetail.start = mPosition;
        queueDetail.startRaw = mPosition;
        return queueDetail;
    }

    protected void onPlaySong(Song song, int position) {
    }

    @Override
    public void onProgressInfoReturned(Set<String> keys,
                                       FileStatusCache.DownloadManagerStatus status) {
        // Progress reports for other files are ignored, and the icon is refreshed only while the
        // cell is resumed.
        if (keys.contains(FileStatusCache.getFileKey(mSong))) {
            if (isResumed()) {
                refreshLocalIcon();
            }
        }
    }

    private void refreshLocalIcon() {
        if (mSong != null && mSong.isValid() && mSubTitle != null) {
            // Downloaded songs get the local icon, loaded once, at the start of the subtitle;
            // otherwise any icon is cleared so that a recycled row does not keep it.
            if (SongStatusHelper.isDownloadedSong(mSong)) {
                if (mLocalSongDrawable == null) {
                    mLocalSongDrawable = getResources().getDrawable(R.drawable.icon_local_song);
                    mLocalSongDrawable.setBounds(0, 0, mLocalSongDrawable.getMinimumWidth(), mLocalSongDrawable.getMinimumHeight());
                }
                mSubTitle.setCompoundDrawables(mLocalSongDrawable, null, null, null);
                mSubTitle.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.cell_padding_end));
            } else {
                mSubTitle.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    private void updateMenuIcon() {
        if (mItemMenu == null) return;
        // A missing or invalid song shows a web search icon and makes the menu unclickable. This
        // runs in onResume, after onBindItem has set the click listener, which itself makes the
        // view clickable; if it ran earlier, that listener would enable clicks again.
        if (mSong == null || !mSong.isValid()) {
            mItemMenu.setImageResource(R.drawable.web_search);
            mItemMenu.setClickable(false);
        } else {
            mItemMenu.setImageResource(R.drawable.item_more);
            mItemMenu.setClickable(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming brings play state, the download badge and the menu icon back in sync, since
        // they may have changed while no listener was registered.
        if (ServiceProxyHelper.isPlaying(getDisplayContext(), mGlobalId)) {
            inflateStubView();
        }
        refreshPlayState();
        if (mSong != null) {
            mFileStateObserver = this;
            FileStatusCache.instance().addObserver(mFileStateObserver);
        }
        ServiceProxyHelper.addPlayChangeListener(getDisplayContext(), mServicePlayChange);
        refreshLocalIcon();
        updateMenuIcon();
    }

    @Override
    public void onPause() {
        // The file observer is removed before the base pause, and the play listener after it.
        if (mFileStateObserver != null) {
            FileStatusCache.instance().removeObserver(mFileStateObserver);
        }
        super.onPause();
        ServiceProxyHelper.removePlayChangeListener(getDisplayContext(), mServicePlayChange);
    }

    @Override
    public void onRecycle() {
        // Clearing the id makes isPlaying checks fail for this row until it is bound again, and
        // any pending cover load is cancelled.
        mGlobalId = null;
        super.onRecycle();
        if (mImage != null) {
            mImage.cancelLoad();
        }
    }

    private void refreshPlayState() {
        // There is nothing to update until the stub has been inflated.
        if (mPlayIndicator == null || mProgressBar == null) return;
        MusicTrace.beginTrace("SongListItemCell", "refreshPlayState");
        if (ServiceProxyHelper.isPlaying(getDisplayContext(), mGlobalId)) {
            MusicLog.i(TAG, "refreshPlayState playing current song and id is " + mGlobalId);
            final IServiceProxy.ServiceState state = ServiceProxyHelper.getState(getDisplayContext());
            // While the service is blocking, the spinner replaces the dance bar; otherwise the
            // dance bar is shown and animates only when the song is actually playing.
            if (state.isBlocking()) {
                mPlayIndicator.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mPlayIndicator.setVisibility(View.VISIBLE);
                mPlayIndicator.setDanceState(state.isPlaying());
                mProgressBar.setVisibility(View.GONE);
            }
        } else {
            mPlayIndicator.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }
        MusicTrace.endTrace();
    }

    public String getSearchKey() {
        // Gives the name followed by a space and the artist, or just a trailing space when there
        // is no artist; mSong must be non-null.
        return mSong.mName + " " + (TextUtils.isEmpty(mSong.mArtistName) ? "" : mSong.mArtistName);
    }

    private void inflateStubView() {
        // ViewStub.inflate can run only once, so the check on the two cached views keeps it from
        // being called again.
        if (mPlayIndicator == null || mProgressBar == null) {
            View v = mPlayStub.inflate();
            mPlayIndicator = (DanceBar) v.findViewById(R.id.play_indicator);
            mProgressBar = v.findViewById(android.R.id.progress);
        }
    }
}
