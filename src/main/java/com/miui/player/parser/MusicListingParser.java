/*
 * Turns a paged listing JSON response into a two-column dynamic grid of bucket cells. Each cell's
 * big grid layout is chosen from its typeid. For empty input, a missing response or an empty data
 * list, parse returns the bare grid with no children built, rather than null. A next-page URL is
 * produced only after setStartUrl has stored a start URL. The current and total page numbers from
 * the response decide whether one is produced.
 */
package com.miui.player.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MusicTrackEvent;

import java.util.ArrayList;

public class MusicListingParser implements PageableUrl, Parser<DisplayItem, String> {
    private String mStartUrl;

    public static Parser create() {
        return new MusicListingParser();
    }

    @Override
    public DisplayItem parse(String jsonString) throws Throwable {
        DisplayItem displayItem = DisplayItem.createDisplayItem("grid_dynamic");
        displayItem.uiType.setParamInt("column_num", 2);
        displayItem.uiType.setParamInt("grid_item_space", 5);
        if (TextUtils.isEmpty(jsonString)) {
            return displayItem;
        }
        // The body is wrapped in a RawResponse; only its response payload is used.
        MusicListingJson response = JSON.parseObject(jsonString,
                new TypeReference<RawResponse<MusicListingJson>>() {
                }).response;
        if (response == null || response.data == null || response.data.isEmpty()) {
            return displayItem;
        }

        // Children are replaced only once there is data to fill them.
        displayItem.children = new ArrayList<>();
        // In an artist_radio bucket, every cell's typeid is overwritten before parsing.
        // BucketCellParser sees artist_radio, and each cell ends up with the fm bucket layout.
        boolean isArtistRadio = TextUtils.equals(response.bucket_type_id, "artist_radio");

        for (BucketCell cell : response.data) {
            if (isArtistRadio) {
                cell.typeid = "artist_radio";
            }
            DisplayItem childDisplayItem = BucketCellParser.PARSER.parse(cell);
            // Cells that the cell parser turns into null are dropped, so there can be fewer
            // children than data entries.
            if (childDisplayItem == null) {
                continue;
            }
            // Three radio kinds share the fm layout, typeid "1" gets the album layout, playlist
            // gets its own, and anything else falls back to the generic bucket layout.
            if (TextUtils.equals(cell.typeid, "radio")
                    || TextUtils.equals(cell.typeid, "live_radio")
                    || TextUtils.equals(cell.typeid, "artist_radio")) {
                childDisplayItem.uiType.type = "cell_griditem_fm_bucket_big";
            } else if (TextUtils.equals(cell.typeid, "1")) {
                childDisplayItem.uiType.type = "cell_griditem_album_big";
            } else if (TextUtils.equals(cell.typeid, "playlist")) {
                childDisplayItem.uiType.type = "cell_griditem_playlist_big";
            } else {
                childDisplayItem.uiType.type = "cell_griditem_bucket_big";
            }
            displayItem.children.add(childDisplayItem);
        }

        // Only the first child decides whether the radio-open event fires, so a mixed list counts
        // as radio only when it starts with one.
        if (!displayItem.children.isEmpty()
                && "cell_griditem_fm_bucket_big".equals(displayItem.children.get(0).uiType.type)) {
            MusicTrackEvent.buildCount("page_open_radio", MusicTrackEvent.TO_FIREBASE).apply();
        }

        displayItem.next_url = generateNextUrl(response.current_page, response.total_page);

        // 露出统计
        DisplayItemUtils.subscriptionExposureStatEvent(displayItem, "open_bucket", MusicTrackEvent.TO_FIREBASE);
        return displayItem;
    }

    @Override
    public void setStartUrl(String startUrl) {
        mStartUrl = startUrl;
    }

    @Override
    public String generateNextUrl(int currentPage, int totalPageNum) {
        // With current_page 2 and total_page 5, the start URL gets page=3. With 5 of 5, or a
        // missing start URL, there is no next page.
        if (mStartUrl == null || currentPage >= totalPageNum) {
            return null;
        } else {
            return NetworkUtil.concatQuery(mStartUrl, "page", String.valueOf(currentPage + 1));
        }
    }

    static class MusicListingJson {
        @JSONField
        public String bucket_type_id;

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
