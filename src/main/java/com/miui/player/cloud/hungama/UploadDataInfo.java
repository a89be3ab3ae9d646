package com.miui.player.cloud.hungama;

/**
 * One pending upload item, fixed at construction. localId holds a row _id as a string. contentId
 * holds the server id taken from the row's global id. uploadAction holds the 0 or 1 state copied
 * from that row.
 */
class UploadDataInfo {
    public static final String TYPE_SONG = "song";
    public static final String TYPE_ARTIST = "artist";
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_PLAYLIST = "playlist";

    /**
     * The local id.
     */
    private String localId;

    /**
     * The data type, one of {@link #TYPE_SONG}, {@link #TYPE_PLAYLIST}, {@link #TYPE_ARTIST}
     * and {@link #TYPE_ALBUM}.
     */
    private String dataType;

    /**
     * The upload action: 0 to add, 1 to delete.
     */
    private int uploadAction;

    /**
     * The content id.
     */
    private String contentId;

    UploadDataInfo(String localId, String dataType, int action, String contentId) {
        this.localId = localId;
        this.dataType = dataType;
        this.uploadAction = action;
        this.contentId = contentId;
    }

    String getLocalId() {
        return localId;
    }

    String getDataType() {
        return dataType;
    }

    int getUploadAction() {
        return uploadAction;
    }

    String getContentId() {
        return contentId;
    }

    @Override
    public String toString() {
        return "UploadDataInfo{" + "localId='" + localId + '\'' + ", dataType='" + dataType + '\''
                + ", uploadAction=" + uploadAction + ", contentId='" + contentId + '\'' + '}';
    }
}
