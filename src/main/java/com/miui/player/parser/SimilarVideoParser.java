/*
 * Builds a list of similar videos from a JSON response. The list starts with a header showing the
 * localized title and the result count, followed by one cell per video. parse returns the root
 * with an empty children list for an empty string or a missing or empty content list.
 * parseVideoCell fills in each cell and builds a Video from the same fields to store as its media
 * data.
 */
package com.miui.player.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.MediaData;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Video;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class SimilarVideoParser implements Parser<DisplayItem, String> {

    /**
     * One video entry; images supplies the thumbnail URL, and the other fields are copied into
     * both the cell and its Video.
     */
    @JSONType
    static class SimilarVideoCell {
        @JSONField
        public String content_id;

        @JSONField
        public String title;

        @JSONField
        public AbsNormalOnlineParser.Image images;

        @JSONField
        public String album_name;
    }

    @JSONType
    static class SimilarVideoJson {
        @JSONField
        public List<SimilarVideoCell> content;
    }

    public static Parser create() {
        return new SimilarVideoParser();
    }

    @Override
    public DisplayItem parse(String r) throws Throwable {
        DisplayItem root = DisplayItem.createDisplayItem("list_dynamic");
        root.children = new ArrayList<DisplayItem>();
        if (TextUtils.isEmpty(r))
            return root;

        RawResponse<SimilarVideoJson> response = JSON.parseObject(r, new TypeReference<RawResponse<SimilarVideoJson>>() {
        });
        SimilarVideoJson json = response == null ? null : response.response;

        if (json == null || json.content == null || json.content.isEmpty())
            return root;

        // The divider flag is set only when there is content to show.
        root.uiType.setParamInt("blank_divider", 1);

        DisplayItem videoHeader = DisplayItem.createDisplayItem("header_list_video");
        videoHeader.title = ApplicationHelper.instance().getContext().getString(R.string.similar_videos);
        // Example: five videos give the subtitle (5).
        videoHeader.subtitle = Strings.formatStd("(%d)", json.content.size());
        root.children.add(videoHeader);

        // Cells follow the header in content order.
        for (SimilarVideoCell cell : json.content) {
            DisplayItem item = parseVideoCell(cell);
            root.children.add(item);
        }

        return root;
    }

    /**
     * The same getImage700_394 URL is used for the cell thumbnail and for the Video's
     * pic_large_url. content_id becomes both the item id and the video id.
     */
    private DisplayItem parseVideoCell(SimilarVideoCell cell) {
        DisplayItem item = DisplayItem.createDisplayItem("cell_listitem_similar");
        item.id = cell.content_id;
        item.title = cell.title;
        item.subtitle = cell.album_name;
        item.img = new DisplayItem.Image();
        item.img.url = cell.images.getImage700_394();
        MediaData data = new MediaData();
        Video video = new Video();
        video.title = cell.title;
        video.album_name = cell.album_name;
        video.id = cell.content_id;
        video.pic_large_url = cell.images.getImage700_394();
        data.setObject(video);
        data.type = "video";
        item.data = data;
        return item;
    }
}
