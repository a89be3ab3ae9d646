/*
 * Renders the header card of a song-group or album detail page: the title bar, cover and
 * background images, play and favorite counts, the subtitle, and either a local-playlist menu or
 * an online menu, chosen by the page type. onBindItem fills the views from the bound item, and
 * onResume binds images and, once per binding, fetches a fuller item from next_url; that result
 * becomes mUpdateItem and the header is redrawn. onPause stops the fetch, and onRecycle resets the
 * fetch flag and unregisters the playlist-count receiver. The click, share, follow and delete
 * handlers all read mUpdateItem. A background lookup fills mPlayListId and the follow state, and
 * onScroll moves the content and fades the title bar as the enclosing scroll layout reports
 * offsets.
 */
package com.miui.player.display.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.miui.player.R;
import com.miui.player.component.AnimationDef;
import com.miui.player.component.DisplayFragment;
import com.miui.player.component.FragmentInfo;
import com.miui.player.component.MusicBaseActivity;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.component.dialog.ConfirmDialog;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.MusicStore;
import com.miui.player.content.PlaylistType;
import com.miui.player.content.Query;
import com.miui.player.content.cache.ColorManager;
import com.miui.player.content.cache.PlaylistCountCache;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.loader.DisplayItemFetcher;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.view.cell.PlayControlCell;
import com.miui.player.hybrid.feature.ShareFeature;
import com.miui.player.phone.ui.ModifyPlaylistFragment;
import com.miui.player.phone.ui.StartFragmentHelper;
import com.miui.player.util.Configuration;
import com.miui.player.util.MusicShareController;
import com.miui.player.util.UIHelper;
import com.miui.player.util.ViewInjector;
import com.miui.player.util.volley.VolleyHelper;
import com.miui.player.view.NetworkSwitchImage;
import com.miui.player.view.SongGroupAlbumDefaultDrawable;
import com.miui.player.view.core.ScrollHeaderLayout;
import com.xiaomi.music.online.model.Album;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.RegionUtil;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as the scroll header of a ScrollHeaderLayout: onMeasure computes the scroll bounds that the
 * getters report, and onScroll reacts to the offsets the layout sends back.
 */
public class SongGroupDetailHeader extends BaseRelativeLayoutCard implements IImageLoaderRoot,ScrollHeaderLayout.IScrollHeader,ScrollHeaderLayout.OnScrollListener{
    /**
     * Background height is this fraction of the screen width; for example, a 1080 px wide screen
     * gives (int)(1080 * 0.74) = 799 px.
     */
    private static final float BACKGROUND_WIDTH_HEIGHT_PERCENT = 0.74f;
    private String TAG = "SongGroupDetailHeader";
    @BindView(R.id.title_bar_background)
    ImageView mTitleBarBackground;

    @BindView(R.id.title_bar_content)
    RelativeLayout mTitleBarContent;

    @BindView(R.id.back)
    ImageView mBack;

    @BindView(R.id.bar_title)
    TextView mBarTitle;

    @BindView(R.id.search)
    ImageView mSearch;

    @BindView(R.id.background)
    NetworkSwitchImage mBackground;

    @BindView(R.id.operation_panel)
    View mOperationPanel;

    @BindView(R.id.pay_header)
    View mPayHeader;

    @BindView(R.id.icon)
    NetworkSwitchImage mIcon;

    @BindView(R.id.download)
    TextView mDownload;

    @BindView(R.id.play_control)
    PlayControlCell mPlay;

    @BindView(R.id.left_line)
    TextView mLeftLine;

    @BindView(R.id.share)
    TextView mShare;

    @BindView(R.id.right_line)
    TextView mRightLine;

    @BindView(R.id.title)
    TextView mSongTitle;

    @BindView(R.id.play_count)
    TextView mPlayCount;

    @BindView(R.id.fav_count)
    TextView mFavCount;

    @BindView(R.id.sub_title)
    TextView mSubTitle;

