/*
 * Parcelable holder for one video's id, stream URL, cover URL, a default image value and a size,
 * so it can be passed between Android components in an Intent or Bundle.
 */
package com.belralin.android.sdk.player;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoData implements Parcelable {
    private String videoId;
    private String videoUrl;
    private String coverUrl;
    private int defaultImg;
    private long size;


    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setVideoUrl(String url) {
        this.videoUrl = url;
    }

    public void setCoverUrl(String url) {
        this.coverUrl = url;
    }


    /**
     * No-arg constructor for use with the setters; the Parcel constructor serves CREATOR.
     */
    public VideoData(){

    }

    @Override
    public int describeContents() {
        // 0 means the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in VideoData(Parcel): three strings, an int, then a
        // long; changing one side alone shifts every later field.
        dest.writeString(this.videoId);
        dest.writeString(this.videoUrl);
        dest.writeString(this.coverUrl);
        dest.writeInt(this.defaultImg);
        dest.writeLong(this.size);
    }

    protected VideoData(Parcel in) {
        this.videoId =in.readString();
        this.videoUrl = in.readString();
        this.coverUrl = in.readString();
        this.defaultImg = in.readInt();
        this.size = in.readLong();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances; newArray only allocates an
     * empty array of the given length.
     */
    public static final Creator<VideoData> CREATOR = new Creator<VideoData>() {
        public VideoData createFromParcel(Parcel source) {
            return new VideoData(source);
        }

        public VideoData[] newArray(int size) {
            return new VideoData[size];
        }
    };
}
