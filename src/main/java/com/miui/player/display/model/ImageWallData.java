package com.miui.player.display.model;

import android.text.TextUtils;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

/**
 * One tile of the scrolling album-art wall: where its image comes from, the size it is drawn at
 * and the time it was last updated. The bitmap is decoded at the drawn size times getScale().
 *
 * Two tiles of the same album (same album and artist name) are equal whatever their urls, so the
 * wall shows an album once even when several of its songs are listed; tiles without an album name
 * are equal when their urls are.
 */
public final class ImageWallData {
    /**
     * Bitmap pixels per drawn pixel.
     */
    private static final float SCALE = 1.0f;

    private final String mUrl;
    private final ImageBuilder.ImageLoader mImageLoader;
    private final int mWidth;
    private final int mHeight;
    private final long mLastUpdateTime;
    private final String mArtist;
    private final String mAlbum;
    private final int mDefaultColor;

    private ImageWallData(Builder builder) {
        mUrl = builder.mUrl;
        mImageLoader = builder.mImageLoader;
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
        mLastUpdateTime = builder.mLastUpdateTime;
        mArtist = builder.mArtist;
        mAlbum = builder.mAlbum;
        mDefaultColor = ApplicationHelper.instance().getContext().getResources()
                .getColor(R.color.display_grid_album_default_background_color);
    }

    public String getUrl() {
        return mUrl;
    }

    public ImageBuilder.ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public float getScale() {
        return SCALE;
    }

    public int getScaleWidth() {
        return (int) (mWidth * SCALE);
    }

    public int getScaleHeight() {
        return (int) (mHeight * SCALE);
    }

    /**
     * The colour drawn in the tile until its bitmap arrives.
     */
    public int getDefaultColor() {
        return mDefaultColor;
    }

    private boolean hasAlbum() {
        return !TextUtils.isEmpty(mAlbum);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageWallData)) {
            return false;
        }
        ImageWallData other = (ImageWallData) o;
        if (hasAlbum() || other.hasAlbum()) {
            return TextUtils.equals(mAlbum, other.mAlbum) && TextUtils.equals(mArtist, other.mArtist);
        }
        return TextUtils.equals(mUrl, other.mUrl);
    }

    @Override
    public int hashCode() {
        if (hasAlbum()) {
            return 31 * mAlbum.hashCode() + (mArtist != null ? mArtist.hashCode() : 0);
        }
        return mUrl != null ? mUrl.hashCode() : 0;
    }

    public static final class Builder {
        private final String mUrl;
        private final ImageBuilder.ImageLoader mImageLoader;
        private int mWidth;
        private int mHeight;
        private long mLastUpdateTime;
        private String mArtist;
        private String mAlbum;

        public Builder(String url, ImageBuilder.ImageLoader loader) {
            mUrl = url;
            mImageLoader = loader;
        }

        public Builder setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
            return this;
        }

        public Builder setLastUpdateTime(long time) {
            mLastUpdateTime = time;
            return this;
        }

        public Builder setArtist(String artist) {
            mArtist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            mAlbum = album;
            return this;
        }

        public ImageWallData build() {
            return new ImageWallData(this);
        }
    }
}
