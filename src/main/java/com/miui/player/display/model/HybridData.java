package com.miui.player.display.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * Payload of a "hybrid" card: the web page it shows.
 */
@JSONType
public class HybridData {

    @JSONField
    public String url;
}
