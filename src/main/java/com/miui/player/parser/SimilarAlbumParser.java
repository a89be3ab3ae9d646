/*
 * Builds a two-column grid of similar albums with a header from a JSON response. parse sets up the
 * root item first, then returns it unchanged for an empty string or when the wrapper, body or
 * content list is missing or empty. root.children is only assigned when there is at least one
 * album. Each album becomes a big grid cell whose click target opens that album's view.
 */
package com.miui.player.parser;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.Subscription;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.parser.Parser;

import java.util.ArrayList;

public class SimilarAlbumParser implements AbsNormalOnlineParser<DisplayItem> {
    /**
     * One shared instance; the parser has no fields, so repeated parse calls share nothing.
     */
    public static final Parser INSTANCE = new SimilarAlbumParser();

    public static Parser getInstance() {
        return INSTANCE;
    }

    static class Response {
        @JSONField
        public ArrayList<MusicAlbum> content;
    }

    @Override
    public DisplayItem parse(String responseString) throws Throwable {
        DisplayItem root = DisplayItem.createDisplayItem("grid_dynamic_similar_album");
        root.title = ApplicationHelper.instance().getContext().getString(R.string.similar_albums);
        root.uiType.setParamInt("show_header", 1);
        root.uiType.setParamInt("column_num", 2);
        root.uiType.setParamInt("grid_item_space", 6);
        if (TextUtils.isEmpty(responseString))
            return root;

        RawResponse<Response> rawResponse = JSON.parseObject(responseString, new TypeReference<RawResponse<Response>>() {
        });
        // A null wrapper is treated like a missing body.
        Response response = rawResponse == null ? null : rawResponse.response;
        if (response == null || response.content == null || response.content.isEmpty())
            return root;

        root.children = new ArrayList<DisplayItem>();
        for (MusicAlbum album : response.content) {
            DisplayItem item = DisplayItem.createDisplayItem("cell_griditem_album_big");
            // The album's contentId is stored as the item id and reused as the URI path segment
            // below.
            item.id = album.contentId;
            item.title = album.title;
            item.img = new DisplayItem.Image();
            item.img.url = album.images.getImage();
            item.subscription = new Subscription();
            Subscription.Target target = new Subscription.Target();
            target.action = "view";
            target.pkg = "self";
            target.method = "activity";
            target.uri = new Uri.Builder().scheme("miui-music").authority("display").appendPath("album")
                    .appendPath(String.valueOf(item.id))
                    .appendQueryParameter("anim", "overlap")
                    .build();
            item.subscription.subscribe("click", target);
            root.children.add(item);
        }
        return root;
    }
}
