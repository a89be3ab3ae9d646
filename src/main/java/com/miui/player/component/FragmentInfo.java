/*
 * Parcelable description of a fragment to push: its class, arguments, URI, oneshot flag, name and
 * tag, plus an mFragment instance that is not written to the parcel. Each instance builds its own
 * UriObjectMatcher, with the same patterns registered in both constructors, that maps display URIs
 * to a type name. getSingleName uses that name so different URIs of one kind share one back-stack
 * identity, and falls back to the full URI string. The parcel holds the class name, a presence int
 * and bundle, a presence int and URI, the oneshot int, the name and the tag, and the private
 * constructor reads them back in that order.
 */
package com.miui.player.component;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.miui.player.util.UriObjectMatcher;
import com.xiaomi.music.util.MusicLog;

public final class FragmentInfo implements Parcelable {
    /**
     * Must be set before writeToParcel, which calls getName on it.
     */
    public Class<? extends Fragment> mClz;
    public Bundle mArgs;
    public Uri mUri;
    public boolean mOneshot;
    public String mName;

    /**
     * Not parceled, so it is null after restoring from a parcel.
     */
    public Fragment mFragment;
    public String mFragmentTag;

    static final String RECOMMEND_STRING = "recommend";
    static final String ALBUM_STRING = "album";
    static final String ARTIST_STRING = "artist";
    static final String BUCKET_MORE = "bucket_more";
    static final String PLAYLIST_GENRE = "playlist_genre";
    static final String PLAYLIST_BROWSE = "playlist_browse";
    static final String NOWPLAYING_STRING = "nowplaying";
    static final String SIMILAR_SONGS = "similar_songs";
    static final String SEARCH_STRING = "search_string";

    private static final String TAG = "FragmentInfo";

    /**
     * One type name may be registered for several patterns, as "artist" is for four.
     */
    private final UriObjectMatcher<String> URI_MATCHER = new UriObjectMatcher<String>();

    public FragmentInfo() {

        URI_MATCHER.add(RECOMMEND_STRING, "display", "recommend", "*");
        URI_MATCHER.add(ALBUM_STRING, "display", "album", "*");
        URI_MATCHER.add(ARTIST_STRING, "display", "artist", "*");
        URI_MATCHER.add(ARTIST_STRING, "display", "artist", "*", "song");
        URI_MATCHER.add(ARTIST_STRING, "display", "artist", "*", "favor");
        URI_MATCHER.add(ARTIST_STRING, "display", "artist", "*", "album");
        URI_MATCHER.add(BUCKET_MORE, "display", "newest");
        URI_MATCHER.add(PLAYLIST_GENRE, "display", "genre");
        URI_MATCHER.add(PLAYLIST_BROWSE, "display", "browse");
        URI_MATCHER.add(NOWPLAYING_STRING, "display", "nowplaying");
        URI_MATCHER.add(SIMILAR_SONGS, "display", "similar", "music");
        URI_MATCHER.add(SEARCH_STRING, "display", "search");

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mClz.getName());
        // A presence int precedes each nullable value so the reader knows whether to read it.
        dest.writeInt(mArgs != null ? 1 : 0);
        if (mArgs != null) {
            dest.writeBundle(mArgs);
        }

        dest.writeInt(mUri != null ? 1 : 0);
        if (mUri != null) {
            dest.writeParcelable(mUri, flags);
        }

        dest.writeInt(mOneshot ? 1 : 0);
        dest.writeString(mName);
        // Field order must match the reading constructor exactly.
        dest.writeString(mFragmentTag);
    }

    public static final Creator<FragmentInfo> CREATOR = new Creator<FragmentInfo>() {
        @Override
        public FragmentInfo createFromParcel(Parcel source) {
            return new FragmentInfo(source);
        }

        @Override
        public FragmentInfo[] newArray(int size) {
            return new FragmentInfo[size];
        }
    };

    private FragmentInfo(Parcel source) {

        URI_MATCHER.add(RECOMMEND_STRING, "display", RECOMMEND_STRING, "*");
        URI_MATCHER.add(ALBUM_STRING, "display", "album", "*");
        URI_MATCHER.add(ARTIST_STRING, "display", "artist", "*");
        URI_MATCHER.add(ARTIST_STRING, "display", "artist", "*", "song");
        URI_MATCHER.add(ARTIST_STRING, "display", "artist", "*", "favor");
        URI_MATCHER.add(ARTIST_STRING, "display", "artist", "*", "album");
        URI_MATCHER.add(BUCKET_MORE, "display", "newest");
        URI_MATCHER.add(PLAYLIST_GENRE, "display", "genre");
        URI_MATCHER.add(PLAYLIST_BROWSE, "display", "browse");
        URI_MATCHER.add(NOWPLAYING_STRING, "display", "nowplaying");
        URI_MATCHER.add(SIMILAR_SONGS, "display", "similar", "music");
        URI_MATCHER.add(SEARCH_STRING, "display", "search");

        // FragmentInfo's class loader loads the fragment class, the Bundle contents and the Uri.
        final ClassLoader loader = FragmentInfo.class.getClassLoader();
        final String className = source.readString();
        try {
            // On a missing class mClz stays null and reading goes on, keeping the remaining fields
            // aligned.
            mClz = (Class<? extends Fragment>) Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            MusicLog.e(TAG, "ctor  cannot load the class " + className);
        }
        if (source.readInt() == 1) {
            mArgs = source.readBundle(loader);
        }

        if (source.readInt() == 1) {
            mUri = source.readParcelable(loader);
        }

        mOneshot = source.readInt() == 1;
        mName = source.readString();
        mFragmentTag = source.readString();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * since an uri may map to multiple actual fragments instances,
     * a matched type name is used to identify it in the back stack.
     *
     * @return the matched type name (e.t. album, artist), else the uri string; null when there is no uri
     */
    String getSingleName() {
        // E.g. display/artist/<id>/song, if matched by its registered pattern, gives "artist"; an
        // unmatched URI gives its own string; no URI gives null.
        if (mUri != null) {
            final String value = URI_MATCHER.get(mUri);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
            return mUri.toString();
        }
        return null;
    }

    /**
     * check if the fragment does not need to be pushed into the back stack again
     *
     * @see #getSingleName()
     */
    protected boolean isSingle() {
        // False when there is no URI.
        return !TextUtils.isEmpty(getSingleName());
    }
}
