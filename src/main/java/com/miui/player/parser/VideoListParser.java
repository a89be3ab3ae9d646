/*
 * Turns a paged JSON list of video cells, wrapped in a RawResponse, into a "list_dynamic"
 * DisplayItem whose children are video list rows, and supplies the URL of the next page. parse
 * deserializes the text and returns a bare root when the text, the response or its data list is
 * missing. Otherwise parseVideoList titles the root, sets next_url through generateNextUrl, and
 * converts each BucketCell through BucketCellParser.PARSER before restyling it as a video row.
 * Paging needs setStartUrl to be called before parse; without it next_url stays null.
 */
package com.miui.player.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.MediaData;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Video;
import com.xiaomi.music.parser.Parser;

import java.util.ArrayList;

public class VideoListParser implements PageableUrl, Parser<DisplayItem, String> {

    /**
     * Base URL for paging. It is null until setStartUrl is called, and while it is null
     * generateNextUrl returns null.
     */
    private String mStartUrl = null;

    public static Parser create() {
        return new VideoListParser();
    }

    @Override
    public DisplayItem parse(String data) throws Throwable {
        DisplayItem root = DisplayItem.createDisplayItem("list_dynamic");
        // The children list is created before any early return, so every returned root carries a
        // non-null list, possibly empty.
        root.children = new ArrayList<>();

        if (TextUtils.isEmpty(data)) {
            return root;
        }

        RawResponse<VideoListJson> raw = JSON.parseObject(data,
                new TypeReference<RawResponse<VideoListJson>>() {
                });
        VideoListJson json = raw.response;
        // A missing payload or an empty data list gives the bare root, with no title and no
        // next_url.
        if (json == null || json.data == null || json.data.isEmpty()) {
            return root;
        }

        parseVideoList(root, json);

        return root;
    }

    private void parseVideoList(DisplayItem root, VideoListJson json) {
        root.title = json.bucket_name;

        if (!json.data.isEmpty()) {
            // Paging position comes from the payload; for example, current_page 2 with total_page
            // 5 asks for page 3.
            root.next_url = generateNextUrl(json.current_page, json.total_page);
        }

        for (BucketCell cell : json.data) {
            // Cells for which the shared bucket-cell parser returns null are dropped. For each
            // kept item, the payload, UI type, subtitle and image URL are then overwritten for a
            // video row.
            DisplayItem item = BucketCellParser.PARSER.parse(cell);
            if (item != null) {
                item.data = parseToMediaData(cell);
                item.uiType.type = "cell_listitem_video";
                item.subtitle = cell.p_name;
                item.img.url = cell.getRectImage();
                root.children.add(item);
            }
        }
    }

    /**
     * Builds the row's playable payload. The numeric cell id becomes the Video's string id, p_id
     * and p_name become the album fields, and the media type is "video".
     */
    private MediaData parseToMediaData(BucketCell o) {
        MediaData mediaData = new MediaData();
        Video v = new Video();
        v.id = String.valueOf(o.id);
        v.title = o.content_title;

        v.album_id = o.p_id;
        v.album_name = o.p_name;

        mediaData.type = "video";
        mediaData.setObject(v);

        return mediaData;
    }

    @Override
    public void setStartUrl(String url) {
        mStartUrl = url;
    }

    /**
     * Adds a page query parameter of current + 1 to the start URL through NetworkUtil.concatQuery,
     * but only while current < total. For example, current 5 with total 5 returns null, which ends
     * paging.
     */
    @Override
    public String generateNextUrl(int current, int total) {
        String current_url = null;
        if (mStartUrl != null) {
            if (current < total) {
                current_url = NetworkUtil.concatQuery(mStartUrl, "page", String.valueOf(current + 1));
            }
        }

        return current_url;
    }

    /**
     * Shape of RawResponse.response for this list. bucket_name titles the root, current_page and
     * total_page feed generateNextUrl, and data supplies the rows.
     */
    @JSONType
    static class VideoListJson {
        @JSONField
        public String bucket_id;

        @JSONField
        public String bucket_name;

        @JSONField
        public int current_page;

        @JSONField
        public int total_page;

        @JSONField
        public ArrayList<BucketCell> data;
    }
}
