/*
 * Builds the artist page header from a JSON body. The unwrapped response carries the artist id and
 * name, plus images inherited from AbsModelWithImage. The header picture uses the 800 image
 * variant, and stays null when no images were sent.
 */
package com.miui.player.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.display.model.DisplayItem;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;

public class OnlineArtistHeaderParser implements AbsNormalOnlineParser<DisplayItem> {

    public static OnlineArtistHeaderParser create() {
        return new OnlineArtistHeaderParser();
    }

    @Override
    public DisplayItem parse(String jsonBody) throws Throwable {
        final Response response = JSON.parseObject(jsonBody,
                new TypeReference<RawResponse<Response>>() {
                }).response;
        return getHeaderDisplayItem(response);
    }

    private DisplayItem getHeaderDisplayItem(final Response response) {
        final DisplayItem item = DisplayItem.createDisplayItem(
                "header_tshape_artist");
        // The response is not checked for null, so the JSON must carry a response payload.
        item.id = response.id;
        item.title = response.name;
        item.img = new DisplayItem.Image();
        item.img.url = response.images == null ? null : response.images.getImage800();
        return item;
    }

    private static class Response extends AbsModelWithImage {
        @JSONField
        public String id;

        @JSONField
        public String name;

        @JSONField
        public String desc;

        @JSONField
        public String gender;
    }
}
