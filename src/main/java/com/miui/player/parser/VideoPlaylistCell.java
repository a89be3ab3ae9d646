/*
 * JSON-mapped record for one playlist video. toVideo copies name to title, p_name to album_name
 * and image to pic_large_url in a new Video.
 */
package com.miui.player.parser;

import com.alibaba.fastjson.annotation.JSONField;
import com.xiaomi.music.online.model.Video;

public class VideoPlaylistCell {
    @JSONField
    public String id;

    @JSONField
    public String name;

    @JSONField
    public String image;

    @JSONField
    public String p_name;

    public Video toVideo() {
        Video video = new Video();
        video.id = id;
        video.title = name;
        video.album_name = p_name;
        video.pic_large_url = image;
        return video;
    }
}
