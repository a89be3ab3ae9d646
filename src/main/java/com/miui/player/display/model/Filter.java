package com.miui.player.display.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * Filter attached to a list header. filter_url loads the page of filter choices that the header's
 * filter switch opens.
 */
@JSONType
public class Filter {

    @JSONField
    public String filter_url;
}
