/*
 * Two-tab local search page, one tab for songs and one for albums. Each tab is backed by a loader
 * container whose URL holds the keyword and a SQL LIKE selection. createItem builds the root item
 * with a tab header and both containers, and onBindItem opens the tab stored under selected_tab.
 * changeSearchKey rewrites both tab URLs for a new keyword and pushes them to any container views
 * already created; an unchanged keyword does nothing. Tab indices 0 and 1 index both
 * sSearchResultTabTypes and mChildView, which the constructor sizes for the two tabs.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;

import com.miui.player.R;
import com.miui.player.component.HybridUriParser;
import com.miui.player.content.Filter;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;

public class LocalSearchTShapeCard extends TShapeRootCard {

    private static final String TAG = "OnlineSearchTShapeCard";

    private String mSearchKey;
    private static final int SEARCH_RESULT_TAB_INDEX_MUSIC = 0;
    private static final int SEARCH_RESULT_TAB_INDEX_ALBUM = 1;
    private static final int SEARCH_RESULT_TAB_INDEX_COUNT = 2;
    /**
     * Order must match the tab index constants, because the entry becomes the path segment after
     * local_search.
     */
    private static final String[] sSearchResultTabTypes = new String[] {
            "music", "album" };

    public LocalSearchTShapeCard(Context context) {
        this(context, null);
    }

    public LocalSearchTShapeCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalSearchTShapeCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // One slot per tab; changeSearchKey checks each slot for null before using it.
        mChildView = new LoaderContainer[SEARCH_RESULT_TAB_INDEX_COUNT];
        mSaveLastSelectedChild = false;
    }

    private static String createSearchUrl(int tabIndex, String key) {
        // Builds a miui-music display URI with path local_search/<tab> and a keyword query
        // parameter, then converts it with HybridUriParser before returning.
        Uri.Builder builder = new Uri.Builder().scheme("miui-music").authority("display")
                .appendPath("local_search").appendPath(sSearchResultTabTypes[tabIndex])
                .appendQueryParameter("keyword", key);
        StringBuilder sb;
        // The music tab matches the key against title, album or artist, the album tab against
        // album or artist only; the parentheses keep the ORs grouped as a single condition.
        if (tabIndex == SEARCH_RESULT_TAB_INDEX_MUSIC) {
            Filter filter = new Filter();
            sb = new StringBuilder();
            sb.append("(");
            sb.append(SqlUtils.createLikeClause(Audio.Media.TITLE, key));
            sb.append(" OR ");
            sb.append(SqlUtils.createLikeClause(Audio.Media.ALBUM, key));
            sb.append(" OR ");
            sb.append(SqlUtils.createLikeClause(Audio.Media.ARTIST, key));
            sb.append(")");
            filter.appendSelection(sb.toString(), true);
            // The filter travels as a JSON string in the selection query parameter.
            builder.appendQueryParameter("selection", JSON.stringify(filter));
        } else if (SEARCH_RESULT_TAB_INDEX_ALBUM == tabIndex) {
            Filter filter = new Filter();
            sb = new StringBuilder();
            sb.append("(");
            sb.append(SqlUtils.createLikeClause(Audio.Media.ALBUM, key));
            sb.append(" OR ");
            sb.append(SqlUtils.createLikeClause(Audio.Media.ARTIST, key));
            sb.append(")");
            filter.appendSelection(sb.toString(), true);
            builder.appendQueryParameter("selection", JSON.stringify(filter));
        }
        // An index outside 0..1 already fails at the array lookup above, before any selection is
        // chosen.
        return HybridUriParser.getUrlFromDisplayUri(builder.build());
    }

    public static DisplayItem createItem(Context context, String id, String title,
            int paddingBottom, int selectTab) {
        DisplayItem data = DisplayItem.createDisplayItem("root_tshape_localsearch");
        data.page_type = "local_search";
        data.title = title;
        data.uiType.extra = new ArrayMap<String, String>();
        data.uiType.extra.put("can_scroll", "0");
        // Out-of-range tabs are skipped, so no selected_tab key is written for them.
        if (selectTab >= 0 && selectTab < SEARCH_RESULT_TAB_INDEX_COUNT) {
            data.uiType.extra.put("selected_tab", String.valueOf(selectTab));
        }
        data.children = new ArrayList<DisplayItem>();

        DisplayItem tabHeader = new DisplayItem();
        tabHeader.page_type = "head";
        tabHeader.id = id;
        tabHeader.uiType = new UIType();
        tabHeader.uiType.type = "header_tshape_localsearch";
        data.addHeader(tabHeader);

        // The two containers share the id and scroll settings and differ in page_type, URL and tab
        // icon; the title doubles as the search keyword.
        DisplayItem musicContainer = DisplayItem
                .createDisplayItem("loader_container");
        musicContainer.uiType.setParamInt(
                "clientside_hide_softkeyboard_when_scroll", 1);
        musicContainer.uiType.setParamInt("disable_recyclerview_animation", 1);
        musicContainer.page_type = "music";
        musicContainer.id = id;
        musicContainer.next_url = createSearchUrl(SEARCH_RESULT_TAB_INDEX_MUSIC, title);
        musicContainer.trackPageTime = true;
        musicContainer.uiType.setTabImgId(R.drawable.tab_sort_by_music);
        data.children.add(musicContainer);

        DisplayItem albumContainer = DisplayItem
                .createDisplayItem("loader_container");
        albumContainer.uiType.setParamInt(
                "clientside_hide_softkeyboard_when_scroll", 1);
        albumContainer.uiType.setParamInt(
                "disable_recyclerview_animation", 1);

        albumContainer.page_type = "album";
        albumContainer.id = id;
        albumContainer.next_url = createSearchUrl(SEARCH_RESULT_TAB_INDEX_ALBUM, title);
        albumContainer.trackPageTime = true;
        albumContainer.uiType.setTabImgId(R.drawable.tab_sort_by_album);
        data.children.add(albumContainer);

        // Zero means neither tab gets an extra bottom padding.
        if (paddingBottom != 0) {
            musicContainer.uiType.setClientSidePaddingBottom(paddingBottom);
            albumContainer.uiType.setClientSidePaddingBottom(paddingBottom);
        }

        data.buildLink(true);
        return data;
    }

    @Override
    public void onBindItem(DisplayItem data, int offset, Bundle state) {
        // The offset is forced to 0 whatever the caller passes.
        super.onBindItem(data, 0, state);

        // The title is the keyword createItem built the URLs from, so changeSearchKey can tell
        // whether a new key differs.
        mSearchKey = data.title;
        int selectTab = data.uiType.getParamInt("selected_tab");
        getDetailView().setCurrentItem(selectTab);
    }

    public void changeSearchKey(String key, int tabIndex) {
        // TextUtils.equals treats two nulls as equal, so repeating the same key, null included,
        // skips the rewrite.
        if (TextUtils.equals(mSearchKey, key)) {
            MusicLog.i(TAG, "changeSearchKey  the searchKey is not changed");
            return;
        }
        mSearchKey = key;
        // An invalid tab index falls back to the music tab, which is shown without animation.
        if (tabIndex < 0 || tabIndex >= SEARCH_RESULT_TAB_INDEX_COUNT) {
            tabIndex = 0;
        }
        getDetailView().setCurrentItem(tabIndex, false);
        for (int i = 0; i < SEARCH_RESULT_TAB_INDEX_COUNT; i++) {
            String url = createSearchUrl(i, key);
            // Both the pager item's URL and any live container are updated; a container not yet
            // created has a null slot and is skipped.
            getPagerItems().get(i).next_url = url;
            LoaderContainer loaderContainer = (LoaderContainer) mChildView[i];
            if (loaderContainer != null) {
                loaderContainer.changeUrl(url);
            }
        }
    }

    public int getSelectedTab() {
        return getDetailView().getCurrentItem();
    }
}
