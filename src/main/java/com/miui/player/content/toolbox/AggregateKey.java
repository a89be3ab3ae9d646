/*
 * Builds a deduplication key for a song from its global id, title, artist, album and file path,
 * with equality and hashing based only on the derived identify key. The constructor chooses that
 * key: online songs, songs without a path, and local files whose name matches the generated song
 * file name in the download location use the generated name, so copies from either side compare
 * equal; any other local file is keyed by its path and flagged third party.
 */
package com.miui.player.content.toolbox;

import android.text.TextUtils;

import com.miui.player.content.GlobalIds;
import com.miui.player.content.Sources;
import com.miui.player.util.StorageConfig;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.FileNameUtils;

public final class AggregateKey {
    public final String mGlobalId;
    public final String mTitle;
    public final String mAlbum;
    public final String mArtist;

    public final String mPath;
    public final String mIdentifyKey; //去重的关键字段
    
    private boolean mThirdParty;
    /**
     * Lazily cached hash of mIdentifyKey; zero means not yet computed.
     */
    private int mHashCode;
    
    public boolean isThirdParty(){
        return mThirdParty;
    }
    
    /**
     * "mp3" 和未知专辑名视为没有专辑信息.
     */
    private static String getAlbumName(String album) {
        boolean ignoreAlbum = TextUtils.equals("mp3", album) || UIHelper.isUnknowName(album);
        return ignoreAlbum ? null : album;
    }
    
    AggregateKey(String globalId, String title, String artist, String album, String path) {
        mGlobalId = globalId;
        mTitle = title;
        // Unknown artist and album values become null, so they are left out of the generated file
        // name and of the later SQL match.
        mArtist = UIHelper.isUnknowName(artist) ? null : artist;
        mAlbum = getAlbumName(album);

        final int source = GlobalIds.getSource(globalId);
        
        // The potential duplicate file name.
        String name = StorageConfig.getSongFileName(mTitle, mArtist, mAlbum);

        // online song
        if (Sources.isOnline(source)) {
            mThirdParty = false;
            mPath = path;
            
            mIdentifyKey = name;
            return;
        }

        // valid local song
        if (path != null && !path.isEmpty()) {
            // miui download
            if (name.equals(FileNameUtils.getName(path))
                    && StorageConfig.isMiuiDownloadMusic(path)) {
                // Both the name check and the download-location check hold, so this file gets the
                // same name-based key as an online copy of the song.
                mThirdParty = false;
                mPath = path;

                mIdentifyKey = name;
                return;
            }
            // others
            mThirdParty = true;
            mPath = path;
            // Keyed by path, two third-party files are equal only when their paths are identical.
            mIdentifyKey = path;
        }
        // others
        else {
            mThirdParty = false;
            mPath = null;
            
            mIdentifyKey = name;
        }
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AggregateKey)) {
            return false;
        }
        AggregateKey key = (AggregateKey)o;
        // Global ids are not compared, so keys from different sources with the same identify key
        // count as duplicates.
        return TextUtils.equals(mIdentifyKey, key.mIdentifyKey);
    }
    
    @Override
    public int hashCode() {
        if (mHashCode == 0) {
            mHashCode = mIdentifyKey.hashCode();
        }
        return mHashCode;
    }

    public static AggregateKey toKey(String globalId, String title, String artist, String album, String path) {
        return new AggregateKey(globalId, title, artist, album, path);
    }

    public static AggregateKey toKey(Song song) {
        // Returns null instead of a key when the song, its global id or its title is missing.
        if (song == null || song.getGlobalId() == null || song.mName == null) {
            return null;
        }
        return toKey(song.getGlobalId(), song.mName, song.mArtistName, song.mAlbumName, song.mPath);
    }
}
