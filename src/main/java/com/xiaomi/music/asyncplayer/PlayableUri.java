/*
 * Describes an audio Uri for the player: whether it should be cached, whether it needs the
 * network, and the bitrate of local files, which is read lazily.
 */
package com.xiaomi.music.asyncplayer;

import android.net.Uri;

import entagged.audioformats.AudioFile;
import entagged.audioformats.AudioFileIO;
import entagged.audioformats.exceptions.CannotReadException;

import java.io.File;

public class PlayableUri implements AudioPlayer.Playable {

    private final Uri mUri ;

    private final boolean mNeedCache;
    
    /**
     * A value of -1 means not yet computed; after the first getBitrate call it holds the result,
     * which is 0 when the bitrate is unknown.
     */
    private int mBitrate = -1;

    public PlayableUri(Uri uri, boolean isOnlineMusic) {
        if (uri == null) {
            throw new IllegalArgumentException("uri must be non-null");
        }
        mUri = uri;
        mNeedCache = isOnlineMusic;
    }

    public PlayableUri(Uri uri) {
        this(uri, false);
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public boolean shouldCache() {
        return mNeedCache;
    }
    
    @Override
    public int getBitrate() {
        if (mBitrate != -1) {
            return mBitrate;
        }
        
        mBitrate = 0;
        // Only file Uris are read. Other schemes and unreadable files leave 0, and the result is
        // cached, so the file is opened at most once.
        if ("file".equalsIgnoreCase(mUri.getScheme())) {
            try {
                AudioFile file = AudioFileIO.read(new File(mUri.getPath()));
                mBitrate = file.getBitrate();
            } catch (CannotReadException e) {
                // ignore exception
            } 
        }
        return mBitrate;
    }
    
    @Override
    public String getExtra() {
        // It's bitrate for local audio
        return String.valueOf(getBitrate());
    }

    @Override
    public boolean needNetwork() {
        return PlayerProxy.isRemoteUri(mUri);
    }

}
