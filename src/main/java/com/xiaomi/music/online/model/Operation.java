/*
 * Fastjson model pairing a link URL with a target package name; both stay null when their keys are
 * absent.
 */
package com.xiaomi.music.online.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class Operation implements DataInterface {

    private static final long serialVersionUID = 1L;

    @JSONField
    public String link_url;

    @JSONField
    public String target_package;
}
