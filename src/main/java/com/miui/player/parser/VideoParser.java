/*
 * Deserializes a video-detail JSON response into a RawResponse that wraps an
 * AbsNormalOnlineParser.MusicVideo, then converts that payload to a Video with toVideo. When the
 * response is missing it returns null instead of throwing. INSTANCE is a shared instance with no
 * fields.
 */
package com.miui.player.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.xiaomi.music.online.impl.hungama.AbsNormalOnlineParser;
import com.xiaomi.music.online.impl.hungama.RawResponse;
import com.xiaomi.music.online.model.Video;
import com.xiaomi.music.parser.Parser;

/**
 * 解析视频详情
 */
public class VideoParser implements Parser<Video, String> {

    public static final VideoParser INSTANCE = new VideoParser();

    @Override
    public Video parse(String data) throws Throwable {
        RawResponse<AbsNormalOnlineParser.MusicVideo> raw = JSON.parseObject(data,
                new TypeReference<RawResponse<AbsNormalOnlineParser.MusicVideo>>() {
                });

        Video song;
        if (raw.response != null) {
            song = raw.response.toVideo();
        } else {
            song = null;
        }

        return song;
    }
}
