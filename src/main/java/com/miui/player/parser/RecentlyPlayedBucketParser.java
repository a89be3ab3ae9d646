/*
 * Builds the recently played section from a JSON response. The result is a root list_static_bucket
 * item with a localized title and, when entries exist, a single gallery child holding one grid
 * cell per entry. parse returns the bare root for an empty string, a missing wrapper or body, or
 * an empty data list. parseBucketCell fills in the title and first image, and adds a click target
 * only for album and playlist entries.
 */
package com.miui.player.parser;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.Subscription;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.parser.Parser;

import java.util.ArrayList;

public class RecentlyPlayedBucketParser implements Parser<DisplayItem, String> {

    /**
     * Content type strings compared against each cell's type to pick the view path.
     */
    private static final String CTYPY_ALBUM = "album";

    private static final String CTYPY_PLAYLIST = "playlist";

    @JSONType
    /* package */static class RecentlyPlayedJson {
        @JSONField
        public ArrayList<RecentlyBucketCell> data;
    }

    @JSONType
    /* package */static class RecentlyBucketCell {
        @JSONField(name = "content_id")
        public String contentId;

        @JSONField(name = "cimage")
        public String[] image;

        @JSONField(name = "cname")
        public String title;

        @JSONField(name = "content_type")
        public String type;

        public RecentlyBucketCell() {
        }

        /**
         * Returns the first image URL; a null or empty cimage array gives null.
         */
        public String getImage() {
            if (image != null && image.length > 0) {
                return image[0];
            }
            return null;
        }
    }

    /**
     * Each call returns a new parser; no state is kept between parses.
     */
    public static Parser create() {
        return new RecentlyPlayedBucketParser();
    }

    @Override
    public DisplayItem parse(String r) throws Throwable {
        DisplayItem root = DisplayItem.createDisplayItem("list_static_bucket");
        root.uiType.setParamInt("hide_header_divider", 1);
        root.uiType.setParamInt("list_item_without_padding", 1);
        // Capacity 1 because at most the one gallery bucket is added.
        root.children = new ArrayList<DisplayItem>(1);
        root.title = ApplicationHelper.instance().getContext().getString(R.string.recently_played);

        ArrayList<RecentlyBucketCell> bucketList;

        if (!TextUtils.isEmpty(r)) {
            // The TypeReference keeps the generic RawResponse<RecentlyPlayedJson> type at runtime
            // for fastjson.
            RawResponse<RecentlyPlayedJson> response = JSON.parseObject(r, new TypeReference<RawResponse<RecentlyPlayedJson>>() {
            });
            if (response == null || response.response == null)
                return root;
            bucketList = response.response.data;
        } else
            return root;

        // With no entries the gallery is not created, so root.children stays an empty list.
        if (bucketList != null && bucketList.size() > 0) {
            DisplayItem bucket = DisplayItem.createDisplayItem("gallery");
            bucket.children = new ArrayList<DisplayItem>(bucketList.size());

            for (RecentlyBucketCell cell : bucketList) {
                DisplayItem item = parseBucketCell(cell);
                bucket.children.add(item);
            }
            root.children.add(bucket);
        }
        return root;
    }

    private DisplayItem parseBucketCell(RecentlyBucketCell cell) {
        DisplayItem item = DisplayItem.createDisplayItem("cell_griditem_bucket");
        item.title = cell.title;
        item.img = new DisplayItem.Image();
        item.img.url = cell.getImage();
        String action;

        // Album entries open the album view and playlist entries open the recommend view. Any
        // other type returns the cell without a subscription, so it has no click target.
        if (TextUtils.equals(CTYPY_ALBUM, cell.type))
            action = "album";
        else if (TextUtils.equals(CTYPY_PLAYLIST, cell.type))
            action = "recommend";
        else
            return item;

        Subscription.Target target = new Subscription.Target();
        target.action = "view";
        target.pkg = "self";
        target.method = "activity";
        target.uri = new Uri.Builder().scheme("miui-music").authority("display").appendPath(action)
                .appendPath(String.valueOf(cell.contentId)).appendQueryParameter("anim", "overlap").appendQueryParameter("check_online_service", String.valueOf(true)).build();
        item.subscription = new Subscription();
        item.subscription.subscribe("click", target);
        return item;
    }
}
