/*
 * Parses a paged list of video buckets into a dynamic list. Each bucket is converted by
 * BucketParser.PARSER.parseVideoWithCategory, and null results are skipped. The remaining items
 * get a subscription, are added to the root, and then have their cell UI types adjusted. next_url
 * comes from the page's current_page and total_page.
 */
package com.miui.player.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.online.impl.hungama.RawResponse;

import java.util.ArrayList;

public class VideoCategoryParser extends BucketListParser {

    public static VideoCategoryParser create() {
        return new VideoCategoryParser();
    }

    @Override
    public DisplayItem parse(String responseString) throws Throwable {
        DisplayItem root = new DisplayItem();
        root.uiType = new UIType("list_dynamic");
        root.children = new ArrayList<DisplayItem>();
        if (TextUtils.isEmpty(responseString))
            return root;

        RawResponse<BucketListJson> response = JSON.parseObject(responseString, new TypeReference<RawResponse<BucketListJson>>() {
        });
        BucketListJson json = response.response;

        if (json == null || json.data == null || json.data.isEmpty())
            return root;

        for (Bucket bucket : json.data) {
            DisplayItem item = BucketParser.PARSER.parseVideoWithCategory(bucket);
            if (item != null) {
                addSubscription(bucket, item);
                root.children.add(item);
                configVideoCellDetail(bucket, item);
            }
        }

        root.next_url = generateNextUrl(json.current_page, json.total_page);
        return root;
    }

    /**
     * Pairs child i with bucket.content entry i, so the converted item's children must follow the
     * content order and content must be at least as long. typeid 22 makes the first cell big and
     * the rest category cells. video_pl gets the video playlist cell with show_play 0, and other
     * types keep their type.
     */
    private void configVideoCellDetail(Bucket bucket, DisplayItem item) {
        if (item.children == null || item.children.isEmpty()) {
            return;
        }
        for (int i = 0; i < item.children.size(); i++) {
            BucketCell cell = bucket.content.get(i);
            DisplayItem cellItem = item.children.get(i);
            if (TextUtils.equals(cell.typeid, "22")) {
                cellItem.uiType.type = i == 0 ? "cell_griditem_bucket_video_big" : "cell_griditem_bucket_video_category";
            } else if (TextUtils.equals(cell.typeid, "video_pl")) {
                cellItem.uiType.type = "cell_griditem_bucket_videoplaylist";
                cellItem.uiType.setParamInt("show_play", 0);
            }
        }
    }
}
