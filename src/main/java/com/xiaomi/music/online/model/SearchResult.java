/*
 * Flat holder for one search hit. The field prefix says which kind a field belongs to: Song,
 * Artist or Album. Only mType is set by the constructor, so the rest stay null or zero until
 * something fills them.
 */
package com.xiaomi.music.online.model;

/**
 * One hit of an online search: a song, an artist or an album (mType), with the fields of its
 * kind filled.
 */
public class SearchResult {
    /**
     * The hit's kind as a string; it is final, so a hit cannot change kind after creation.
     */
    public final String mType;

    public String mSongAlbumName;
    public String mSongName;
    public String mSongLanguage;
    public long mSongDuration;
    public String mSongCountry;
    public String mSongComposeName;
    public String mSongArtistName;
    public String mSongCpSongId;
    public String mSongLyricistName;
    public String mSongId;
    public String mSongCopyType;
    public String mSongAllRate;
    public String mSongCpId;
    public String mSongAlbumId;
    public String mSongArtistId;
    public int mSongAlbumNO;
    public String mSongExclusivity;
    public double mSongPrice;

    public double mArtistWeight;
    public String mArtistAvatarUrl;
    public String mArtistCountry;
    public String mArtistCompany;
    public String mArtistName;
    public double mArtistHeight;
    public String mArtistBirthday;
    public String mArtistIntroduce;
    public String mArtistId;
    public String mArtistBloodType;
    public String mArtistAvatarUrlLarge;
    public String mArtistCpArtistId;

    public String mAlbumName;
    public String mAlbumUrl;
    public String mAlbumId;
    public long mAlbumMonthfee;
    public String mAlbumIntro;
    public String mAlbumUrlLarge;
    public String mAlbumArtistName;

    public SearchResult(String type) {
        mType = type;
    }
}
