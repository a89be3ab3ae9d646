/*
 * Post-processes each parsed page of the home feed. On page one it puts a static category grid at
 * index 1. On every page it may add up to two feed-flow ad cells, whose target page and position
 * come from a remote config object. handlePage does the category insertion before the ad
 * insertion, so ad positions on page one are worked out against a list that already holds the
 * grid. Each ad tag goes into a page's children at most once; a repeat is logged and skipped.
 */
package com.miui.player.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.crashlytics.android.Crashlytics;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.recommend.GlobalAdLoader;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.RemoteConfigHelper;

import java.util.Locale;

public class MusicHomeParser extends BucketListParser {
    private static final String TAG = "MusicHomeParser";

    public static Parser create() {
        return new MusicHomeParser();
    }

    @Override
    protected boolean needHandlePage() {
        return true;
    }

    @Override
    protected void handlePage(DisplayItem displayItem, int currentPage) {
        if (currentPage == 1) {
            DisplayItem item = DisplayItem.createDisplayItem("grid_static_hungama_category");
            // Index 1 puts the grid right after the first child. This needs a non-null children
            // list with at least one entry, or add throws.
            displayItem.children.add(1, item);
        }
        addAdDisplayItem(displayItem, currentPage);
    }

    private void addAdDisplayItem(final DisplayItem displayItem, final int currentPage) {
        // A null config skips both ad slots for this page, and nothing else changes.
        FeedFlowAdConfig adConfig = RemoteConfigHelper.getObject("feed_flow_ad_param", FeedFlowAdConfig.class);
        if (adConfig == null) {
            MusicLog.i(TAG, "FeedFlowAd Ad adConfig null, return.");
            return;
        }
        // The size is taken once, before either insert. The second slot is therefore clamped and
        // checked against the count from before the first ad went in. For example, with 10
        // children and both ads on this page, the second ad's end position is still 10, even
        // though the list then holds 11.
        final int childCount = displayItem.children.size();
        insertAd(currentPage, childCount, "1.310.1.10",
                adConfig.firstPage, adConfig.firstIndex, displayItem);
        insertAd(currentPage, childCount, "1.310.1.11",
                adConfig.secondPage, adConfig.secondIndex, displayItem);
    }

    /**
     * Adds nothing unless configPage equals currentPage and the tag is not blocked. A page-one
     * index counts from after the first two entries. For example, configIndex 3 with 12 children
     * gives 5, and configIndex 15 gives 12. On other pages, configIndex is used as is, capped at
     * childCount.
     */
    private void insertAd(int currentPage, int childCount, String mAdTagId, int configPage, int configIndex, DisplayItem displayItem) {
        if (configPage == currentPage && !GlobalAdLoader.getInstance().isNativeAdBlocked(mAdTagId)) {
            // Any existing child that carries the same tag stops this insert. This keeps one ad
            // per tag even if handlePage runs twice on the same item.
            for (DisplayItem exist : displayItem.children) {
                if (TextUtils.equals(exist.mAdTagId, mAdTagId)) {
                    String message = TAG + " Insert FeedFlowAd, displayItem.children already has ad item:" + mAdTagId;
                    Crashlytics.logException(new Throwable(message)); // 捕获异常记录日志
                    MusicLog.w(TAG, message);
                    return;
                }
            }

            DisplayItem item = DisplayItem.createDisplayItem("cell_listitem_feedflowad");
            int indexInCurrentPage;
            if (currentPage == 1) {
                indexInCurrentPage = configIndex + 2;
                if (indexInCurrentPage > childCount) {
                    indexInCurrentPage = childCount;
                }
            } else {
                indexInCurrentPage = configIndex <= childCount ? configIndex : childCount;
            }

            // Keep the ad above a trailing individuation item
            if (indexInCurrentPage == childCount) {
                if (!TextUtils.equals(displayItem.children.get(childCount - 1).uiType.type, "root_individuation")) {
                    indexInCurrentPage = childCount;
                } else {
                    indexInCurrentPage = childCount - 1;
                }
            }
            item.mAdTagId = mAdTagId;
            displayItem.children.add(indexInCurrentPage, item);
            MusicLog.i(TAG, String.format(Locale.ENGLISH,
                    "Insert FeedFlowAd, positionId=%s, currentPage=%d, configPage=%d, configIndex=%s",
                    mAdTagId, currentPage, configPage, configIndex));
        }
    }

    /**
     * fastjson maps the snake_case keys onto these fields. Keys that are absent leave the int
     * fields at 0.
     */
    @JSONType
    public static class FeedFlowAdConfig {
        @JSONField(name = "first_page")
        public int firstPage;

        @JSONField(name = "first_index")
        public int firstIndex;

        @JSONField(name = "second_page")
        public int secondPage;

        @JSONField(name = "second_index")
        public int secondIndex;
    }
}
