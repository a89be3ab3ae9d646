/*
 * Converts a JSON video-search response into a DisplayItem list of tappable video cells. parse
 * decodes the RawResponse wrapper and passes its body to responseToItem, which adds one child per
 * MusicVideo built by videoToItem. An empty string or a body without content yields a root with an
 * empty children list. Each cell stores the converted Video as media data and subscribes a click
 * to a view target pointing at that video.
 */
package com.miui.player.parser;

import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.Subscription;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Video;

import java.util.ArrayList;
import java.util.List;

public class OnlineSearchVideoParser implements AbsNormalOnlineParser<DisplayItem> {

    /**
     * Body of the response; keyword is passed to every cell for title highlighting, and content
     * becomes the child list.
     */
    private static class Response {
        @JSONField(name = "total")
        public int total;
        @JSONField(name = "length")
        public int length;
        @JSONField(name = "start")
        public int start;
        @JSONField(name = "keyword")
        public String keyword;
        @JSONField(name = "content")
        public List<MusicVideo> content;
    }

    public static OnlineSearchVideoParser create() {
        return new OnlineSearchVideoParser();
    }

    @Override
    public DisplayItem parse(String responseString) throws Throwable {
        Response response = null;
        if (!TextUtils.isEmpty(responseString)) {
            RawResponse<Response> rawResponse = JSON.parseObject(responseString, new TypeReference<RawResponse<Response>>() {
            });
            response = rawResponse.response;
        }
        return responseToItem(response);
    }

    private DisplayItem responseToItem(Response response) {
        DisplayItem root = new DisplayItem();
        root.uiType = new UIType();
        root.uiType.type = "list_dynamic";
        root.children = new ArrayList<>();
        if (response == null || response.content == null) {
            return root;
        }
        final List<MusicVideo> content = response.content;
        for (int i = 0; i < content.size(); i++) {
            // Children keep the order of the content list, one per entry.
            DisplayItem child = videoToItem(content.get(i), response.keyword);
            root.children.add(child);
        }
        return root;
    }

    /**
     * The parameter named audio holds a MusicVideo; its content_id gives the item id and the URI
     * path segment, while subtitle and image come from the converted Video.
     */
    private DisplayItem videoToItem(MusicVideo audio, String keyword) {
        Video video = audio.toVideo();
        DisplayItem item = new DisplayItem();
        item.id = String.valueOf(audio.content_id);
        item.title = DisplayItemUtils.addSearchHighlight(audio.title, keyword);
        item.subtitle = video.album_name;
        item.uiType = new UIType();
        item.uiType.type = "cell_listitem_searchvideo";
        item.uiType.extra = new ArrayMap<>();
        // Only the title flag is set here; unlike the song search cell, no is_doubleline entry is
        // added.
        item.uiType.extra.put("html_tag_in_title", String.valueOf(1));
        item.img = new DisplayItem.Image();
        item.img.url = video.pic_large_url;
        item.data = new MediaData();
        item.data.type = "video";
        item.data.setObject(video);

        Subscription.Target target = new Subscription.Target();
        target.action = "view";
        target.pkg = "self";
        target.method = "activity";
        target.uri = new Uri.Builder()
                .scheme("miui-music")
                .authority("display")
                .appendPath("video")
                .appendPath(String.valueOf(audio.content_id))
                .appendQueryParameter("anim", "nowplaying")
                .appendQueryParameter("check_online_service", String.valueOf(true))
                .appendQueryParameter("fullActivity", String.valueOf(true))
                .build();
        item.subscription = new Subscription();
        // The target is registered under the click key of a fresh Subscription.
        item.subscription.subscribe("click", target);
        return item;
    }
}
