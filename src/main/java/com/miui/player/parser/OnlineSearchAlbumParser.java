/*
 * Converts an album search response into a list_dynamic DisplayItem whose children are album
 * cells. parse unwraps the fastjson RawResponse envelope, and responseToItem walks the content
 * list in order. albumToItem builds each cell with the search keyword highlighted in its title, a
 * track-count subtitle, a cover image, album media data and a click target that opens the album
 * page.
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
import com.xiaomi.music.online.model.Album;

import java.util.ArrayList;
import java.util.List;

public class OnlineSearchAlbumParser implements AbsNormalOnlineParser<DisplayItem> {
    public static OnlineSearchAlbumParser create() {
        return new OnlineSearchAlbumParser();
    }

    /**
     * Null or empty JSON skips parsing and leaves response null, which still yields an empty list
     * item rather than null.
     */
    @Override
    public DisplayItem parse(String json) throws Throwable {
        Response response = null;
        if (!TextUtils.isEmpty(json)) {
            response = JSON.parseObject(json, new TypeReference<RawResponse<OnlineSearchAlbumParser.Response>>() {
            }).response;
        }
        return responseToItem(response);
    }

    private DisplayItem responseToItem(Response response) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "list_dynamic";
        displayItem.children = new ArrayList();
        // A missing response and a missing content list both produce a list item with zero
        // children; otherwise one child is added per album, in server order.
        if (!(response == null || response.content == null)) {
            List<AbsNormalOnlineParser.MusicAlbum> list = response.content;
            for (int i = 0; i < list.size(); i++) {
                displayItem.children.add(albumToItem(list.get(i), response.keyword));
            }
        }
        return displayItem;
    }

    private DisplayItem albumToItem(AbsNormalOnlineParser.MusicAlbum musicAlbum, String keyword) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.title = DisplayItemUtils.addSearchHighlight(musicAlbum.title, keyword);
        // The subtitle is the localized search_songs_count string formatted with the track count
        // boxed as Long, so this needs the application context from ApplicationHelper.
        displayItem.subtitle = ApplicationHelper.instance().getContext().getString(R.string.search_songs_count, new Object[]{Long.valueOf(musicAlbum.musicTracksCount)});
        displayItem.id = musicAlbum.contentId;
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "cell_listitem_searchalbum";
        displayItem.uiType.extra = new ArrayMap();
        // Stored as the string "1" under html_tag_in_title, to go with the highlighted title set
        // above.
        displayItem.uiType.extra.put("html_tag_in_title", String.valueOf(1));
        Album album = musicAlbum.toAlbum();
        displayItem.img = new DisplayItem.Image();
        displayItem.img.url = album.pic_large_url;
        displayItem.data = new MediaData();
        displayItem.data.type = "album";
        displayItem.data.setObject(album);
        Subscription.Target target = new Subscription.Target();
        target.action = "view";
        target.pkg = "self";
        target.method = "activity";
        target.uri = new Uri.Builder().scheme("miui-music").authority("display").appendPath("album").appendPath(musicAlbum.contentId).appendQueryParameter("anim", "overlap").appendQueryParameter("check_online_service", String.valueOf(true)).build();
        displayItem.subscription = new Subscription();
        displayItem.subscription.subscribe("click", target);
        return displayItem;
    }

    /**
     * fastjson fills these fields by their JSONField names; only content and keyword are read when
     * building items.
     */
    private static class Response {
        @JSONField(name = "content")
        public List<AbsNormalOnlineParser.MusicAlbum> content;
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
