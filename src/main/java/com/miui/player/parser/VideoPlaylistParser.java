/*
 * Converts a video playlist JSON response into a "list_dynamic" DisplayItem with a blank_divider
 * parameter. The root holds a header row followed by one "cell_listitem_video_playlist" row per
 * video. Each MusicVideo is turned into a Video with toVideo, and that single Video feeds both the
 * row's visible fields and its MediaData payload. Empty input, or a response without videos,
 * yields the root with an empty children list. PARSER is a shared instance with no fields.
 */
package com.miui.player.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Video;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.Strings;

import java.util.ArrayList;

public class VideoPlaylistParser implements Parser<DisplayItem, String> {
    public static final VideoPlaylistParser PARSER = new VideoPlaylistParser();

    @Override
    public DisplayItem parse(String data) throws Throwable {
        DisplayItem root = new DisplayItem();
        root.uiType = new UIType("list_dynamic");
        root.uiType.setParamInt("blank_divider", 1);
        root.children = new ArrayList<DisplayItem>();

        if (TextUtils.isEmpty(data)) {
            return root;
        }

        RawResponse<VideoPlaylistResponse> raw = JSON.parseObject(data,
                new TypeReference<RawResponse<VideoPlaylistResponse>>() {
                });
        VideoPlaylistResponse response = raw.response;
        // All four checks are needed before rows are built; failing any of them leaves only the
        // empty root.
        if (response != null
                && response.data != null
                && response.data.videos != null
                && !response.data.videos.isEmpty()) {
            DisplayItem header = DisplayItem.createDisplayItem("header_list_video");
            header.title = response.data.title;
            // The header subtitle is the video count in parentheses; for example, 12 videos give
            // "(12)".
            header.subtitle = Strings.formatStd("(%d)", response.data.videos.size());
            // children is reassigned to a fresh list so that the header is the first child and the
            // video rows follow in response order.
            root.children = new ArrayList<DisplayItem>();
            root.children.add(header);

            for (AbsNormalOnlineParser.MusicVideo v : response.data.videos) {
                DisplayItem item = DisplayItem.createDisplayItem("cell_listitem_video_playlist");
                Video video = v.toVideo();

                item.id = video.id;
                item.title = video.title;
                // An empty album name is stored as null rather than an empty string.
                item.subtitle = TextUtils.isEmpty(video.album_name) ? null : video.album_name;
                DisplayItem.Image img = new DisplayItem.Image();
                img.url = video.pic_large_url;
                item.img = img;


                // The row keeps the whole Video object, typed "video", alongside the copied
                // display fields.
                MediaData media = new MediaData();
                media.setObject(video);
                media.type = "video";
                item.data = media;

                root.children.add(item);
            }
        }

        return root;
    }

    /**
     * Payload inside RawResponse.response. data.title names the header and data.videos supplies
     * one row per entry.
     */
    @JSONType
    public static class VideoPlaylistResponse {
        @JSONField
        public VideoPlaylistData data;

        @JSONType
        public static class VideoPlaylistData {
            @JSONField
            public String title;

            @JSONField
            public ArrayList<AbsNormalOnlineParser.MusicVideo> videos;
        }
    }
}
