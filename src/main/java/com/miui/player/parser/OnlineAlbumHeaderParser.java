/*
 * Builds the album page header from a JSON body. It unwraps the response and reads its music
 * album, converting it to an Album. The item is then filled with the title, a year-and-language
 * subtitle, the image, album media data, Firebase stat info and an exposure subscription. That
 * subscription calls a stat URI when the header is shown.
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
import com.xiaomi.music.online.model.Album;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Strings;

public class OnlineAlbumHeaderParser implements AbsNormalOnlineParser<DisplayItem> {
    private static final String TAG = "OnlineAlbumHeaderParser";

    public static Parser create() {
        return new OnlineAlbumHeaderParser();
    }

    @Override
    public DisplayItem parse(String jsonBody) throws Throwable {
        final Response response = JSON.parseObject(jsonBody,
                new TypeReference<RawResponse<Response>>() {
                }).response;
        return getHeaderDisplayItem(response);
    }

    private DisplayItem getHeaderDisplayItem(final Response response) {
        DisplayItem item = new DisplayItem();
        item.uiType = new UIType();
        item.uiType.type = "header_tshape_songgroup";

        // Neither the response nor its musicalbum object is checked for null here; both must be
        // present in the JSON.
        final MusicAlbum musicAlbum = response.musicAlbum;
        final Album album = musicAlbum.toAlbum();

        item.id = musicAlbum.contentId;
        item.title = musicAlbum.title;
        // Puts the release year and the language either side of a bar with two spaces on each
        // side. A missing value is handed to the formatter as null.
        item.subtitle = Strings.formatStd("%s  |  %s", musicAlbum.releaseYear, musicAlbum.language);
        item.img = new DisplayItem.Image();
        item.img.url = musicAlbum.images == null ? null : musicAlbum.images.getImage();

        MediaData data = new MediaData();
        data.type = "album";
        data.setObject(album);
        item.data = data;

        // The stat_to entry inside stat_info.extra sends this header's stats to Firebase.
        JSONObject extra = new JSONObject();
        extra.put("stat_to", MusicTrackEvent.TO_FIREBASE);
        item.stat_info = new JSONObject();
        item.stat_info.put("extra", extra);

        item.subscription = new Subscription();
        Subscription.Target target = new Subscription.Target();
        target.method = "call";
        target.uri = new Uri.Builder()
                .scheme("miui-music")
                .authority("call")
                .appendPath("stat")
                .appendPath("open_online_album")
                .build();
        item.subscription.subscribe("exposure", target);
        return item;
    }

    private static class Response {
        @JSONField(name = "musicalbum")
        public MusicAlbum musicAlbum;

        @JSONField(name = "musiclisting")
        public MusicListing musicListing;
    }
}
