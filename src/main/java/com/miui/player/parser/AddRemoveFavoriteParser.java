/*
 * Turns a JSON reply body into a Boolean result by reading it into the private SimpleResponse
 * holder, where the reply's message sits one level down in a nested response object.
 */
package com.miui.player.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.parser.Parser;

public class AddRemoveFavoriteParser implements AbsNormalOnlineParser<Boolean> {
    public static Parser create() {
        return new AddRemoveFavoriteParser();
    }

    @Override
    public Boolean parse(String content) throws Throwable {
        SimpleResponse response = JSON.parseObject(content, new TypeReference<SimpleResponse>() {});
        // Only status_code decides the result: 200 gives true, anything else, including a missing
        // field that leaves it at 0, gives false; the nested message never affects it.
        return response.statusCode == 200;
    }

    private static class SimpleResponse {
        @JSONField(name = "status_code")
        public int statusCode;

        @JSONField
        public SimpleResponseMessage response;
    }

    private static class SimpleResponseMessage {
        @JSONField
        public String message;
    }
}
