/*
 * Turns a global id into playable audio for the player and supplies the song's metadata from the
 * audio store. getPlayable first tries getLocalPlayable, which plays a third-party file named by
 * the id's aggregate key. If that returns anything but 0, it falls back to getOnlinePlayable,
 * which fetches song links for each bitrate from the online engine, or reads a playlist when the
 * id is a URL. Online engine error codes are turned into player codes by fromOnlineError.
 * Aggregate keys come through AggregateKeyHelper, which caches the two most recent keys under a
 * lock and is shared by every call on this strategy.
 */
package com.miui.player.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.common.collect.Lists;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.content.Sources;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.content.toolbox.AggregateKey;
import com.miui.player.content.toolbox.AggregateManager;
import com.miui.player.util.EngineHelper;
import com.miui.player.util.StorageConfig;
import com.xiaomi.music.asyncplayer.AudioPlayer;
import com.xiaomi.music.asyncplayer.PlayableUri;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.OnlineEngine;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.model.SongLink;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.CollectionHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Numbers;
import com.xiaomi.music.util.StringDecoder;
import com.xiaomi.music.util.StringEncoder;
import com.xiaomi.music.util.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

class AggregatePlayStrategy implements AudioPlayer.PlayerStrategy {
    static final String TAG = "AggregatePlayStrategy";
    /**
     * One helper serves every getLocalPlayable call, so its small key cache is kept across calls.
     */
    AggregateKeyHelper mAggregateKeyHelper;

    /**
     * Wraps one SongLink. The URL is fetched on the first getUri call and kept; a failed fetch
     * stores nothing, so the next call fetches again.
     */
    static class PlayableLink implements AudioPlayer.Playable {
        private Uri mCache;
        private final SongLink mSongLink;

        public PlayableLink(SongLink songLink) {
            mSongLink = songLink;
        }

        @Override
        public Uri getUri() throws AudioPlayer.Playable.BadResultException {
            if (mCache != null) {
                return mCache;
            }
            final Result<String> result = mSongLink.getData();
            if (result.mErrorCode != OnlineErrorCode.OK) {
                // paid is true here, so codes -16 and -7 map to their paid results in
                // fromOnlineError, e.g. -7 gives 26 rather than 8.
                throw new AudioPlayer.Playable.BadResultException(fromOnlineError(result.mErrorCode, true));
            }
            mCache = Uri.parse(result.mData);
            return mCache;
        }

        @Override
        public int getBitrate() {
            return mSongLink.getBitrate();
        }

        @Override
        public boolean needNetwork() {
            return true;
        }

        @Override
        public String getExtra() {
            // The extra carries only the link's bitrate, written so that PlayExtra.decode can read
            // it back.
            return new PlayExtra(getBitrate()).encode();
        }

        @Override
        public boolean shouldCache() {
            return true;
        }
    }

    /**
     * Round-trips a bitrate through StringEncoder and StringDecoder as a single written value.
     */
    public static final class PlayExtra {
        // 在线歌曲的码率
        public final int mBitrate;

        PlayExtra(int bitrate) {
            mBitrate = bitrate;
        }

        public String encode() {
            StringEncoder e = new StringEncoder().begin();
            e.write(String.valueOf(mBitrate));
            return e.end();
        }

        public static PlayExtra decode(String value) {
            StringDecoder d = new StringDecoder();
            d.begin(value);
            // 128 is passed to Numbers.toInt as the fallback value when the read value is turned
            // into an int.
            int bitrate = Numbers.toInt(d.read(), 128);
            // One read matches the single write in encode.
            d.end();
            return new PlayExtra(bitrate);
        }
    }

    public AggregatePlayStrategy() {
        mAggregateKeyHelper = new AggregateKeyHelper();
    }

    @Override
    public AudioPlayer.MetaInfo getMetaInfo(String globalId) {
        // Invalid ids return null before any query runs.
        if (!GlobalIds.isValid(globalId)) {
            return null;
        }
        // The column indexes 0 to 4 read below depend on this order.
        String[] cols = {
                "title", "artist", "album",
                "online_id", "online_source"
        };
        // The item URI is built from the id's source and id, and a null cursor falls through to
        // return null.
        Cursor c = SqlUtils.query(ApplicationHelper.instance().getContext(),
                MusicStoreBase.Audios.getItemUri(GlobalIds.getSource(globalId), GlobalIds.getId(globalId), false),
                cols, null, null, null);
        if (c != null) {
            try {
                // Only the first row is used, and an empty cursor also ends in null.
                if (c.moveToFirst()) {
                    final String title = c.getString(0);
                    final String artist = c.getString(1);
                    final String album = c.getString(2);
                    int source = GlobalIds.getSource(globalId);
                    // The file name joins title, artist and album with an extension chosen by the
                    // song's source.
                    String fileName = StorageConfig.getSongFileNameWithExt(title, artist, album,
                                    StorageConfig.getSongFileNameExtBySource(source, null));

                    final String onlineId;
                    final int onlineSource;
                    if (source == 1) {
                        // local songs carry the online id and source they are linked to
                        onlineId = c.getString(3);
                        onlineSource = c.getInt(4);
                    } else {
                        onlineId = GlobalIds.getId(globalId);
                        onlineSource = GlobalIds.getSource(globalId);
                    }

                    return new AudioPlayer.MetaInfo(title, artist, album, fileName, onlineId, onlineSource);
                }
            } finally {
                // The cursor is closed even when the MetaInfo is returned from inside the try.
                c.close();
            }
        }
        return null;
    }

