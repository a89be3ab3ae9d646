/*
 * Maps an artist search response into a list_dynamic DisplayItem of artist cells. parse unwraps
 * the RawResponse envelope with fastjson, and responseToItem iterates the singers in response
 * order. artistToItem converts each singer to a SongGroup first, so the title, id, image and click
 * URI all come from that converted group.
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
import com.xiaomi.music.online.model.SongGroup;

import java.util.ArrayList;
import java.util.List;

public class OnlineSearchArtistParser implements AbsNormalOnlineParser<DisplayItem> {
    public static OnlineSearchArtistParser create() {
        return new OnlineSearchArtistParser();
    }

    /**
     * Empty or null JSON leaves response null; the result is then a list item with no children.
     */
    @Override
    public DisplayItem parse(String json) throws Throwable {
        Response response = null;
        if (!TextUtils.isEmpty(json)) {
            response = JSON.parseObject(json, new TypeReference<RawResponse<OnlineSearchArtistParser.Response>>() {
            }).response;
        }
        return responseToItem(response);
    }

    private DisplayItem responseToItem(Response response) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "list_dynamic";
        displayItem.children = new ArrayList();
        // No children are added when the response or its content list is missing; otherwise one
        // cell per singer is added in order.
        if (!(response == null || response.content == null)) {
            List<AbsNormalOnlineParser.SearchSinger> list = response.content;
            for (int i = 0; i < list.size(); i++) {
                displayItem.children.add(artistToItem(list.get(i), response.keyword));
            }
        }
        return displayItem;
    }

    private DisplayItem artistToItem(AbsNormalOnlineParser.SearchSinger searchSinger, String keyword) {
        // Conversion happens before the item is built because the name, id, large picture and URI
        // path segment are all read from the SongGroup rather than from the raw singer.
        SongGroup songGroup = searchSinger.toSonggroup();
        DisplayItem displayItem = new DisplayItem();
        // The highlight uses the group name, whereas the mixed search parser highlights
        // searchSinger.title for its artist rows.
        displayItem.title = DisplayItemUtils.addSearchHighlight(songGroup.name, keyword);
        displayItem.id = songGroup.id;
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "cell_listitem_artist";
        displayItem.uiType.extra = new ArrayMap();
        displayItem.uiType.extra.put("html_tag_in_title", String.valueOf(1));
        displayItem.img = new DisplayItem.Image();
        displayItem.img.url = songGroup.pic_large_url;
        displayItem.data = new MediaData();
        displayItem.data.type = "songgroup";
        displayItem.data.setObject(songGroup);
        Subscription.Target target = new Subscription.Target();
        target.action = "view";
        target.pkg = "self";
        target.method = "activity";
        target.uri = new Uri.Builder().scheme("miui-music").authority("display").appendPath("artist").appendPath(songGroup.id).appendQueryParameter("anim", "overlap").appendQueryParameter("check_online_service", String.valueOf(true)).build();
        displayItem.subscription = new Subscription();
        displayItem.subscription.subscribe("click", target);
        return displayItem;
    }

    /**
     * Fields are filled by JSONField name; content and keyword are the only ones the mapping
     * reads.
     */
    private static class Response {
        @JSONField(name = "content")
        public List<AbsNormalOnlineParser.SearchSinger> content;
        @JSONField(name = "keyword")
        public String keyword;
        @JSONField(name = "length")
        public int length;
        @JSONField(name = "start")
        public int start;
        @JSONField(name = "total")
        public int total;

        private Response() {
        }
    }
}
