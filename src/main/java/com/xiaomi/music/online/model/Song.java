/*
 * Describes one song in two wire forms: fastjson JSON, where @JSONField names map keys onto the
 * m-prefixed fields, and an Android Parcel written and read field by field. It also parses
 * durations given as a plain number or colon-separated clock text, splits a comma-separated rate
 * list into bitrates, and builds a global id from id and source. The getOnline* accessors return
 * either the primary fields or the mOnline* copies, depending on whether Sources treats mSource as
 * online.
 */
package com.xiaomi.music.online.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.Sources;
import com.xiaomi.music.util.Numbers;

@JSONType
public class Song implements Parcelable, DataInterface {
    public static final int STATE_NORMAL = 1;
    private static final long serialVersionUID = 1L;
    /**
     * The Parcelable factory that Android reads from the CREATOR field; it delegates to the
     * private Parcel constructor.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {

        @Override
        public Song createFromParcel(Parcel source) {
            return new Song(source);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    @JSONField(name = "eid")
    public String mEid;

    // id of song
    @JSONField(name = "sid")
    public String mId;

    @Deprecated
    @JSONField(name = "cp_id")
    public String mCpId;

    @JSONField(name = "name")
    public String mName;

    @JSONField(name = "album_name")
    public String mAlbumName;

    @JSONField(name = "artist_name")
    public String mArtistName;

    // all supported rate
    @Deprecated
    @JSONField(name = "all_rate")
    public String mAllRate;

    @JSONField(name = "cover_url")
    public String mAlbumUrl;

    @JSONField(name = "lyric_url")
    public String mLyricUrl;

    @Deprecated
    @JSONField(name = "song_url")
    public String mMiSongUrl;

    @JSONField(name = "artist_id")
    public String mArtistId;

    @JSONField(name = "album_id")
    public String mAlbumId;

    @JSONField(name = "sequence")
    public int mAlbumNO;

    /**
     * Starts as STATE_NORMAL, so a song built with new Song() or parsed without a state key counts
     * as valid in isValid.
     */
    @JSONField(name = "state")
    public int mState = STATE_NORMAL;

    @JSONField(name = "duration")
    public long mDuration;

    @JSONField(name = "modified")
    public long mLastModified;

    @JSONField(name = "path")
    public String mPath;

    /**
     * Starts at 5 for songs built directly or parsed without a source key; createEmpty sets it to
     * 0.
     */
    @JSONField(serialize = true, deserialize = true, name = "source")
    public int mSource = 5;

    @JSONField(serialize = true, deserialize = true, name = "session")
    public String mSession;

    @JSONField(serialize = true, deserialize = true, name = "size")
    public long mSize;

    @JSONField(serialize = true, deserialize = true, name = "play_count")
    public long mPlayCount;

    /**
     * Bound to the key exactly as spelled here, onlilne_id, so JSON must use that spelling to fill
     * mOnlineId.
     */
    @JSONField(name = "onlilne_id")
    public String mOnlineId;

    @JSONField(name = "online_artist_id")
    public String mOnlineArtistId;

    @JSONField(name = "online_album_id")
    public String mOnlineAlbumId;

    @JSONField(name = "recognize_state")
    public int mRecognizeState;

    @JSONField(name = "avatar_url")
    public String mAvatarUrl;

    @JSONField(name = "hide_album")
    public int mHideAlbum;

    @JSONField(name = "hide_lyric")
    public int mHideLyric;

    @JSONField(name = "online_source")
    public int mOnlineSource;

    public Song() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a field added on one side
     * must be added at the same position on the other, or every later value shifts.
     */
    private Song(Parcel source) {
        mId = source.readString();
        mCpId = source.readString();
        mName = source.readString();
        mAlbumName = source.readString();
        mArtistName = source.readString();
        mAllRate = source.readString();
        mAlbumUrl = source.readString();
        mLyricUrl = source.readString();
        mMiSongUrl = source.readString();
        mArtistId = source.readString();
        mAlbumId = source.readString();
        mAlbumNO = source.readInt();
        mState = source.readInt();
        mDuration = source.readLong();
        mLastModified = source.readLong();
        mPath = source.readString();
        mSource = source.readInt();
        mSession = source.readString();
        mSize = source.readLong();
        mPlayCount = source.readLong();
        mOnlineId = source.readString();
        mOnlineArtistId = source.readString();
        mOnlineAlbumId = source.readString();
        mRecognizeState = source.readInt();
        mAvatarUrl = source.readString();
        mHideAlbum = source.readInt();
        mHideLyric = source.readInt();
        mOnlineSource = source.readInt();
    }