    @Override
    public void onPrepared(Uri uri) {
    }

    @Override
    public int getPlayable(String globalId, List<AudioPlayer.Playable> results) {
        // Any nonzero local code, e.g. 1 for a key that is not third party or 7 for a missing
        // file, leads to the online lookup. Local failures add nothing to results.
        int code = getLocalPlayable(globalId, results);
        if (code == 0) {
            return code;
        }
        return getOnlinePlayable(globalId, results);
    }

    @Override
    public int getLocalPlayable(String globalId, List<AudioPlayer.Playable> results) {
        if (!GlobalIds.isValid(globalId)) {
            MusicLog.w(TAG, Strings.formatStd("getLocalPlayable fail, invalid globalId=%s", globalId));
            return 5;
        }

        Context c = ApplicationHelper.instance().getContext();
        // The key comes from the helper's cache or from AggregateManager. A null key, including a
        // cached null, ends the call with 5.
        AggregateKey key = mAggregateKeyHelper.getKey(c, globalId);
        if (key == null) {
            MusicLog.w(TAG, Strings.formatStd("get aggregate key fail! globalId=%s", globalId));
            return 5;
        }
        // Only third-party keys resolve to a local file. Other keys return 1 so that getPlayable
        // tries online.
        if (key.isThirdParty()) {
            String path = key.mPath;
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                // An empty path or a file that does not exist both end in 7.
                if (file.exists()) {
                    results.add(new PlayableUri(Uri.fromFile(file)));
                    return 0;
                }
            }
            return 7;
        }
        return 1;
    }

    @Override
    public int getOnlinePlayable(String globalId, List<AudioPlayer.Playable> results) {
        Context c = ApplicationHelper.instance().getContext();
        if (!GlobalIds.isValid(globalId)) {
            // This is a URL rather than a global id, so it is read as a playlist. Every URL in it
            // becomes a playable, and once the fetch succeeds 0 is returned however many were added.
            if (globalId.startsWith("http")) {
                // pls
                OnlineEngine onlineEngine = EngineHelper.get(c).getOnlineEngine();
                // The playlist result is untyped, and its data is cast to a list of URL strings
                // below.
                Result songsFromPls = onlineEngine.getSongFromPls(c, globalId);
                if (songsFromPls.mErrorCode != OnlineErrorCode.OK) {
                    return fromOnlineError(songsFromPls.mErrorCode, false);
                }
                List<String> urls = (List<String>) songsFromPls.mData;
                for (String url : urls) {
                    results.add(new PlayableUri(Uri.parse(url)));
                }
                return 0;
            }
            MusicLog.w(TAG, Strings.formatStd("getOnlinePlayable fail, invalid globalId=%s", globalId));
            return 5;
        }

        // A valid id whose source is not online is rejected with 5, the same as an invalid id.
        if (!Sources.isOnline(GlobalIds.getSource(globalId))) {
            MusicLog.w(TAG, Strings.formatStd("getOnlinePlayable fail, not online source globalId=%s", globalId));
            return 5;
        }

        // links at the expected bitrate come first, the others are appended after them
        AudioPlayer.ErrorRecord record = new AudioPlayer.ErrorRecord();
        // The preferred bitrate stored in preferences decides which links go straight into
        // results.
        int expectBitRate = PreferenceCache.getInt(c, "play_bit_rate");
        List<AudioPlayer.Playable> largeBitrates = Lists.newArrayList();
        final String onlineId = GlobalIds.getId(globalId);
        OnlineEngine onlineEngine = EngineHelper.get(c).getOnlineEngine();
        // The list holds only 128, so the loop below runs once. With a preference of 128 the links
        // go straight to results; with any other value, e.g. 320, they all go to largeBitrates and
        // are appended afterwards.
        final int[] bitrates = getOrderedBitrateList(expectBitRate);
        for (int i = 0; i < bitrates.length; i++) {
            final int bitrate = bitrates[i];
            Result<List<SongLink>> songLinkResult;
            // Each bitrate is asked for separately. A failure is recorded and the loop moves on,
            // so one bad bitrate does not stop the others.
            songLinkResult = onlineEngine.getMusicLink(c, onlineId, bitrate, 0);
            if (songLinkResult.mErrorCode == OnlineErrorCode.OK) {
                if (songLinkResult.mData != null && !songLinkResult.mData.isEmpty()) {
                    for (SongLink songLink : songLinkResult.mData) {
                        if (expectBitRate == bitrate) {
                            results.add(new PlayableLink(songLink));
                        } else {
                            largeBitrates.add(new PlayableLink(songLink));
                        }
                    }

                } else {
                    // A successful reply with null or empty data is recorded as 8.
                    record.add(8, true);
                }
            } else {
                // paid is false here, so -16 maps to 9 or 17 and -7 maps to 8.
                record.add(fromOnlineError(songLinkResult.mErrorCode, false), true);
            }
        }

        if (!largeBitrates.isEmpty()) {
            results.addAll(largeBitrates);
        }

        // The check covers the whole list, so entries the caller placed before the call also count
        // as success.
        if (results.isEmpty()) {
            // With no links at all, the error record picks the code from the errors collected in
            // the loop.
            return record.getResult();
        }
        return 0;
    }

    @Override
    public boolean isNetworkActive() {
        return NetworkUtil.isActive(ApplicationHelper.instance().getContext());
    }

    @Override
    public boolean isRemote(String globalId) {
        if (!GlobalIds.isValid(globalId)) {
            return false;
        }
        return Sources.isOnline(GlobalIds.getSource(globalId));
    }

    /**
     * Maps online engine codes to player codes. Several engine codes share 18, -18 and -9 both
     * give 10, and any code not listed gives 19. paid changes only the results for -16 and -7.
     */
    private static int fromOnlineError(int error, boolean paid) {
        switch (error) {
            case -29:
            case -28:
            case -15:
            case -14:
            case -10:
                return 18;
            case -27:
                return 23;
            case -26:
                return 14;
            case -22:
                return 12;
            case -21:
                return 11;
            case -19:
                return 15;
            case -18:
                return 10;
            case -16:
                // For -16 the network state decides: when it is active the result is 20 or 9,
                // depending on paid, and when it is not active the result is 17.
                if (NetworkUtil.isActive(ApplicationHelper.instance().getContext())) {
                    return (paid) ? 20 : 9;
                }
                return 17;
            case -12:
                return 4;
            case -9:
                return 10;
            case -7:
                return (paid) ? 26 : 8;
            case -5:
                return 29;
            case -3:
                return 28;
        }

        return 19;
    }

    /**
     * Returns the bitrates with the expected one first. Bitrates before it fill the array from the
     * end in reverse order, and those after it follow it in order. For example, with a list
     * {a,b,c} and b expected, the result is [b,c,a]. With only {128}, the result is [128] whatever
     * is expected, since the else branch writes to index 0.
     */
    private int[] getOrderedBitrateList(int expectedBitRate) {
        final int[] bitrates = {128};
        int[] sortedBitrates = new int[bitrates.length];

        int index = -1;
        for (int i = 0; i < sortedBitrates.length; ++i) {
            if (index == -1) {
                if (expectedBitRate == bitrates[i]) {
                    index = i;
                    sortedBitrates[0] = bitrates[i];
                } else {
                    sortedBitrates[sortedBitrates.length - 1 - i] = bitrates[i];
                }
            } else {
                sortedBitrates[i - index] = bitrates[i];
            }
        }

        return sortedBitrates;
    }

    /**
     * A first-in, first-out cache of at most CACHE_SIZE keys. The queue keeps the insertion order,
     * and a cache hit does not move an id forward.
     */
    private static class AggregateKeyHelper {
        private static final int CACHE_SIZE = 2;
        private final Object mLock;
        private Map<String, AggregateKey> mCache;
        private Queue<String> mGlobalIds;


        public AggregateKeyHelper() {
            mLock = new Object();
            mCache = new ArrayMap<String, AggregateKey>(CACHE_SIZE);
            mGlobalIds = new LinkedList<>();
        }

        AggregateKey getKey(Context context, String globalId) {
            synchronized (mLock) {
                // containsKey also matches ids stored with a null key, so a failed lookup is not
                // repeated until that id is evicted.
                if (mCache.containsKey(globalId)) {
                    return mCache.get(globalId);
                }
            }

            // The lookup runs outside the lock, so a slow query does not block callers that hit
            // the cache.
            List<String> list = Arrays.asList(globalId);
            List<AggregateKey> keys = AggregateManager.getAggregateKeys(context, list);
            // Null entries are removed first, so an empty list means no key was found and null is
            // cached.
            CollectionHelper.filterNullElement(keys);

            AggregateKey key;
            if (!keys.isEmpty()) {
                key = keys.get(0);
            } else {
                key = null;
            }

            synchronized (mLock) {
                // Oldest ids are evicted until there is room. For example, with A and B cached,
                // adding C removes A from the queue and the map.
                while (mGlobalIds.size() >= CACHE_SIZE) {
                    String evicted = mGlobalIds.poll();
                    mCache.remove(evicted);
                }
                mGlobalIds.offer(globalId);
                mCache.put(globalId, key);
            }
            return key;
        }
    }
}