    @BindView(R.id.right_row)
    ImageView mRightRow;

    @BindView(R.id.follow)
    TextView mFollow;

    //ugc歌单专用标记
    @BindView(R.id.layout_local)
    LinearLayout mLayoutLocalMenu;

    @BindView(R.id.layout_online)
    LinearLayout mLayoutOnlineMenu;

    @BindView(R.id.gray_layer)
    View mGrayLayer;

    @BindView(R.id.local_download)
    TextView mLocalDownload;

    /**
     * Filled asynchronously by initPlaylistId, and -1 when no playlist is found; it keeps its
     * default 0 until the first lookup finishes. The delete and pick-songs actions read it.
     */
    private long mPlayListId;

    /**
     * Starts as mPlayListId >= 0 after each lookup, then flips only when a follow or unfollow
     * event is reported as handled.
     */
    private boolean mHasFollow = false;
    /**
     * Keeps the next_url fetch to at most one per binding. It is also set when there is no URL, so
     * onResume does not keep retrying, and onRecycle clears it.
     */
    private boolean mHasFetched = false;
    /**
     * The item that header actions work on: the bound item for local playlists, otherwise the
     * fetched result. While it is null, onHeaderClick and onShareClick do nothing and the
     * receiver's updates return early.
     */
    private DisplayItem mUpdateItem;
    private DisplayItemFetcher mItemFetcher;

    /**
     * Pairs the registration in onBindItem with the unregistration in onRecycle, so rebinding
     * never registers the receiver twice.
     */
    private boolean mHasRegisterReceiver;
    /**
     * Scroll bounds, recomputed on every measure pass and handed to the scroll layout through the
     * getters below.
     */
    private int mScrollInit;
    private int mScrollTop;
    private int mScrollBottom;

    public SongGroupDetailHeader(Context context) {
        super(context);
    }

    public SongGroupDetailHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SongGroupDetailHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts an asynchronous load of the fuller item from the bound item's next_url; the callback
     * hands the result to updateData on success.
     */
    private void startFetch() {
        if (TextUtils.isEmpty(getDisplayItem().next_url)) {
            mHasFetched = true;
            MusicLog.i(TAG, "startFetch do not load hot words because next_url is empty");
            return;
        }
        mItemFetcher = new DisplayItemFetcher(getDisplayItem().next_url);
        mItemFetcher.setCallback(new DisplayItemFetcher.DisplayItemFetcherCallback() {
            @Override
            public void onResponse(DisplayItem result, VolleyError err, DisplayItemFetcher fetcher) {
                // Once one response has been handled, later ones are ignored, so the header is
                // updated at most once per binding.
                if (mHasFetched) {
                    return;
                }

                mHasFetched = true;
                // A failed fetch is only logged; because mHasFetched is already true, it is not
                // retried until onRecycle resets the flag.
                if (result == null) {
                    MusicLog.e(TAG, "onResponse error");
                } else {
                    //此处当做一层包装,包一个栏目
                    result.parent = mDisplayHelper.getDisplayItem().parent;
                    // Storing the result enables the header actions and makes later onResume calls
                    // bind this item's images rather than the bound item's.
                    mUpdateItem = result;
                    updateData(result);
                }
            }

        });
        mItemFetcher.start();
    }

