/*
 * Converts a playlist search response into a list_dynamic DisplayItem of songgroup cells. parse
 * unwraps the fastjson RawResponse envelope, and responseToItem adds one child per playlist in
 * response order. playListToItem fills each cell from the raw playlist (title, track count, id)
 * and from its SongGroup conversion (image and media object). It then wires a click that opens the
 * playlist under the recommend display path.
 */
package com.miui.player.parser;

import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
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

public class OnlineSearchPlayListParser implements AbsNormalOnlineParser<DisplayItem> {
    public static OnlineSearchPlayListParser create() {
        return new OnlineSearchPlayListParser();
    }

    /**
     * Skips parsing for null or empty JSON, so the returned list item is empty rather than null.
     */
    @Override
    public DisplayItem parse(String json) throws Throwable {
        Response response = null;
        if (!TextUtils.isEmpty(json)) {
            response = JSON.parseObject(json, new TypeReference<RawResponse<OnlineSearchPlayListParser.Response>>() {
            }).response;
        }
        return responseToItem(response);
    }

    private DisplayItem responseToItem(Response response) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "list_dynamic";
        displayItem.children = new ArrayList();
        // A missing response or content list yields zero children; repeated entries in the server
        // list each become a separate cell.
        if (!(response == null || response.content == null)) {
            List<AbsNormalOnlineParser.Playlist> list = response.content;
            for (int i = 0; i < list.size(); i++) {
                displayItem.children.add(playListToItem(list.get(i), response.keyword));
            }
        }
        return displayItem;
    }

    private DisplayItem playListToItem(AbsNormalOnlineParser.Playlist playlist, String keyword) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.title = DisplayItemUtils.addSearchHighlight(playlist.title, keyword);
        // The track count is boxed as Long and formatted into the localized search_songs_count
        // string; this reads the application context from ApplicationHelper.
        displayItem.subtitle = ApplicationHelper.instance().getContext().getString(R.string.search_songs_count, new Object[]{Long.valueOf(playlist.musicTracksCount)});
        // contentId is converted with String.valueOf both here and in the URI below, so the item
        // id and the path segment share the same text.
        displayItem.id = String.valueOf(playlist.contentId);
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "cell_listitem_searchsonggroup";
        displayItem.uiType.extra = new ArrayMap();
        displayItem.uiType.extra.put("html_tag_in_title", String.valueOf(1));
        SongGroup songGroup = playlist.toSongGroup();
        displayItem.img = new DisplayItem.Image();
        displayItem.img.url = songGroup.pic_large_url;
        displayItem.data = new MediaData();
        displayItem.data.type = "songgroup";
        displayItem.data.setObject(songGroup);
        Subscription.Target target = new Subscription.Target();
        target.action = "view";
        target.pkg = "self";
        target.method = "activity";
        target.uri = new Uri.Builder().scheme("miui-music").authority("display").appendPath("recommend").appendPath(String.valueOf(playlist.contentId)).appendQueryParameter("anim", "overlap").appendQueryParameter("check_online_service", String.valueOf(true)).build();
        displayItem.subscription = new Subscription();
        displayItem.subscription.subscribe("click", target);
        return displayItem;
    }

    /**
     * fastjson maps these by JSONField name; the mapping uses only content and keyword.
     */
    private static class Response {
        @JSONField(name = "content")
        public List<AbsNormalOnlineParser.Playlist> content;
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
