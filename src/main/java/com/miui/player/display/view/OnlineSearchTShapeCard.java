/*
 * Builds and drives a tabbed online search result page: one header plus five result tabs for
 * songs, artists, albums, recommendations and videos. createItem produces the DisplayItem tree,
 * with one loader container per tab and each carrying a search URL for the keyword. onBindItem
 * then reads the keyword, the correction flag and the starting tab back from that tree.
 * changeSearchKey rewrites every tab's URL and reloads each tab whose container exists, while a
 * correction reported by the header rewrites only the album and recommend tabs.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;

import com.alibaba.fastjson.JSONObject;
import com.miui.player.R;
import com.miui.player.component.HybridUriParser;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.UIType;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;

import java.util.ArrayList;

public class OnlineSearchTShapeCard extends TShapeRootCard {
    private static final String TAG = "OnlineSearchTShapeCard";

    /**
     * These indices must match both the order of sSearchResultTabTypes and the order in which
     * createItem adds the tab children.
     */
    private static final int SEARCH_RESULT_TAB_INDEX_SONG = 0;
    private static final int SEARCH_RESULT_TAB_INDEX_ARTIST = 1;
    private static final int SEARCH_RESULT_TAB_INDEX_ALBUM = 2;
    private static final int SEARCH_RESULT_TAB_INDEX_RECOMMEND = 3;
    private static final int SEARCH_RESULT_TAB_INDEX_VIDEO = 4;

    /**
     * URL path segment for each tab, indexed by the constants above; its length of 5 sizes
     * mChildView and bounds every tab index check.
     */
    private static final String[] sSearchResultTabTypes = {"song", "artist", "album", "recommend", "video"};
    private static final int SEARCH_RESULT_TAB_INDEX_COUNT = sSearchResultTabTypes.length;

    /**
     * The key and correction flag currently shown; changeSearchKey compares against them to skip a
     * reload when nothing changed.
     */
    private String mSearchKey;
    private boolean mNeedCorrect;

    public OnlineSearchTShapeCard(Context context) {
        this(context, null);
    }

    public OnlineSearchTShapeCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnlineSearchTShapeCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // One child view slot per tab, so mChildView[i] lines up with tab i.
        mChildView = new LoaderContainer[SEARCH_RESULT_TAB_INDEX_COUNT];
        mSaveLastSelectedChild = false;
    }

    private static String createSearchUrl(String path, String key, boolean needCorrect) {
        return HybridUriParser.getUrlFromDisplayUri(new Uri.Builder()
                .scheme("miui-music")
                .authority("display")
                .appendPath("search")
                .appendPath("search")
                .appendPath(path)
                .appendQueryParameter("keyword", key)
                .build());
    }

    /**
     * 创建搜索结果页面的URL
     *
     * @param key         搜索关键字
     * @param needCorrect 是否需要纠错
     * @return URL
     */
    public static String createSearchBestUrl(String key, boolean needCorrect) {
        return HybridUriParser.getUrlFromDisplayUri(new Uri.Builder()
                .scheme("miui-music")
                .authority("display")
                .appendPath("search")
                .appendPath("search_best")
                .appendQueryParameter("keyword", key)
                .appendQueryParameter("isCor", String.valueOf(needCorrect))
                .build());
    }

    /**
     * title is the keyword put into every URL and also becomes the item title; a paddingBottom of
     * 0 leaves bottom padding unset; initSelectedTab is stored only inside 0..4, so 2 stores "2"
     * while -1 or 5 store nothing.
     */
    public static DisplayItem createItem(Context context, String id, String title, boolean needCorrect, int paddingBottom, int initSelectedTab) {
        // This spacing becomes the top padding of all five tabs.
        int spacing = context.getResources().getDimensionPixelOffset(R.dimen.display_padding);

        DisplayItem onlineSearch = DisplayItem.createDisplayItem("root_tshape_onlinesearch");
        onlineSearch.page_type = "search";
        onlineSearch.title = title;
        onlineSearch.uiType.extra = new ArrayMap<String, String>();
        onlineSearch.uiType.extra.put("can_scroll", "1");
        DisplayItemUtils.subscriptionExposureStatEvent(onlineSearch, "search_result", MusicTrackEvent.TO_FIREBASE);

        if (initSelectedTab >= 0 && initSelectedTab < SEARCH_RESULT_TAB_INDEX_COUNT) {
            onlineSearch.uiType.extra.put("selected_tab", String.valueOf(initSelectedTab));
        }

        onlineSearch.children = new ArrayList<DisplayItem>();

        // The header points at the search_best URL, the only URL here that carries the correction
        // flag, and is attached with addHeader rather than as a tab child.
        DisplayItem header = new DisplayItem();
        header.page_type = "head";
        header.id = id;
        header.uiType = new UIType();
        header.uiType.type = "header_tshape_onlinesearch";
        header.next_url = createSearchBestUrl(title, needCorrect);
        onlineSearch.addHeader(header);

        // One empty-result image, turned into a resource URI string, is shared by all five tabs.
        String strEmpty = UIHelper.getUriByResourceId(context.getResources(), R.drawable.search_empty).toString();

        // Each tab block below repeats this setup, changing only the page type, URL path, tab icon
        // and reported category; the add order fixes each tab's index.
        DisplayItem searchSong = DisplayItem.createDisplayItem("loader_container");
        searchSong.uiType.setParamString("clientside_empty_view_image_url", strEmpty);
        searchSong.uiType.setParamInt("clientside_hide_softkeyboard_when_scroll", 1);
        searchSong.uiType.setParamInt("disable_recyclerview_animation", 1);
        searchSong.page_type = "song";
        searchSong.id = id;
        searchSong.next_url = createSearchUrl("song", title, needCorrect);
        searchSong.uiType.setClientSidePaddingTop(spacing);
        searchSong.trackPageTime = true;
        searchSong.uiType.setTabImgId(R.drawable.tab_sort_by_music);
        JSONObject statJSON = new JSONObject();
        statJSON.put("category_type", "song");
        DisplayItemUtils.subscriptionExposureStatEvent(searchSong, "search_category", MusicTrackEvent.TO_FIREBASE, statJSON);

        onlineSearch.children.add(searchSong);

        DisplayItem searchArtist = DisplayItem.createDisplayItem("loader_container");
        searchArtist.uiType.setParamString("clientside_empty_view_image_url", strEmpty);
        searchArtist.uiType.setParamInt("clientside_hide_softkeyboard_when_scroll", 1);
        searchArtist.uiType.setParamInt("disable_recyclerview_animation", 1);
        searchArtist.page_type = "artist";
        searchArtist.id = id;
        searchArtist.next_url = createSearchUrl("artist", title, needCorrect);
        searchArtist.uiType.setClientSidePaddingTop(spacing);
        searchArtist.trackPageTime = true;
        searchArtist.uiType.setTabImgId(R.drawable.tab_sort_by_artist);
        statJSON = new JSONObject();
        statJSON.put("category_type", "artist");
        DisplayItemUtils.subscriptionExposureStatEvent(searchArtist, "search_category", MusicTrackEvent.TO_FIREBASE, statJSON);
        onlineSearch.children.add(searchArtist);

        DisplayItem searchAlbum = DisplayItem.createDisplayItem("loader_container");
        searchAlbum.uiType.setParamString("clientside_empty_view_image_url", strEmpty);
        searchAlbum.uiType.setParamInt("clientside_hide_softkeyboard_when_scroll", 1);
        searchAlbum.uiType.setParamInt("disable_recyclerview_animation", 1);
        searchAlbum.page_type = "album";
        searchAlbum.id = id;
        searchAlbum.next_url = createSearchUrl("album", title, needCorrect);
        searchAlbum.uiType.setClientSidePaddingTop(spacing);
        searchAlbum.trackPageTime = true;
        searchAlbum.uiType.setTabImgId(R.drawable.tab_sort_by_album);
        statJSON = new JSONObject();
        statJSON.put("category_type", "album");
        DisplayItemUtils.subscriptionExposureStatEvent(searchAlbum, "search_category", MusicTrackEvent.TO_FIREBASE, statJSON);
        onlineSearch.children.add(searchAlbum);

        DisplayItem searchRecommend = DisplayItem.createDisplayItem("loader_container");
        searchRecommend.uiType.setParamString("clientside_empty_view_image_url", strEmpty);
        searchRecommend.uiType.setParamInt("clientside_hide_softkeyboard_when_scroll", 1);
        searchRecommend.uiType.setParamInt("disable_recyclerview_animation", 1);
        searchRecommend.page_type = "recommend";
        searchRecommend.id = id;
        searchRecommend.next_url = createSearchUrl("recommend", title, needCorrect);
        searchRecommend.uiType.setClientSidePaddingTop(spacing);
        searchRecommend.trackPageTime = true;
        searchRecommend.uiType.setTabImgId(R.drawable.tab_playlist);
        statJSON = new JSONObject();
        // The recommend tab's URL path is "recommend" but its exposure stat reports the category
        // "playlist", just as the video tab reports "mv".
        statJSON.put("category_type", "playlist");
        DisplayItemUtils.subscriptionExposureStatEvent(searchRecommend, "search_category", MusicTrackEvent.TO_FIREBASE, statJSON);
        onlineSearch.children.add(searchRecommend);

        DisplayItem searchVideo = DisplayItem.createDisplayItem("loader_container");
        searchVideo.uiType.setParamString("clientside_empty_view_image_url", strEmpty);
        searchVideo.uiType.setParamInt("clientside_hide_softkeyboard_when_scroll", 1);
        searchVideo.uiType.setParamInt("disable_recyclerview_animation", 1);
        searchVideo.page_type = "video";
        searchVideo.id = id;
        searchVideo.next_url = createSearchUrl("video", title, needCorrect);
        searchVideo.uiType.setClientSidePaddingTop(spacing);
        searchVideo.trackPageTime = true;
        searchVideo.uiType.setTabImgId(R.drawable.tab_sort_by_mv);

        statJSON = new JSONObject();
        statJSON.put("category_type", "mv");
        DisplayItemUtils.subscriptionExposureStatEvent(searchVideo, "search_category", MusicTrackEvent.TO_FIREBASE, statJSON);
        onlineSearch.children.add(searchVideo);

        // Bottom padding is applied once all tabs exist, so one check covers all five.
        if (paddingBottom != 0) {
            searchSong.uiType.setClientSidePaddingBottom(paddingBottom);
            searchArtist.uiType.setClientSidePaddingBottom(paddingBottom);
            searchAlbum.uiType.setClientSidePaddingBottom(paddingBottom);
            searchRecommend.uiType.setClientSidePaddingBottom(paddingBottom);
            searchVideo.uiType.setClientSidePaddingBottom(paddingBottom);
        }

        // buildLink runs only after the header and all five children are attached.
        onlineSearch.buildLink(true);

        return onlineSearch;
    }

    @Override
    public OnlineSearchTShapeHeader getDecor() {
        return (OnlineSearchTShapeHeader) super.getDecor();
    }

    @Override
    public void onBindItem(final DisplayItem item, int position, Bundle bundle) {
        // The incoming position is not used; 0 is forwarded instead.
        super.onBindItem(item, 0, bundle);

        mSearchKey = item.title;
        // A correction reported by the header is routed to correctKey; each bind installs a new
        // listener.
        getDecor().setOnCorrectKeyListener(new OnlineSearchTShapeHeader.IOnCorrectKeyListener() {
            @Override
            public void onCorrect(String originalKey, String correctKey) {
                correctKey(originalKey, correctKey);
            }
        });

        Uri uri = Uri.parse(item.children.get(0).next_url);
        // mNeedCorrect is false only when isCor equals "false", ignoring case; "true", any other
        // text, or a missing parameter (null) all make it true.
        mNeedCorrect = !String.valueOf(false).equalsIgnoreCase(uri.getQueryParameter("isCor"));

        // Reads the tab index that createItem stored under selected_tab.
        int selectedTab = item.uiType.getParamInt("selected_tab");
        getDetailView().setCurrentItem(selectedTab);
    }

    @Override
    public void onRecycle() {
        // Resetting to defaults keeps a reused card from comparing new keys against the previous
        // query.
        mSearchKey = null;
        mNeedCorrect = true;

        super.onRecycle();
    }

    /**
     * The same key with the same flag returns without reloading. A null decor also returns before
     * the fields change, so a later call with the same key is not skipped. An out-of-range
     * tabIndex such as 7 or -1 falls back to 0.
     */
    public void changeSearchKey(String searchKey, boolean needCorrect, int tabIndex) {
        if (TextUtils.equals(mSearchKey, searchKey) && needCorrect == mNeedCorrect) {
            MusicLog.i(TAG, "changeSearchKey  the searchKey is not changedand needCorrent is not changed");
            return;
        }

        if (getDecor() == null) {
            MusicLog.i(TAG, "changeSearchKey  getDecor return null, just return");
            return;
        }

        mSearchKey = searchKey;
        mNeedCorrect = needCorrect;

        if (tabIndex < 0 || tabIndex >= SEARCH_RESULT_TAB_INDEX_COUNT) {
            tabIndex = 0;
        }
        // The page switch happens before any URL is rewritten, and the decor is updated before the
        // tabs.
        getDetailView().setCurrentItem(tabIndex, false);

        getDecor().changeSearchKey(searchKey, needCorrect);
        // All five tabs get new URLs, not only the visible one.
        for (int i = 0; i < SEARCH_RESULT_TAB_INDEX_COUNT; ++i) {
            changeTabUrl(searchKey, needCorrect, i);
        }
    }

    private void changeTabUrl(String key, boolean needCorrect, int tabIndex) {
        String url = createSearchUrl(sSearchResultTabTypes[tabIndex], key, needCorrect);
        // The pager item is updated even when no container exists, so the stored item already
        // holds the new URL.
        getPagerItems().get(tabIndex).next_url = url;

        LoaderContainer container = (LoaderContainer) mChildView[tabIndex];
        // Tabs with no container stored in mChildView only get the item update above.
        if (container == null) return;
        container.changeUrl(url);
    }

    private void correctKey(String originalKey, String correctKey) {
        MusicLog.i(TAG, "correctKey  originalKey:" + originalKey + " correction:" + correctKey);
        // Only the album and recommend tabs switch to the corrected key, with correction off; the
        // song, artist and video tabs keep the original query, and mSearchKey and mNeedCorrect are
        // left unchanged.
        changeTabUrl(correctKey, false, SEARCH_RESULT_TAB_INDEX_ALBUM);
        changeTabUrl(correctKey, false, SEARCH_RESULT_TAB_INDEX_RECOMMEND);
    }

    public boolean needCorrect() {
        return mNeedCorrect;
    }

    public int getSelectedTab() {
        // Reads the pager's current page directly, so it reflects swipes as well as programmatic
        // changes.
        return getDetailView().getCurrentItem();
    }
}
