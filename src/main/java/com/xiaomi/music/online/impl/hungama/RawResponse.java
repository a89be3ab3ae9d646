/*
 * Envelope whose response field holds the typed payload.
 */
package com.xiaomi.music.online.impl.hungama;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class RawResponse<T> {
    @JSONField
    public T response;
}
