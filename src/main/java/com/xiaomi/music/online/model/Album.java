/*
 * Plain fastjson model of an album: identifiers, names, artwork, counters, descriptive text and a
 * list of song global ids, plus two type constants. It has no behavior, and each field is bound
 * under its own name as the JSON key.
 */
package com.xiaomi.music.online.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.List;

@JSONType
public class Album implements DataInterface {
    public static final int TYPE_LOCAL_ALL = 0;
    public static final int TYPE_FAVORITE = 1;
    private static final long serialVersionUID = 1L;

    @JSONField
    public String id;

    @JSONField
    public String online_album_id;

    @JSONField
    public String name;

    @JSONField
    public List<String> song_global_ids;

    @JSONField
    public String pic_large_url;

    /**
     * Primitive numeric fields such as this one default to 0 when their key is absent.
     */
    @JSONField
    public long date_updated;

    @JSONField
    public int count;

    @JSONField
    public int price;

    @JSONField
    public long favCount;

    @JSONField
    public long play_count;

    @JSONField
    public String translate_name;

    @JSONField
    public String artist_name;

    @JSONField
    public String artist_id;

    @JSONField
    public String genre;

    @JSONField
    public String description;

    @JSONField
    public String intro;

    @JSONField
    public String publish_time;

    @JSONField
    public int albumType;

    /**
     * A primitive flag, so JSON without this key deserializes it as false.
     */
    @JSONField
    public boolean isFromDb;


}
