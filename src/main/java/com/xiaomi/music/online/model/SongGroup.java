/*
 * A fastjson-bound data object for a curated song group, with one public field per JSON key. The
 * getters below are excluded from both serialization directions, so they never add or read keys.
 * They derive display values with fallbacks: the image URL, the bubble title, and an id that
 * prefers the online id over local_id.
 */
package com.xiaomi.music.online.model;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * 精选的数据结构
 */
public final class SongGroup implements DataInterface {
    private static final long serialVersionUID = 1L;
    @JSONField
    public int local_id;

    @JSONField
    public String id;

    @JSONField
    public String nid;

    @JSONField
    public String eid;

    @JSONField
    public int list_type;

    @JSONField
    public String name;

    @JSONField
    public String subtitle;

    @JSONField
    public String description;

    @JSONField
    public String intro;

    @JSONField
    public String url;

    @JSONField
    public String pic_large_url;

    @JSONField
    public int count;

    @JSONField
    public List<Song> songs;

    @JSONField
    public long date_added;

    @JSONField
    public String update_time;

    @JSONField
    public String bubble_up_time;

    @JSONField
    public String bubble_down_time;

    @JSONField
    public String bubble_title;

    @JSONField
    public String request_url;

    @JSONField
    public List<String> tags;

    @JSONField
    public List<Comment> comments;

    @JSONField
    public int comment_num;

    @JSONField
    public int reader_num;

    /**
     * The JSON key is fav_count, while the Java field is favCount.
     */
    @JSONField(name = "fav_count")
    public long favCount;

    /**
     * The JSON key is plays_count, while the Java field is playCount.
     */
    @JSONField(name = "plays_count")
    public long playCount;

    @JSONField(deserialize = false, serialize = false)
    public String getImageUrl() {
        // pic_large_url wins whenever it is non-empty; otherwise url is returned, even if url is
        // null.
        return !TextUtils.isEmpty(pic_large_url) ? pic_large_url : url;
    }

    // 如果没有设置气泡标题，用副标题代替
    @JSONField(deserialize = false, serialize = false)
    public String getBubbleTitle() {
        return !TextUtils.isEmpty(bubble_title) ? bubble_title : subtitle;
    } // getBubbleTitle

    // 网络ID优先于本地ID
    @JSONField(deserialize = false, serialize = false)
    public String getId() {
        // For example, list_type 100 has no online id, so the result is local_id as text. That is
        // "0" when local_id was never set.
        String id = getOnlineId();
        if (TextUtils.isEmpty(id)) id = String.valueOf(local_id);
        return id;
    } // getId

    // 只有list_type在100~199区间时才有网络ID
    @JSONField(deserialize = false, serialize = false)
    public String getOnlineId() {
        // Both bounds are exclusive, so only list_type 101 through 199 qualifies. For list_type
        // 150 with an empty id, nid is returned.
        if (list_type < 200 && list_type > 100) {
            return !TextUtils.isEmpty(id) ? id : nid;
        }
        return null;
    } // getOnlineId

    public static final class Comment {
        public String content;
        public String author;
    }
}
