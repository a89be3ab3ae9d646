package com.xiaomi.music.online.model;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class Artist implements DataInterface {
    private static final long serialVersionUID = 1L;

    /**
     * The online id.
     */
    @JSONField
    public String id;

    @JSONField
    public String artist_id;

    @JSONField
    public String artist_name;

    @JSONField
    public int song_count;

    @JSONField
    public String avatar_big;

    /**
     * The online id when there is one, else the local artist id.
     */
    @JSONField(deserialize = false, serialize = false)
    public String getId() {
        return !TextUtils.isEmpty(id) ? id : artist_id;
    }
}
