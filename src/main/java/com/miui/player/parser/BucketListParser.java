/*
 * Builds a list_dynamic DisplayItem from one page of bucket JSON. Each bucket becomes a child
 * through BucketParser.PARSER, gets a tap target chosen by its content type, and the page numbers
 * yield the URL of the next page. setStartUrl must be called before parse so that next_url and the
 * section parameter in tap targets can be filled in. Subclasses can act on the finished page
 * through the needHandlePage and handlePage hooks.
 */
package com.miui.player.parser;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.Subscription;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.parser.Parser;

import java.util.ArrayList;

/**
 * Parse bucket list. Supposed to work in List_dynamic
 */
public class BucketListParser implements PageableUrl, Parser<DisplayItem, String> {

    /**
     * Set by setStartUrl; while it is null, generateNextUrl returns null, so paging stops after
     * the first page.
     */
    private String mStartUrl = null;

    /**
     * The start URL's section query parameter, copied into every tap target built by
     * addSubscription; it stays null until a start URL is set, and an empty URL leaves the
     * previous value in place.
     */
    private String mCategory;

    public static Parser create() {
        return new BucketListParser();
    }

    @Override
    public DisplayItem parse(String content) throws Throwable {
        DisplayItem item = new DisplayItem();
        item.uiType = new UIType("list_dynamic");
        item.uiType.setParamInt("blank_divider", 1);
        item.children = new ArrayList<>();

        // Empty content returns an empty list container with no next_url rather than null.
        if (TextUtils.isEmpty(content)) {
            return item;
        }

        RawResponse<BucketListJson> temp = JSON.parseObject(content, new TypeReference<RawResponse<BucketListJson>>() {});
        BucketListJson response = temp.response;

        // A missing response or an empty data list also returns the empty container without
        // next_url.
        if (response == null || response.data == null || response.data.isEmpty()) {
            return item;
        }

        // Buckets that BucketParser.PARSER turns into null are skipped; each kept child gets its
        // tap target from the bucket before it is added.
        for (Bucket bucket : response.data) {
            DisplayItem swipeItem = BucketParser.PARSER.parse(bucket);
            if (swipeItem != null) {
                addSubscription(bucket, swipeItem);
                item.children.add(swipeItem);
            }
        }

        // Example: current_page 2 and total_page 5 request page 3; when current_page reaches
        // total_page, next_url is null.
        item.next_url = generateNextUrl(response.current_page, response.total_page);

        // The hook runs after children and next_url are set, so an override sees the finished
        // item.
        if (needHandlePage()) {
            handlePage(item, response.current_page);
        }

        return item;
    }

    protected boolean needHandlePage() {
        return false;
    }

    protected void handlePage(DisplayItem item, int currentPage) {
        // hook for subclasses; does nothing by default
    }

    @Override
    public void setStartUrl(String url) {
        mStartUrl = url;
        if (!TextUtils.isEmpty(mStartUrl)) {
            Uri uri = Uri.parse(mStartUrl);
            mCategory = uri.getQueryParameter("section");
        }
    }

    @Override
    public String generateNextUrl(int currentPage, int totalPage) {
        // Both conditions are needed: without a start URL there is nothing to append the page to,
        // and past the last page there is no next page.
        if (mStartUrl != null && currentPage < totalPage) {
            return NetworkUtil.concatQuery(mStartUrl, "page", String.valueOf(currentPage + 1));
        } else {
            return null;
        }
    }

    /**
     * Video and video playlist buckets open a video_list page; playlist, album, era_radio,
     * live_radio, artist and artist_radio buckets open a newest page. Both carry section,
     * bucket_id and title, and any other content type leaves the item without a click
     * subscription.
     */
    protected void addSubscription(Bucket bucket, DisplayItem swipeItem) {
        Uri uri = null;
        switch (bucket.content_type) {
            case BucketCellParser.TYPE_ID_VIDEO:
            case BucketCellParser.TYPE_ID_VIDEO_PLAYLIST:
                uri = new Uri.Builder()
                        .scheme("miui-music")
                        .authority("display")
                        .appendPath("video_list")
                        .appendQueryParameter("section", mCategory)
                        .appendQueryParameter("bucket_id", bucket.bucket_id)
                        .appendQueryParameter("title", bucket.bucket_name)
                        .appendQueryParameter("anim", "overlap")
                        .appendQueryParameter("fullActivity", String.valueOf(true))
                        .build();
                break;
            case BucketCellParser.TYPE_ID_PLAYLIST:
            case BucketCellParser.TYPE_ID_AUDIO_ALBUM:
            case "era_radio":
            case "live_radio":
            case "artist":
            case "artist_radio":
                uri = new Uri.Builder()
                        .scheme("miui-music")
                        .authority("display")
                        .appendPath("newest")
                        .appendQueryParameter("section", mCategory)
                        .appendQueryParameter("anim", "overlap")
                        .appendQueryParameter("bucket_id", bucket.bucket_id)
                        .appendQueryParameter("title", bucket.bucket_name)
                        .build();
                break;
        }

        if (uri != null) {
            Subscription.Target target = new Subscription.Target();
            target.action = "view";
            target.pkg = "self";
            target.method = "activity";
            target.uri = uri;
            swipeItem.subscription = new Subscription();
            swipeItem.subscription.subscribe("click", target);
        }
    }

    /**
     * Shape of the response object inside RawResponse: the paging numbers read by generateNextUrl
     * and the list of buckets.
     */
    @JSONType
    static class BucketListJson {
        @JSONField
        public int current_page;

        @JSONField
        public int total_page;

        @JSONField
        public ArrayList<Bucket> data;
    }
}
