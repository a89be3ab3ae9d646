/*
 * Holds one group of cells as read from bucket JSON.
 */
package com.miui.player.parser;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

/**
 * A bucket contains a group of {@link com.miui.player.parser.BucketCell}s.
 */
class Bucket {
    @JSONField
    public String bucket_id;

    @JSONField
    public String bucket_name;

    /**
     * BucketListParser.addSubscription switches on this value to choose where a tap on the whole
     * group leads.
     */
    @JSONField
    public String content_type;

    @JSONField
    public String name;

    @JSONField
    public ArrayList<BucketCell> content;
}
