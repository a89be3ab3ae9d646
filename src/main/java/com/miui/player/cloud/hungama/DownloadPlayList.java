/*
 * Holds one favorite list received from the server (its online id, picture URL, name and list
 * type) as a plain mutable bean with getters, setters and a toString that prints all four values
 * for logging.
 */
package com.miui.player.cloud.hungama;

public class DownloadPlayList {
    private String mOnlineId;
    private String mPicUrl;
    private String mName;
    private int mListType;

    public String getOnlineId() {
        return mOnlineId;
    }

    public void setOnlineId(String onlineId) {
        this.mOnlineId = onlineId;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public void setPicUrl(String picUrl) {
        this.mPicUrl = picUrl;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getListType() {
        return mListType;
    }

    public void setListType(int listType) {
        this.mListType = listType;
    }

    @Override
    public String toString() {
        return "DownloadPlayList{" +
                "onlineId='" + mOnlineId + '\'' +
                ", picUrl='" + mPicUrl + '\'' +
                ", name='" + mName + '\'' +
                ", listType=" + mListType +
                '}';
    }
}