    /**
     * Clearing the reference means the next startFetch builds a fresh fetcher instead of reusing a
     * stopped one.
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

        // Views must be bound before the lines below touch mPlay, mBack and the other fields.
        ViewInjector.bind(this, this);

        mPlay.setPlayStateResId(R.drawable.song_group_play_icon,
                R.drawable.song_group_pause_icon);
        mPlay.setBackgroundResource(R.drawable.song_group_play);
        // Auto-mirroring makes the back arrow and the right arrow flip in right-to-left layouts.
        mBack.getDrawable().setAutoMirrored(true);
        if (mBack.getBackground() != null) {
            mBack.getBackground().setAutoMirrored(true);
        }
        mRightRow.getDrawable().setAutoMirrored(true);

        // The title bar background grows by the status bar height while its content is pushed down
        // by a margin, so the color fills behind the status bar and the buttons sit below it.
        StatusBarHelper.setViewHeightWithStatusBar(mTitleBarBackground);
        StatusBarHelper.setViewMarginWithStatusBar(mTitleBarContent);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle params) {
        // The listeners are set before the null check, so the back button works even when no item
        // is bound.
        super.onBindItem(item, position, params);

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDisplayContext().getActivity().onBackPressed();
            }
        });

        // An empty listener makes the title bar clickable, so taps on it are consumed there
        // instead of reaching the views underneath.
        mTitleBarBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // When the region feature is off, search is hidden but keeps its space (INVISIBLE), while
        // the local download entry is removed from the layout (GONE).
        if (!RegionUtil.isFeatureEnable()){
            mSearch.setVisibility(View.INVISIBLE);
            mLocalDownload.setVisibility(View.GONE);
        }

        if (item == null) {
            return;
        }

        initOprationPanel(item);
        updateData(item);

        // Only local playlists listen for count changes, and the flag keeps repeated binds from
        // registering the same receiver again.
        if (isLocalPlaylist() && !mHasRegisterReceiver) {
            PlaylistCountCache.instance().register(mReceiver);
            mHasRegisterReceiver = true;
        }

    }

    /**
     * Local playlists make the bound item usable for actions at once, without waiting for a fetch;
     * online pages show the online menu and the subtitle.
     */
    private void initOprationPanel(DisplayItem item) {
        if (isLocalPlaylist()) {
            mUpdateItem = item;
            mLayoutLocalMenu.setVisibility(VISIBLE);
            mLayoutOnlineMenu.setVisibility(GONE);
        } else {
            mLayoutLocalMenu.setVisibility(GONE);
            mLayoutOnlineMenu.setVisibility(VISIBLE);
            mSubTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decides by the page type of the displayed item, not by the item being updated, so the answer
     * is the same for the bound and the fetched item.
     */
    private boolean isLocalPlaylist() {
        String type = DisplayItemUtils.pageType(getDisplayItem());
        return "playlist".equals(type);
    }

    /**
     * Redraws everything the item drives, whether it is the bound item, the fetched item or a
     * locally refreshed one.
     */
    private void updateData(DisplayItem item) {
        if (!TextUtils.isEmpty(item.title)) {
            mBarTitle.setText(item.title);
            mSongTitle.setText(item.title);
        }
        updateSubTitle(item);
        if (item.data != null) {
            SongGroup list = item.data.toSongGroup();
            if (list != null) {
                // Counts appear only for list types strictly between 100 and 200, so 150 shows
                // them while 100 and 200 do not. If the data converts to a song group outside that
                // range, the album branch is not tried.
                if (list.list_type < 200 && list.list_type > 100) {
                    setPlayFavCount(list.playCount, list.favCount);
                }
            } else {
                Album album = item.data.toAlbum();
                if (album != null) {
                    setPlayFavCount(album.play_count, album.favCount);
                }
            }
        }

        // Uses the full display width from the system resources rather than this view's measured
        // width, so the size is known before layout.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = (int) (screenWidth * BACKGROUND_WIDTH_HEIGHT_PERCENT);
        mBackground.getLayoutParams().width = screenWidth;
        mBackground.getLayoutParams().height = height;

        mGrayLayer.getLayoutParams().width = screenWidth;
        mGrayLayer.getLayoutParams().height = height;

        mPlay.bindItem(item, 0, null);
        mPlay.refreshPlayState();

        // Images are bound only while resumed; otherwise onResume binds them later.
        if (isResumed()) {
            bindImage(item);
        }

        // Reruns the playlist-id lookup each time, because the item, and therefore its id, may
        // have changed.
        initPlaylistId();
        setArtistClick(item);
    }

    private void setPlayFavCount(long play, long fav){
        mPlayCount.setText(UIHelper.formatCount(play));
        mFavCount.setText(UIHelper.formatCount(fav));
        mPlayCount.setVisibility(View.VISIBLE);
        mFavCount.setVisibility(View.VISIBLE);
    }

    /**
     * For artist-album pages, taps on the subtitle and arrow post a "click" event with the item's
     * subscription, and the subtitle is limited to one line; other pages allow two lines.
     */
    private void setArtistClick(final DisplayItem item){
        if (item != null && parseListType() == PlaylistType.TYPE_ARTIST_ALBUM) {
            getDisplayContext().getEventBus().register("click", mSubTitle, item.subscription);
            getDisplayContext().getEventBus().register("click", mRightRow, item.subscription);
            mSubTitle.setLines(1);
        }else{
            mSubTitle.setLines(2);
        }
    }

    /**
     * Loads the cover into both the background and the icon, then colors the title bar and play
     * button. Without an image URL, it shows the default drawable and a fixed color.
     */
    private void bindImage(final DisplayItem item) {
        if (item.img != null && !TextUtils.isEmpty(item.img.url)) {
            final String imageUrl = item.img.url;
            if (isResumed()) {
                mBackground.setUrl(imageUrl, getDisplayContext().getImageLoader(), 0, 0);
                registerImageUser(mBackground);
                // The custom binder substitutes the default song-group drawable when loading
                // yields no drawable, so the icon is never left blank.
                mIcon.setUrl(imageUrl, getDisplayContext().getImageLoader(), 0, 0, new ImageBuilder.ImageBinder() {
                    @Override
                    public void bindImage(View target, Drawable drawable, boolean hasImage, boolean fromCache) {
                        Drawable realDrawable = drawable;
                        if (drawable == null) {
                            realDrawable = new SongGroupAlbumDefaultDrawable(getContext());
                        }
                        VolleyHelper.SWITCH_IMAGE_BINDER.bindImage(target, realDrawable, hasImage, fromCache);
                    }
                });
                registerImageUser(mIcon);
            }

            // An explicit color from the item's UI parameters is applied first; Color.parseColor
            // throws IllegalArgumentException for a string it cannot parse.
            String colorString = item.uiType.getParamString("text_background_color");
            if (!TextUtils.isEmpty(colorString)) {
                int color = Color.parseColor(colorString);
                mTitleBarBackground.setBackgroundColor(color);
                // The color is set on the existing GradientDrawable background of the play button,
                // so that background must be a GradientDrawable.
                GradientDrawable drawable = (GradientDrawable) mPlay.getBackground();
                drawable.setColor(color);
            } else {
                // With no explicit color, the play button gets a fresh copy of its default
                // background, so a color set for an earlier item does not remain.
                mPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.song_group_play));
            }
            // The color extracted from the image arrives later and, when valid, overrides any
            // explicit color set above.
            setPrimaryColor(imageUrl);
        } else {
            mIcon.switchNextDrawable(new SongGroupAlbumDefaultDrawable(getContext()), false);
            int color = getDisplayContext().getActivity().getResources().getColor(R.color.dance_bar_color);
            mTitleBarBackground.setBackgroundColor(color);
        }
    }

