package com.xiaomi.music.hybrid;

import com.alibaba.fastjson.JSONObject;

/**
 * A feature's answer to a page: a code (0 success, else the error) and its content, which the page
 * reads as the JSON text {"code": code, "content": content}.
 */
public class Response {
    private final int mCode;
    private final Object mContent;

    public Response(int code, Object content) {
        mCode = code;
        mContent = content;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("code", mCode);
        json.put("content", mContent);
        return json.toJSONString();
    }
}
