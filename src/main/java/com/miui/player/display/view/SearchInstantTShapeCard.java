/*
 * Builds and drives the instant-search pager card. createItem assembles a root DisplayItem whose
 * children are loader pages, and each page gets a URL from createSearchUrl for the typed keyword.
 * The view then swaps those URLs in place when the keyword changes. The India feature region gets
 * an online page at index 0 and a local page at index 1, while other regions get only the local
 * page. The page count lives in a static field that every constructor rewrites, and
 * changeSearchKey relies on it to map pager positions back to tab indexes.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;

import com.miui.player.R;
import com.miui.player.component.HybridUriParser;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.RegionUtil;

import java.util.ArrayList;

public class SearchInstantTShapeCard extends TShapeRootCard {
    private static final String TAG = "OnlineSearchTShapeCard";

    public static final int SEARCH_INSTANT_TAB_INDEX_ONLINE = 0;
    public static final int SEARCH_INSTANT_TAB_INDEX_LOCAL = 1;
    /**
     * Shared by all instances and set in the constructor, so it holds 0 until the first card is
     * built. It sizes mChildView and bounds the loop in changeSearchKey.
     */
    public static int SEARCH_INSTANT_TAB_INDEX_COUNT;

    public SearchInstantTShapeCard(Context context) {
        this(context, null);
    }

    public SearchInstantTShapeCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchInstantTShapeCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Uses the same region test as createItem, so the page count here matches the number of
        // pages createItem adds.
        if (RegionUtil.Region.INDIA.isSame(RegionUtil.getFeatureRegion())) {
            SEARCH_INSTANT_TAB_INDEX_COUNT = 2;
        } else {
            SEARCH_INSTANT_TAB_INDEX_COUNT = 1;
        }
        mChildView = new LoaderContainer[SEARCH_INSTANT_TAB_INDEX_COUNT];
        mSaveLastSelectedChild = false;
    }

    /**
     * Pages are added online first, then local, so when both exist each page's list position
     * equals its tab index. A nonzero clientSidePadingBottom is applied to every page, and zero
     * leaves each page's padding unset.
     */
    public static DisplayItem createItem(Context context, String searchId, String searchKey, int clientSidePadingBottom) {
        DisplayItem ret = DisplayItem.createDisplayItem("root_tshape_searchinstant");
        ret.page_type = "instant";
        ret.title = searchKey;
        ret.uiType.extra = new ArrayMap<>();
        ret.uiType.extra.put("can_scroll", "0");
        ret.children = new ArrayList<>();
        // Only this region gets the header item and the online page; elsewhere the local page is
        // the sole child.
        if (RegionUtil.Region.INDIA.isSame(RegionUtil.getFeatureRegion())) {
            {
                DisplayItem online = new DisplayItem();
                online.page_type = "head";
                online.id = searchId;
                online.uiType = new UIType();
                online.uiType.type = "header_tshape_searchinstant";
                ret.addHeader(online);
            }

            {
                DisplayItem online = DisplayItem.createDisplayItem("loader_container");
                online.uiType.setParamInt("clientside_hide_softkeyboard_when_scroll", 1);
                online.uiType.setParamInt("disable_recyclerview_animation", 1);
                online.page_type = "online";
                online.id = searchId;
                online.title = context.getString(R.string.search_instant_online_music);
                online.next_url = createSearchUrl(SEARCH_INSTANT_TAB_INDEX_ONLINE, searchKey);
                online.trackPageTime = true;
                DisplayItemUtils.subscriptionExposureStatEvent(online, "select_online_search", MusicTrackEvent.TO_FIREBASE);
                ret.children.add(online);
                if (clientSidePadingBottom != 0) {
                    online.uiType.setClientSidePaddingBottom(clientSidePadingBottom);
                }
            }
        }
        {
            DisplayItem local = DisplayItem.createDisplayItem("loader_container");
            local.uiType.setParamInt("clientside_hide_softkeyboard_when_scroll", 1);
            local.uiType.setParamInt("disable_recyclerview_animation", 1);
            local.page_type = "local";
            local.id = searchId;
            local.title = context.getString(R.string.local_music);
            local.next_url = createSearchUrl(SEARCH_INSTANT_TAB_INDEX_LOCAL, searchKey);
            local.trackPageTime = true;
            DisplayItemUtils.subscriptionExposureStatEvent(local, "select_offline_search", MusicTrackEvent.TO_FIREBASE);
            ret.children.add(local);
            if (clientSidePadingBottom != 0) {
                local.uiType.setClientSidePaddingBottom(clientSidePadingBottom);
            }
        }
        // Runs after every header and child has been attached, so it sees the finished item tree.
        ret.buildLink(true);
        return ret;
    }

    /**
     * Index 0 builds a search/instant display URI and index 1 builds a scanned/instant one, both
     * carrying the keyword as a query parameter, and HybridUriParser converts either to a URL. Any
     * other index returns null.
     */
    public static String createSearchUrl(int index, String searchKey) {
        if (index == SEARCH_INSTANT_TAB_INDEX_ONLINE) {
            return HybridUriParser.getUrlFromDisplayUri(
                    new Uri.Builder().scheme("miui-music").authority("display")
                            .appendPath("search").appendPath("instant")
                            .appendQueryParameter("keyword", Uri.encode(searchKey))
                            .build());
        } else if (SEARCH_INSTANT_TAB_INDEX_LOCAL == index) {
            return HybridUriParser.getUrlFromDisplayUri(
                    new Uri.Builder().scheme("miui-music").authority("display")
                            .appendPath("scanned").appendPath("instant")
                            .appendQueryParameter("keyword", searchKey)
                            .build());
        }
        return null;
    }

    private String mSearchKey;

    @Override
    public void onBindItem(DisplayItem item, int index, Bundle bundle) {
        // The card always binds as position 0. mSearchKey starts as the title, which createItem
        // sets to the search key, so passing that same key to changeSearchKey does nothing.
        super.onBindItem(item, 0, bundle);
        mSearchKey = item.title;
    }

    public void changeSearchKey(String searchKey) {

        // TextUtils.equals treats two nulls as equal, so passing null while the key is already
        // null also returns early.
        if (TextUtils.equals(mSearchKey, searchKey)) {
            MusicLog.i(TAG, "changeSearchKey  the searchKey is not changed");
            return;
        }

        mSearchKey = searchKey;
        // Without the online tab, the first page is the local one
        int indexOffset = SEARCH_INSTANT_TAB_INDEX_LOCAL + 1 - SEARCH_INSTANT_TAB_INDEX_COUNT;
        for (int i = 0; i < SEARCH_INSTANT_TAB_INDEX_COUNT; i++) {
            String nextUrl = createSearchUrl(i + indexOffset, searchKey);
            // The pager item's next_url is always updated. A child view is reloaded only if
            // mChildView already holds one for that position.
            getPagerItems().get(i).next_url = nextUrl;
            LoaderContainer child = (LoaderContainer) mChildView[i];
            if (child != null) {
                child.changeUrl(nextUrl);
            }
        }
    }

    /**
     * Maps true to position 0 and false to position 1 on the detail view.
     */
    public void selectTab(boolean online) {
        getDetailView().setCurrentItem(online ? SEARCH_INSTANT_TAB_INDEX_ONLINE : SEARCH_INSTANT_TAB_INDEX_LOCAL, false);
    }
}
