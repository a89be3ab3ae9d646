/*
 * Turns a playlist-detail JSON response into a single header DisplayItem for a songgroup. parse
 * unwraps the RawResponse envelope with fastjson into the private Response holder.
 * getHeaderDisplayItem then maps its playlist onto the item's UI type, text, image, media data,
 * stat info and an exposure subscription.
 */
package com.miui.player.parser;

import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.Subscription;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MusicTrackEvent;

public class OnlinePlaylistHeaderParser implements AbsNormalOnlineParser<DisplayItem> {
    public static Parser create() {
        return new OnlinePlaylistHeaderParser();
    }

    /**
     * Deserializes through an anonymous TypeReference so fastjson keeps the generic
     * RawResponse<Response> type, then hands only the inner response to the mapper.
     */
    @Override
    public DisplayItem parse(String str) throws Throwable {
        return getHeaderDisplayItem(JSON.parseObject(str, new TypeReference<RawResponse<OnlinePlaylistHeaderParser.Response>>() {
        }).response);
    }

    private DisplayItem getHeaderDisplayItem(Response response) {
        DisplayItem displayItem = new DisplayItem();
        displayItem.uiType = new UIType();
        displayItem.uiType.type = "header_tshape_songgroup";
        // The playlist is read in two forms: raw for the id, title and release year, and as a
        // converted SongGroup for the image URL and the attached media object.
        AbsNormalOnlineParser.Playlist playlist = response.playlist;
        SongGroup songGroup = playlist.toSongGroup();
        displayItem.id = String.valueOf(playlist.contentId);
        displayItem.title = playlist.title;
        displayItem.subtitle = playlist.releaseYear;
        displayItem.img = new DisplayItem.Image();
        displayItem.img.url = songGroup.pic_large_url;
        displayItem.data = new MediaData();
        displayItem.data.type = "songgroup";
        displayItem.data.setObject(songGroup);
        // The statistics extra is nested under the key extra, with stat_to set to
        // MusicTrackEvent.TO_FIREBASE.
        JSONObject extraObject = new JSONObject();
        extraObject.put("stat_to", MusicTrackEvent.TO_FIREBASE);
        displayItem.stat_info = new JSONObject();
        displayItem.stat_info.put("extra", extraObject);
        displayItem.subscription = new Subscription();
        Subscription.Target target = new Subscription.Target();
        target.method = "call";
        target.uri = new Uri.Builder().scheme("miui-music").authority("call").appendPath("stat").appendPath("open_online_playlist").build();
        displayItem.subscription.subscribe("exposure", target);
        return displayItem;
    }

    /**
     * Holder for the inner response object; fastjson fills its fields by the JSONField names
     * musiclisting and playlist.
     */
    private static class Response {
        @JSONField(name = "musiclisting")
        public AbsNormalOnlineParser.MusicListing musicListing;
        @JSONField(name = "playlist")
        public AbsNormalOnlineParser.Playlist playlist;

        private Response() {
        }
    }
}
