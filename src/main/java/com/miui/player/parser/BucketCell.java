/*
 * Holds one content cell as read from bucket JSON, with fields for audio, video, live radio, genre
 * and browse entries, and picks which image URL to show from the sizes present.
 */
package com.miui.player.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * A cell in a {@link com.miui.player.parser.Bucket}
 */
class BucketCell {
    /**
     * Prefers image_500, then image_300, then image, skipping null or empty values; it returns
     * image as it is, which may be null.
     */
    public String getImage() {
        if (!TextUtils.isEmpty(image_500)) {
            return image_500;
        } else if (!TextUtils.isEmpty(image_300)) {
            return image_300;
        } else {
            return image;
        }
    }

    /**
     * Prefers image, falling back to image_300 when image is null or empty; the video builders use
     * it for the cover.
     */
    public String getRectImage() {
        if (!TextUtils.isEmpty(image)) {
            return image;
        } else {
            return image_300;
        }
    }

    /**
     * BucketCellParser switches on this value to choose how the cell is built, and
     * parseToMediaData checks it against SUPPORTED_TYPE_ID.
     */
    @JSONField
    public String typeid;

    @JSONField
    public String content_title;

    @JSONField
    public String p_name;

    @JSONField
    public String p_id;

    @JSONField
    public String id;

    // for video
    @JSONField
    public String image;

    @JSONField
    public String tags;

    @JSONField
    public String image_300;

    @JSONField
    public String image_500;

    @JSONField
    public String content_text;

    // for live radio
    @JSONField(name = "live_url")
    public String liveUrl;

    @JSONField
    public String genres;

    @JSONField
    public List<VideoPlaylistCell> details;

    @JSONField
    public int moviecount;
}
