// Stand-in for ExtractorMediaSource.Factory of the ExoPlayer 2.9/2.10 API the code was written for;
// the served 2.14.2 has its successor, ProgressiveMediaSource, to which this hands on.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource {

    private ExtractorMediaSource() {
    }

    public static final class Factory {
        private final ProgressiveMediaSource.Factory mFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            mFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        public Factory setExtractorsFactory(ExtractorsFactory extractorsFactory) {
            mFactory.setExtractorsFactory(extractorsFactory);
            return this;
        }

        public MediaSource createMediaSource(Uri uri) {
            return mFactory.createMediaSource(uri);
        }
    }
}
