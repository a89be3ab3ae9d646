/*
 * Header card for an artist page. It shows the name and subtitles over a square, screen-wide
 * background, runs a follow button backed by a local artist-type playlist, and fades and slides
 * its parts as the enclosing ScrollHeaderLayout scrolls. onFinishInflate binds the views,
 * onBindItem installs click handlers and shows the first item, and onResume draws the image and,
 * once per binding, fetches a fuller item from next_url that replaces the shown data. mArtistId,
 * mName and mImageUrl feed the follow logic, mPlaylistId holds the follow state read from the
 * database, and onRecycle clears fetch and identity state.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.android.volley.VolleyError;
import com.miui.player.R;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.MusicStore;
import com.miui.player.content.PlaylistType;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.display.loader.DisplayItemFetcher;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.service.QueueDetail;
import com.miui.player.service.SongFetcher;
import com.miui.player.stat.TrackEventHelper;
import com.miui.player.util.PlayableList;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.NetworkSwitchImage;
import com.miui.player.view.core.ScrollHeaderLayout;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.parser.UriObjectParser;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;

import java.util.List;

public class ArtistDetailTShapeHeader extends BaseRelativeLayoutCard implements IImageLoaderRoot, ScrollHeaderLayout.IScrollHeader, ScrollHeaderLayout.OnScrollListener {

    @BindView(R.id.default_background) ImageView mDefaultBackground;
    @BindView(R.id.background) NetworkSwitchImage mBackground;
    @BindView(R.id.back) ImageView mBack;
    @BindView(R.id.title) TextView mTitle;
    @BindView(R.id.follow) TextView mFollow;
    @BindView(R.id.artist_name) TextView mArtistName;
    @BindView(R.id.sub_title) TextView mSubTitle;
    @BindView(R.id.tertiary_title) TextView mTertiaryTitle;
    @BindView(R.id.tab_group) TabGroupCard mTabGroup;
    @BindView(R.id.sub_title_container) View mSubTitleContainer;
    @BindView(R.id.title_bar_background) ImageView mTitleBarBackground;
    @BindView(R.id.text_separator) ImageView mTextSeparator;
    @BindView(R.id.title_bar) RelativeLayout mTitleBar;

    private String TAG = "ArtistDecor";
    /**
     * True once the next_url fetch has delivered or was skipped for an empty URL; only onRecycle
     * clears it, so pausing before a response lets the next onResume retry.
     */
    private boolean mHasFetched = false;
    /**
     * Id of the artist's followed playlist, or -1 while unknown or absent; values of 100 or more
     * count as followed.
     */
    private long mPlaylistId;
    private String mName;
    private String mArtistId;
    private String mImageUrl;

    private Drawable mDrawableFollow;
    private Drawable mDrawableFollowed;

    /**
     * Scroll limits reported to ScrollHeaderLayout, recomputed from the screen width on every
     * measure.
     */
    private int mScrollInit;
    private int mScrollTop;
    private int mScrollBottom;

    /**
     * Item delivered by the fetch; onResume prefers it over the bound item, and the follow
     * statistics use it.
     */
    private DisplayItem mUpdateItem;
    private DisplayItemFetcher mItemFetcher;

    public ArtistDetailTShapeHeader(Context context) {
        super(context);
    }

    public ArtistDetailTShapeHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArtistDetailTShapeHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void startFetch() {
        DisplayItem item = getDisplayItem();
        String next_url = item.next_url;
        // An empty URL counts as done, so onResume will not try again.
        if (TextUtils.isEmpty(next_url)) {
            mHasFetched = true;
            MusicLog.i(TAG, "startFetch do not load hot words because next_url is empty");
            return;
        }

        mItemFetcher = new DisplayItemFetcher(next_url);
        mItemFetcher.setCallback(new DisplayItemFetcher.DisplayItemFetcherCallback() {
            @Override
            public void onResponse(DisplayItem item, VolleyError error, DisplayItemFetcher fetcher) {
                // Only the first response is applied; later ones are ignored until onRecycle
                // resets the flag.
                if (mHasFetched) {
                    return;
                }
                mHasFetched = true;
                if(item == null) {
                    MusicLog.e(TAG, "onResponse error");
                } else {
                    // The fetched item inherits the bound item's parent before it is stored and
                    // shown.
                    item.parent = mDisplayHelper.getDisplayItem().parent;
                    mUpdateItem = item;
                    updateData(item);
                }
            }
        });
        mItemFetcher.start();
    }

    /**
     * mHasFetched is left unchanged, so a fetch that never answered starts again on the next
     * resume.
     */
    private void stopFetch() {
        if (mItemFetcher != null) {
            mItemFetcher.stop();
            mItemFetcher = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fills the @BindView fields; the lines below use mBack, mFollow and mTitleBar and must
        // run after this.
        ViewInjector.bind(this, this);
        // Auto-mirroring flips these drawables in right-to-left layouts.
        mBack.getDrawable().setAutoMirrored(true);
        mFollow.getBackground().setAutoMirrored(true);
        StatusBarHelper.setViewHeightWithStatusBar(mTitleBar);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle config) {
        super.onBindItem(item, position, config);
        // Listeners are set again on every bind and read the current fields when clicked, not the
        // item passed here.
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getDisplayContext().getActivity().onBackPressed();
            }
        });
        mFollow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle writes the database synchronously, then refreshFollowState reads the
                // playlist id back to restyle the button.
                toggleFollowState();
                refreshFollowState();
            }
        });

        updateData(item);
        mTabGroup.onBindItem(item, position, config);
    }

    private void updateData(DisplayItem item) {
        // The artist id is taken only from the first item after construction or recycle, so a
        // fetched item never changes which artist is followed; the follow state is queried only
        // then.
        if (TextUtils.isEmpty(mArtistId)) {
            mArtistId = item.id;
            refreshFollowState();
        }

        mName = item.title;

        // Empty titles leave the previous text in place rather than clearing it.
        if (!TextUtils.isEmpty(item.title)) {
            mTitle.setText(item.title);
            mArtistName.setText(item.title);
        }
        // The separator shows only when both subtitle and third title are present; otherwise it is
        // hidden, but the two text views keep their old text.
        if (!TextUtils.isEmpty(item.subtitle) && !TextUtils.isEmpty(item.thridtitle)) {
            mSubTitle.setText(item.subtitle);
            mTertiaryTitle.setText(item.thridtitle);
            mTextSeparator.setVisibility(VISIBLE);
        } else {
            mTextSeparator.setVisibility(INVISIBLE);
        }

        // Both backgrounds become squares as wide as the screen, for example 1080 by 1080 pixels;
        // onMeasure derives the scroll limits from the same width.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams backgroundLP = mBackground.getLayoutParams();
        mBackground.getLayoutParams().width = width;
        backgroundLP.height = width;
        ViewGroup.LayoutParams defaultBackgroundLP = mDefaultBackground.getLayoutParams();
        mDefaultBackground.getLayoutParams().width = width;
        defaultBackgroundLP.height = width;

        // While the card is paused, the image is left for onResume to bind.
        if (isResumed()) {
            bindImage(item);
        }
    }

    private void refreshFollowState() {
        // Marked unknown until the query returns, so a click in between takes the follow branch of
        // toggleFollowState.
        mPlaylistId = -1;
        new AsyncTaskExecutor.LightAsyncTask<Void, Long>() {
            @Override
            protected Long doInBackground(Void params) {
                String[] columns = new String[] {
                        "_id"
                };
                String[] selectionArgs = new String[] {
                        Integer.toString(PlaylistType.TYPE_ARTIST), GlobalIds.toGlobalId(mArtistId, 5)
                };

                Cursor cursor;
                // Serializes this query with other code that locks the same URI object.
                synchronized (MusicStore.Playlists.URI_PRIVATE) {
                    cursor = SqlUtils.query(getDisplayContext().getActivity(), MusicStore.Playlists.URI_PRIVATE, columns, "list_type=? AND globalId=?", selectionArgs, null);
                }

                long playlistId = -1;
                // A missing cursor or an empty result leaves -1; the cursor is closed even if
                // reading fails.
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            playlistId = cursor.getLong(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                return playlistId;
            }

            @Override
            protected void onPostExecute(Long playlistId) {
                super.onPostExecute(playlistId);
                mPlaylistId = playlistId;

                // The views may have been unbound while the query ran.
                if(mFollow == null) {
                    return;
                }
                // Each drawable is loaded once and cached. Ids of 100 or more get the followed
                // style, and everything else, including -1, gets the follow style.
                if (mPlaylistId >= 100L) {
                    if (mDrawableFollowed == null) {
                        mDrawableFollowed = getContext().getResources().getDrawable(R.drawable.artist_page_followed);
                        mDrawableFollowed.setAutoMirrored(true);
                    }
                    mFollow.setText(R.string.followed);
                    mFollow.setBackground(mDrawableFollowed);
                } else {
                    if (mDrawableFollow == null) {
                        mDrawableFollow = getContext().getResources().getDrawable(R.drawable.artist_page_follow);
                        mDrawableFollow.setAutoMirrored(true);
                    }
                    mFollow.setText(R.string.follow);
                    mFollow.setBackground(mDrawableFollow);
                }
            }
        }.execute();
    }

    /**
     * When followed, deletes the playlist; otherwise creates an artist favorite list from mName,
     * mImageUrl and the artist's global id, then fills it with songs. Returns whether the database
     * changed, which is false if the delete removed no rows or the new id is below 100. With no
     * artist id or name it does nothing and sends no event.
     */
    private boolean toggleFollowState() {
        boolean dataChanged = false;
        String eventName = null;
        if (mPlaylistId >= 100L) {
            eventName = "cancel_list";
            dataChanged = PlaylistManager.deletePlaylist(getDisplayContext().getActivity(), mPlaylistId, PlaylistType.TYPE_ARTIST) > 0;
        } else if (mArtistId != null && mName != null) {
            eventName = "favorite_list";
            mPlaylistId = PlaylistManager.addToFavoriteList(getDisplayContext().getActivity(),
                    mName, PlaylistType.TYPE_ARTIST, GlobalIds.toGlobalId(mArtistId, 5), null, mImageUrl, true);
            dataChanged = mPlaylistId >= 100L;
            if (dataChanged) {
                fillAudios();
            }
        }

        // A count event is sent for follow and unfollow alike, built from the fetched item's stat
        // info; it is skipped when that info is null.
        if (eventName != null) {
            TrackEventHelper.DisplayItemStatInfo stat = TrackEventHelper.getDisplayItemStatInfo(mUpdateItem);
            if (stat != null) {
                MusicTrackEvent.buildCount(eventName, stat.statTo).setCategory(stat.category).putAll(JSON.toJSONObject(stat.json)).apply();
            }
        }
        return dataChanged;
    }

    /**
     * Asks the artist's playable list for its songs asynchronously; the result, whether ids or
     * full songs, is appended to the playlist.
     */
    private void fillAudios() {
        Uri uri = UriObjectParser.toUri("miui-music", "follow", null, new QueueDetail(QueueDetail.Type.TYPE_ARTIST, mArtistId, mName));
        PlayableList.createPlayableList(uri, false).request(getDisplayContext().getActivity(), new PlayableList.RequestStateListener() {
            @Override
            public void onRequestStart() {
                MusicLog.i(TAG, "request start");
            }

            @Override
            public void onRequestGlobalIds(List<String> ids, QueueDetail queueDetail, SongFetcher fetcher) {
                MusicLog.i(TAG, "request end with id");
                // mPlaylistId is read when the result arrives, so songs go to the playlist current
                // at that moment, and nothing is added if the id is not positive.
                if (mPlaylistId > 0) {
                    PlaylistManager.addIdsToPlaylist(getDisplayContext().getActivity(), mPlaylistId, ids, true, queueDetail);
                }
            }

            @Override
            public void onRequestSongs(List<Song> songs, QueueDetail queueDetail, SongFetcher fetcher) {
                MusicLog.i(TAG, "request end with song");
                if (mPlaylistId > 0) {
                    PlaylistManager.addToPlaylist(getDisplayContext().getActivity(), mPlaylistId, songs, true, queueDetail);
                }
            }

            @Override
            public void onRequestError() {
                MusicLog.i(TAG, "request error");
            }

            @Override
            public void onRequestCancel() {
                MusicLog.i(TAG, "request cancel");
            }
        });
    }

    private void bindImage(DisplayItem item) {
        if (item.img != null && !TextUtils.isEmpty(item.img.url)) {
            // Kept as the cover for a playlist that toggleFollowState creates.
            mImageUrl = item.img.url;
            mDefaultBackground.setVisibility(INVISIBLE);
            mBackground.setVisibility(VISIBLE);
            // Loading starts only while resumed, and the image is registered with this card as a
            // loader user.
            if (isResumed()) {
                mBackground.setUrl(item.img.url, getDisplayContext().getImageLoader(), 0, 0);
                registerImageUser(mBackground);
            }

            // The value must be a string Color.parseColor accepts, such as #RRGGBB, or parsing
            // throws; an empty value keeps the current colour.
            String color = item.uiType.getParamString("text_background_color");
            if (!TextUtils.isEmpty(color)) {
                int colorParse = Color.parseColor(color);
                mTitleBarBackground.setBackgroundColor(colorParse);
            }
        } else {
            mDefaultBackground.setVisibility(VISIBLE);
            mBackground.setVisibility(INVISIBLE);
            int color = getDisplayContext().getActivity().getResources().getColor(R.color.artist_page_default_title_background);
            mTitleBarBackground.setBackgroundColor(color);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Prefers the fetched item, so resuming does not bring back the shorter bound data.
        if (mUpdateItem != null) {
            bindImage(mUpdateItem);
        } else {
            bindImage(mDisplayHelper.getDisplayItem());
        }

        if (!mHasFetched) {
            startFetch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopFetch();
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        // The next bind then adopts a new artist id and fetches again.
        mHasFetched = false;
        mArtistId = null;
        mUpdateItem = null;
    }

    // scroll layout callback
    @Override
    public void onScroll(int scroll, int pinnedTop, int pinnedBottom, int distanceToPinnedTop) {
        // The backgrounds move by a quarter of the scroll for a parallax effect: scroll -100 moves
        // them -25, and the integer division truncates toward zero.
        mDefaultBackground.setTranslationY(scroll / 4);
        mBackground.setTranslationY(scroll / 4);

        mArtistName.setTranslationY(scroll);
        mSubTitleContainer.setTranslationY(scroll);

        // Example: pinnedTop 300, pinnedBottom 100 and scroll 250 give start 200, name alpha
        // 50/100 = 0.5 and bar alpha 50/200 = 0.25.
        if (scroll < pinnedTop) {
            int start = (pinnedTop + pinnedBottom) / 2;
            float alphaArtistName = (scroll - start) * 1.0f / (pinnedTop - start);
            mArtistName.setAlpha(alphaArtistName);
            mSubTitleContainer.setAlpha(alphaArtistName);

            float alphaBackground = (pinnedTop - scroll) * 1.0f / (pinnedTop - pinnedBottom);
            mTitle.setAlpha(alphaBackground);
            mTitleBarBackground.setAlpha(alphaBackground);
        } else {
            mArtistName.setAlpha(1.0f);
            mSubTitleContainer.setAlpha(1.0f);
            mTitle.setAlpha(0);
            mTitleBarBackground.setAlpha(0);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // With a width of 1080, init is -7560/16 = -472 after truncation. Top is bar height plus
        // status bar height minus the width, for example 150 + 60 - 1080 = -870.
        mScrollInit = - width * 7 / 16;
        mScrollTop = this.getResources().getDimensionPixelSize(R.dimen.artist_page_title_bar_height) + StatusBarHelper.getStatusBarHeight(getContext()) - width;
        mScrollBottom = 0;
    }

    @Override
    public int getScrollInit() {
        return mScrollInit;
    }

    @Override
    public int getScrollTop() {
        return mScrollTop;
    }

    @Override
    public int getScrollBottom() {
        return mScrollBottom;
    }
}
