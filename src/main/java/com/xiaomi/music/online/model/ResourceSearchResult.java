/*
 * Holds where a resource search found its avatar, album cover or lyric url. It is built through
 * Builder, with the search type fixed when the builder is made.
 */
package com.xiaomi.music.online.model;

/**
 * Where an avatar, album cover or lyric was found.
 */
public class ResourceSearchResult {
    public final int mSearchType;
    public String mAvatarUrl;
    public String mAlbumUrl;
    public String mLyricUrl;
    public String mAlbumId;
    public String mArtistId;

    private ResourceSearchResult(int searchType) {
        mSearchType = searchType;
    }

    /**
     * The builder fills and returns one single instance, so setters called after build() change
     * the result already handed out.
     */
    public static class Builder {
        private final ResourceSearchResult mResult;

        public Builder(int searchType) {
            mResult = new ResourceSearchResult(searchType);
        }

        public Builder setAvatarUrl(String url) {
            mResult.mAvatarUrl = url;
            return this;
        }

        public Builder setAlbumUrl(String url) {
            mResult.mAlbumUrl = url;
            return this;
        }

        public Builder setLyricUrl(String url) {
            mResult.mLyricUrl = url;
            return this;
        }

        public Builder setArtistId(String artistId) {
            mResult.mArtistId = artistId;
            return this;
        }

        public ResourceSearchResult build() {
            return mResult;
        }
    }
}
