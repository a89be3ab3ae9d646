/*
 * Turns a JSON reply body into a Boolean result by reading it into the private SimpleResponse
 * holder and checking its status code and status flag.
 */
package com.miui.player.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.parser.Parser;

public class AddRecentPlayParser implements AbsNormalOnlineParser<Boolean> {
    public static Parser<Boolean, String> create() {
        return new AddRecentPlayParser();
    }

    @Override
    public Boolean parse(String content) throws Throwable {
        SimpleResponse response = JSON.parseObject(content, new TypeReference<SimpleResponse>() {});
        // Both checks must pass, so a reply with status_code 200 but status false yields false; if
        // parseObject returns null, the field read throws, which parse declares.
        return response.statusCode == 200 && response.status;
    }

    private static class SimpleResponse {
        @JSONField
        public boolean status;

        @JSONField(name = "status_code")
        public int statusCode;

        @JSONField
        public String message;
    }
}
