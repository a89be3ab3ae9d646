/*
 * Holds a resolved play URL for one song at one bitrate. getData wraps that URL in a Result that
 * always carries OnlineErrorCode.OK, whatever the URL's value.
 */
package com.xiaomi.music.online.model;

import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.OnlineErrorCode;

public class SongLink {
    protected String mSongId;
    protected int mBitrate;
    private String mUrl;

    public SongLink(String url, String mSongId, int mBitrate) {
        this.mUrl = url;
        this.mSongId = mSongId;
        this.mBitrate = mBitrate;
    } // SongLink

    public Result<String> getData() {
        return Result.create(OnlineErrorCode.OK, mUrl);
    } // getData

    public String getAudioId() {
        return mSongId;
    } // getAudioId

    public int getBitrate() {
        return mBitrate;
    } // getBitrate
}