    /**
     * Returns 0 because the parcel holds only strings and numbers, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mCpId);
        dest.writeString(mName);
        dest.writeString(mAlbumName);
        dest.writeString(mArtistName);
        dest.writeString(mAllRate);
        dest.writeString(mAlbumUrl);
        dest.writeString(mLyricUrl);
        dest.writeString(mMiSongUrl);
        dest.writeString(mArtistId);
        dest.writeString(mAlbumId);
        dest.writeInt(mAlbumNO);
        dest.writeInt(mState);
        dest.writeLong(mDuration);
        dest.writeLong(mLastModified);
        dest.writeString(mPath);
        dest.writeInt(mSource);
        dest.writeString(mSession);
        dest.writeLong(mSize);
        dest.writeLong(mPlayCount);
        dest.writeString(mOnlineId);
        dest.writeString(mOnlineArtistId);
        dest.writeString(mOnlineAlbumId);
        dest.writeInt(mRecognizeState);
        dest.writeString(mAvatarUrl);
        dest.writeInt(mHideAlbum);
        dest.writeInt(mHideLyric);
        dest.writeInt(mOnlineSource);
    }

    /**
     * Excluded from JSON in both directions; it derives its result from mAllRate each time it is
     * called.
     */
    @SuppressWarnings("deprecation")
    @JSONField(serialize = false, deserialize = false)
    public int[] getAllBitrate() {
        // A null rate string gives null; otherwise each comma-separated piece is converted with 0
        // as the fallback passed to Numbers.toInt, so "128,320" gives [128, 320].
        if (mAllRate == null) {
            return null;
        }
        String[] rates = mAllRate.split(",");
        // A string made only of commas splits into no pieces, so it also returns null.
        if (rates.length > 0) {
            int[] bitrates = new int[rates.length];
            for (int i = 0; i < bitrates.length; i++) {
                bitrates[i] = Numbers.toInt(rates[i], 0);
            }
            return bitrates;
        }
        return null;
    }

    /**
     * Fastjson calls this setter with the raw text of the file_duration key. A plain number is
     * stored unchanged; otherwise the text is read as colon-separated fields from the right, each
     * worth 60 times the one after it, and the total in seconds is stored as milliseconds.
     */
    @SuppressWarnings("deprecation")
    @JSONField(name = "file_duration", deserialize = true)
    public void setDuration(String duration) {
        try {
            mDuration = Long.valueOf(duration);
        } catch (NumberFormatException e) {
            // try to parse it as hh:mm:ss
            int multiplier = 1;
            int hi = duration.length();
            int lo;
            long ret = 0;
            // For "1:02:03", the first pass adds 3 and raises the multiplier to 60, the second
            // adds 2*60, and after the loop the leading 1 adds 3600, for 3723 seconds.
            while ((lo = duration.lastIndexOf(':', hi - 1)) != -1) {
                // An empty field, as in "5::", adds nothing but still raises the multiplier, so
                // "5::" comes to 5*3600 seconds.
                if (lo + 1 < hi) {
                    ret += multiplier * Numbers.toLong(duration.substring(lo + 1, hi), 0L);
                }
                multiplier *= 60;
                hi = lo;
            }
            if (hi > 0) {
                ret += multiplier * Numbers.toLong(duration.substring(0, hi), 0L);
            }
            // Only the clock-text branch scales to milliseconds; the plain-number branch above
            // stores the value as given.
            mDuration = ret * 1000L;
        }
    }

    public String getGlobalId() {
        return GlobalIds.toGlobalId(mId, mSource);
    }

    /**
     * Only STATE_NORMAL counts as valid, so songs from createEmpty, whose state is 0, are invalid.
     */
    public boolean isValid() {
        return mState == STATE_NORMAL;
    }

    /**
     * Zeroes both source and state, so the result differs from new Song(), which starts with
     * source 5 and STATE_NORMAL.
     */
    @SuppressWarnings("deprecation")
    public static Song createEmpty() {
        Song song = new Song();
        song.mSource = 0;
        song.mState = 0;
        return song;
    }

    /**
     * For a song whose source is online, mId is itself the online id; otherwise the separately
     * stored mOnlineId is returned. The artist, album and source accessors below follow the same
     * rule.
     */
    @SuppressWarnings("deprecation")
    public String getOnlineId() {
        if (Sources.isOnline(mSource)) {
            return mId;
        }
        return mOnlineId;
    }

    @SuppressWarnings("deprecation")
    public String getOnlineArtistId() {
        if (Sources.isOnline(mSource)) {
            return mArtistId;
        }
        return mOnlineArtistId;
    }

    @SuppressWarnings("deprecation")
    public String getOnlineAlbumId() {
        if (Sources.isOnline(mSource)) {
            return mAlbumId;
        }
        return mOnlineAlbumId;
    }

    /**
     * Only the exact value 1 hides the album; any other value, including the default 0, shows it,
     * and shouldHideLyric applies the same rule to lyrics.
     */
    public boolean shouldHideAlbum() {
        return mHideAlbum == 1;
    }

    public boolean shouldHideLyric() {
        return mHideLyric == 1;
    }

    public int getOnlineSource() {
        if (Sources.isOnline(mSource)) {
            return mSource;
        } else {
            return mOnlineSource;
        }
    }
}