    /**
     * Asks the color cache for the image's dominant color. isErrorToCache returns false, so the
     * callback may tell the cache not to store a failure for this URL.
     */
    private void setPrimaryColor(final String imageUrl) {
        ColorManager.instance().getImageColor(imageUrl, new ColorManager.ColorListenerImpl() {
            @Override
            public void onColor(String url, int color) {
                // A color of 0 is treated as no result, and a mismatched URL means the callback is
                // for an older image, so it is ignored.
                if (color != 0 && TextUtils.equals(url, imageUrl)) {
                    mTitleBarBackground.setBackgroundColor(color);
                    GradientDrawable drawable = (GradientDrawable) mPlay.getBackground();
                    drawable.setColor(color);
                }
            }

            @Override
            public boolean isErrorToCache() {
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        // Prefers mUpdateItem because, once fetched, it is newer than the bound item; on first
        // resume the bound item's images are used.
        super.onResume();

        if (mUpdateItem != null) {
            bindImage(mUpdateItem);
        } else {
            bindImage(mDisplayHelper.getDisplayItem());
        }

        // Fetches only if this binding has not already fetched or been marked as having nothing to
        // fetch.
        if (!mHasFetched) {
            startFetch();
        }
        mPlay.resume();
    }

    @Override
    public void onPause() {
        // Stopping the fetch here means a response cannot arrive while the card is paused; since
        // mHasFetched stays false, the next onResume starts it again.
        super.onPause();
        stopFetch();
        mPlay.pause();
    }

    @Override
    public void onRecycle() {
        // Resetting these lets a reused card fetch again for its next item, and unregistering
        // stops count broadcasts for the old playlist.
        super.onRecycle();
        mHasFetched = false;
        mUpdateItem = null;
        if (isLocalPlaylist() && mHasRegisterReceiver) {
            PlaylistCountCache.instance().unregister(mReceiver);
            mHasRegisterReceiver = false;
        }
    }

    /**
     * On a playlist count change, it rebuilds the subtitle with the new count and re-reads the
     * stored name and cover. Both calls return early when mUpdateItem is null.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateSubTitle(mUpdateItem);
            updateCoverAndPlaylistTitle(mUpdateItem);
        }
    };


    /**
     * For local playlists, the subtitle is first rewritten on the item from the cached song count
     * and the creation date. It is then combined with thridtitle, and the arrow is shown only when
     * thridtitle is present.
     */
    private void updateSubTitle(DisplayItem item) {
        if (item == null) {
            return;
        }
        if (item.data != null) {
            if (isLocalPlaylist()) {
                SongGroup list = item.data.toSongGroup();
                if (list != null) {
                    int count = PlaylistCountCache.instance().get(item.id);
                    // date_added is in seconds, and Date needs milliseconds, hence * 1000L; the
                    // long literal keeps the product from overflowing int.
                    Date date = new Date(list.date_added * 1000L);
                    String dateString = new SimpleDateFormat("yyyy-MM-dd").format(date);
                    // The count selects the plural form and also fills the text, so 1 gives the
                    // singular wording and 3 the plural.
                    item.subtitle = getContext().getResources().getQuantityString(
                            R.plurals.Nsong_group_detail_subtitle, count, dateString, count);
                }
            }
        }

        StringBuilder tips = new StringBuilder();

        // With right-to-left support, the subtitle comes first and then thridtitle; otherwise
        // thridtitle comes first. Both are separated by " \n", and the subtitle's line limit from
        // setArtistClick applies.
        if (Configuration.isSupportRTL()) {
            if (!TextUtils.isEmpty(item.subtitle)) {
                tips.append(item.subtitle);
            }
            if (!TextUtils.isEmpty(item.thridtitle)) {
                mRightRow.setVisibility(View.VISIBLE);
                tips.append(" \n").append(item.thridtitle);
            } else {
                mRightRow.setVisibility(View.INVISIBLE);
            }
        } else {
            if (!TextUtils.isEmpty(item.thridtitle)) {
                mRightRow.setVisibility(View.VISIBLE);
                tips.append(item.thridtitle).append(" \n");
            } else {
                mRightRow.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(item.subtitle)) {
                tips.append(item.subtitle);
            }
        }
        String s = tips.toString();
        // If both parts are empty, the previous subtitle text is left unchanged rather than
        // cleared.
        if (!TextUtils.isEmpty(s)) {
            mSubTitle.setText(s);
        }
    }


    /**
     * Only for list type 0. It re-reads this playlist's stored name and icon on a background
     * thread and, if either differs from the model, updates the model and redraws on the UI
     * thread.
     */
    private void updateCoverAndPlaylistTitle(final DisplayItem displayItem){
        if (displayItem == null || displayItem.data == null) {
            return;
        }
        final SongGroup list = displayItem.data.toSongGroup();
        if (list == null || list.list_type != 0) {
            return;
        }

        AsyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = Query.build().setUri(MusicStore.Playlists.URI_PRIVATE)
                        .setColumns(new String[]{
                                "icon_url",
                                "name"})
                        .setSelection("_id=" + list.local_id).query();
                // A missing cursor or an empty result leaves the header unchanged; the cursor is
                // closed on every path that opens it.
                if (cursor == null) {
                    return;
                }
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }
                String iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
                String title = cursor.getString(cursor.getColumnIndex("name"));
                cursor.close();
                if (!TextUtils.equals(title, list.name) || !TextUtils.equals(iconUrl, list.pic_large_url)) {
                    list.name = title;
                    displayItem.title = title;
                    // An empty stored icon keeps the current cover, while the name is always taken
                    // from the stored row.
                    if (!TextUtils.isEmpty(iconUrl)) {
                        list.pic_large_url = iconUrl;
                        displayItem.img.url = iconUrl;
                    }
                    // Serializing the updated list back into the detail means later toSongGroup
                    // calls return the new name and cover.
                    displayItem.data.setDetail((JSONObject) JSON.toJSON(list));
                    // The model is changed on the worker thread, but the views are updated only
                    // through post on the UI thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            updateData(displayItem);
                        }
                    });
                }

            }
        });
    }

    @Override
    public void onScroll(int top, int scrollInit, int scrollBottom, int scrollTop) {
        // Content moves with the scroll offset, while the title bar stays fixed.
        mBackground.setTranslationY(top);
        mOperationPanel.setTranslationY(top);
        mGrayLayer.setTranslationY(top);
        mPlay.setTranslationY(top);
        mPayHeader.setTranslationY(top);


        // Alpha grows as the header scrolls above scrollInit and reaches 1 halfway to
        // scrollBottom. For example, with scrollInit 0 and scrollBottom -400, top -100 gives 100 /
        // 200 = 0.5 and top -200 gives 1.
        if (top < scrollInit) {
            float percent = (scrollInit - (top)) * 1.0f / ((scrollInit - scrollBottom) / 2.0f);
            mBarTitle.setAlpha(percent);
            mTitleBarBackground.setAlpha(percent);
        } else {
            mBarTitle.setAlpha(0.0f);
            mTitleBarBackground.setAlpha(0.0f);
        }
    }

    @OnClick({R.id.play, R.id.download, R.id.follow, R.id.title,R.id.local_download, R.id.local_add_song, R.id.local_delete})
    public void onHeaderClick(View v) {
        if (mUpdateItem == null) {
            return;
        }
        EventBus eventBus = getDisplayContext().getEventBus();
        switch (v.getId()) {
            case R.id.play:
                eventBus.dispatchDispatchedEvent("dispatched_event_play", getDispatchedEventObj());
                break;
            case R.id.download:
            case R.id.local_download:
                eventBus.dispatchDispatchedEvent("dispatched_event_download");
                if (parseListType() == PlaylistType.TYPE_RECOMMEND) {
                    MusicTrackEvent.buildCount("download_playlist", MusicTrackEvent.TO_FIREBASE).apply();
                } else if (parseListType() == PlaylistType.TYPE_ARTIST_ALBUM) {
                    MusicTrackEvent.buildCount("download_album", MusicTrackEvent.TO_FIREBASE).apply();
                }
                break;
            case R.id.follow:
                performFollow();
                break;
            case R.id.local_add_song:
                pickSongs();
                break;
            case R.id.local_delete:
                showDeleteDialog();
                break;
            case R.id.title:
                performModifyPlaylist();
                break;
        }

    }

    /**
     * Only list type 0 groups can be edited; the group is passed serialized with a slide animation
     * to the edit screen.
     */
    private void performModifyPlaylist() {
        if (mUpdateItem != null) {
            final SongGroup group = mUpdateItem.data.toSongGroup();
            if (group == null || group.list_type != 0) {
                return;
            }
            Bundle args = new Bundle();
            args.putSerializable("song_group", group);
            AnimationDef.SLIDE.toBundle(args);
            FragmentInfo info = new FragmentInfo();
            info.mClz = ModifyPlaylistFragment.class;
            info.mArgs = args;
            ((MusicBaseActivity) getDisplayContext().getActivity()).startFragment(info);
        }
    }

    @OnClick(R.id.share)
    public void onShareClick(View v) {
        if (mUpdateItem != null) {
            ShareFeature.JsArgs shareArgs = new ShareFeature.JsArgs();
            shareArgs.id = mUpdateItem.id;
            shareArgs.title = mUpdateItem.title;
            shareArgs.albumName = mUpdateItem.title;
            if (mUpdateItem.img != null) {
                shareArgs.imageUrl = mUpdateItem.img.url;
            }
            int listType = parseListType();
            shareArgs.type = listType;
            MusicShareController.shareAlbum(getDisplayContext().getActivity(), shareArgs);

            if (listType == PlaylistType.TYPE_RECOMMEND) {
                MusicTrackEvent.buildCount("share_playlist", MusicTrackEvent.TO_FIREBASE).apply();
            } else if (listType == PlaylistType.TYPE_ARTIST_ALBUM) {
                MusicTrackEvent.buildCount("share_album", MusicTrackEvent.TO_FIREBASE).apply();
            }
        }
    }

    @OnClick(R.id.search)
    public void startSearch(View v) {
        StartFragmentHelper.startSearchFragment((DisplayFragment) getDisplayContext().getFragment(), false);
        MusicTrackEvent.buildCount("navigator_bar_search", MusicTrackEvent.TO_ALL).
                setCategory("\u8fd0\u8425\u6570\u636e").
                put("page", DisplayItemUtils.pageName(getDisplayItem())).apply();
    }

    /**
     * Maps the displayed item's page type string to a PlaylistType constant.
     */
    private int parseListType() {
        String pageType = DisplayItemUtils.pageType(getDisplayItem());
        return PlaylistType.Helper.fromString(pageType);
    }

    private void initPlaylistId() {
        // The lookup runs off the UI thread, and the result is applied to the follow button on
        // completion.
        new AsyncTaskExecutor.LightAsyncTask<Void, Long>() {
            @Override
            protected Long doInBackground(Void params) {
                long result = -1;
                if (mUpdateItem != null) {
                    if (!isLocalPlaylist()) {
                        // Online items are looked up by a global id built from the item id; local
                        // items use their own numeric id, and a non-numeric id leaves the result
                        // at -1.
                        String globalId = GlobalIds.toGlobalId(mUpdateItem.id, 5);
                        result = PlaylistManager.queryPlayListIdByGlobalId(getDisplayContext().getActivity(), parseListType(), globalId);
                    } else {
                        try {
                            result = Integer.parseInt(mUpdateItem.id);
                        } catch (NumberFormatException e) {
                            MusicLog.e(TAG, "mUpdateItem.id is not a int value.");
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Long bundle) {
                super.onPostExecute(bundle);

                mPlayListId = bundle;
                // -1 means not followed, and any id of 0 or more means followed, so a local
                // playlist with a numeric id always shows as followed.
                mHasFollow = mPlayListId >= 0;

                // The follow button may be null when this finishes, in which case only the fields
                // are updated.
                if (mFollow == null) {
                    return;
                }
                mFollow.setText(mHasFollow ? R.string.already_favorited : R.string.action_item_favorite);
                mFollow.setSelected(mHasFollow);
            }
        }.execute();


    }

    /**
     * The state flips only when the event bus reports the event as handled, so an unhandled follow
     * or unfollow leaves the button as it was.
     */
    private void performFollow() {
        EventBus eventBus = getDisplayContext().getEventBus();
        if (mHasFollow) {
            if (eventBus.dispatchDispatchedEvent("dispatched_event_unfollow", getDispatchedEventObj())) {
                toggleFollowState();
                postFavoriteEvent();
            }
        } else {
            if (eventBus.dispatchDispatchedEvent("dispatched_event_follow", getDispatchedEventObj())) {
                toggleFollowState();
                postFavoriteEvent();
            }
        }
    }

    private void postFavoriteEvent() {
        if (mUpdateItem == null) {
            return;
        }
        if (parseListType() == PlaylistType.TYPE_RECOMMEND) {
            MusicTrackEvent.buildCount("favorite_playlist", MusicTrackEvent.TO_FIREBASE).apply();
        } else if (parseListType() == PlaylistType.TYPE_ARTIST_ALBUM) {
            MusicTrackEvent.buildCount("favorite_album", MusicTrackEvent.TO_FIREBASE).apply();
        }
    }

    /**
     * Builds the payload for play, follow and unfollow events: a song group for type 0, billboard
     * and recommended lists, an album for artist albums, and null for other types or missing data.
     * Callers must ensure mUpdateItem is set.
     */
    private Object getDispatchedEventObj() {
        MediaData data = mUpdateItem.data;
        if (data != null) {
            switch (parseListType()) {
                case 0:
                case PlaylistType.TYPE_BILLBOARD:
                case PlaylistType.TYPE_RECOMMEND:
                    return data.toSongGroup();
                case PlaylistType.TYPE_ARTIST_ALBUM:
                    return data.toAlbum();
            }
        }
        return null;
    }

    /**
     * Keeps the button text and selected state in step with the flag.
     */
    private void toggleFollowState() {
        mHasFollow = !mHasFollow;
        mFollow.setText(mHasFollow ? R.string.already_favorited : R.string.action_item_favorite);
        mFollow.setSelected(mHasFollow);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mScrollInit = 0;
        mScrollTop = getResources().getDimensionPixelSize(R.dimen.artist_page_title_bar_height) + StatusBarHelper.getStatusBarHeight(getContext()) - getMeasuredHeight();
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
    /**
     * On confirm, the playlist is deleted on a background thread and the page is left at once,
     * without waiting for the delete; cancel does nothing.
     */
    private void showDeleteDialog() {
        final FragmentActivity activity = getDisplayContext().getActivity();
        final ConfirmDialog.DialogArgs args = new ConfirmDialog.DialogArgs();
        args.title = activity.getString(R.string.delete);
        args.message = activity.getString(R.string.message_delete_playlist, mUpdateItem.title);
        args.positiveText = activity.getString(R.string.delete);
        args.negativeText = activity.getString(R.string.cancel);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setOnClickListenerEx(new ConfirmDialog.OnClickListenerEx() {
            @Override
            public void onPositiveClick(DialogInterface dialog, boolean checkState) {
                AsyncTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PlaylistManager.deletePlaylist(activity, mPlayListId, 0);
                    }
                });
                getDisplayContext().getActivity().onBackPressed();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, boolean checkState) {

            }
        });
        dialog.setDialogArgs(args);
        dialog.show(activity.getSupportFragmentManager());
    }

    /**
     * Opens the song picker through an internal URI that carries the playlist id and asks for a
     * full activity, using the overlap animation.
     */
    private void pickSongs(){
        Uri uri = new Uri.Builder()
                .scheme("miui-music")
                .authority("display")
                .appendPath("songpicker_category")
                .appendPath("music")
                .appendPath(String.valueOf(mPlayListId))
                .appendQueryParameter("fullActivity", String.valueOf(true))
                .build();
        ((MusicBaseActivity) getDisplayContext().getActivity()).startActivity(
                AnimationDef.OVERLAP.toUri(uri));
    }
}
