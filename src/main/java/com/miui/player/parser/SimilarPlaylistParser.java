/*
 * Builds a two-column grid of similar playlists with a header from a JSON response. The root is
 * configured before any parsing, so an empty string or a missing or empty content list returns it
 * with children left unassigned. Each SimilarPlaylist becomes a big grid cell. The cell's image
 * comes directly from the entry's image string, and its click target opens the recommend view for
 * its content_id.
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

public class SimilarPlaylistParser implements AbsNormalOnlineParser<DisplayItem> {
    /**
     * Single shared instance; parse uses only locals, so repeated calls do not affect each other.
     */
    public static final Parser INSTANCE = new SimilarPlaylistParser();

    public static Parser getInstance() {
        return INSTANCE;
    }

    static class Response {
        @JSONField
        public ArrayList<SimilarPlaylist> content;
    }

    @Override
    public DisplayItem parse(String responseString) throws Throwable {
        DisplayItem root = DisplayItem.createDisplayItem("grid_dynamic_similar_playlist");
        root.title = ApplicationHelper.instance().getContext().getString(R.string.similar_playlists);
        root.uiType.setParamInt("show_header", 1);
        root.uiType.setParamInt("column_num", 2);
        root.uiType.setParamInt("grid_item_space", 6);
        if (TextUtils.isEmpty(responseString))
            return root;

        RawResponse<Response> rawResponse = JSON.parseObject(responseString, new TypeReference<RawResponse<Response>>() {
        });
        // Guards against a null wrapper before reading its body.
        Response response = rawResponse == null ? null : rawResponse.response;
        if (response == null || response.content == null || response.content.isEmpty())
            return root;

        root.children = new ArrayList<DisplayItem>();
        // The loop variable named album holds a SimilarPlaylist entry.
        for (SimilarPlaylist album : response.content) {
            DisplayItem item = DisplayItem.createDisplayItem("cell_griditem_playlist_big");
            item.id = album.content_id;
            item.title = album.title;
            item.img = new DisplayItem.Image();
            item.img.url = album.image;
            item.subscription = new Subscription();
            Subscription.Target target = new Subscription.Target();
            target.action = "view";
            target.pkg = "self";
            target.method = "activity";
            target.uri = new Uri.Builder().scheme("miui-music").authority("display")
                    .appendPath("recommend")
                    .appendPath(String.valueOf(item.id))
                    .appendQueryParameter("anim", "overlap")
                    .build();
            item.subscription.subscribe("click", target);
            // Cells keep the order of the content list.
            root.children.add(item);
        }
        return root;
    }
}
