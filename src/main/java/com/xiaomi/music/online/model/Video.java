/*
 * A fastjson-bound video record. Each public field maps to the JSON key of the same name, and the
 * class has no derived accessors or logic.
 */
package com.xiaomi.music.online.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class Video implements DataInterface {
    private static final long serialVersionUID = 2L;

    @JSONField
    public String id;

    @JSONField
    public String title;

    @JSONField
    public long play_count;

    @JSONField
    public String pic_large_url;

    @JSONField
    public long fav_count;

    @JSONField
    public String album_id;

    @JSONField
    public String album_name;

    @JSONField
    public int moviecount;
}
