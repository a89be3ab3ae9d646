/*
 * Removes duplicate songs from cursors and song lists by keeping each row or item whose
 * AggregateKey is not already in a hash set, and builds key arrays that follow a cursor's
 * positions or a list's order. It also runs lookups against the content provider: from keys to the
 * global ids of stored rows that match a non-third-party key by title, artist and album, in
 * batches, and from global ids back to keys read from the private audio table.
 */
package com.miui.player.content.toolbox;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.ArrayMap;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.miui.player.content.MusicStoreBase;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.sql.Cursors;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.CollectionHelper;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AggregateManager {
    static final String TAG = "AggregateManager";
    /**
     * Includes every column that aggregate and getKeyArray read by name.
     */
    public final static String[] AGGREGATE_PROJECT = {
            "_id",
            "audio_id",
            "global_id",
            "title",
            "artist",
            "album",
            "_data",
    };

    /*从cursor结果中去除重复的歌曲，保持第一个记录*/
    public static Cursor aggregate(Cursor c) {
        // An empty cursor is returned unchanged rather than wrapped.
        if(c.getCount() == 0) {
            return c;
        }
        
        Set<AggregateKey> sets = Sets.newHashSet();
        // Holds the cursor positions of the kept rows, sized for the case where no row is a
        // duplicate.
        int []newIds = new int[c.getCount()];
        int i = 0;
        int indexGlobalId = c.getColumnIndexOrThrow("global_id");
        int indexTitle = c.getColumnIndexOrThrow("title");
        int indexArtist = c.getColumnIndexOrThrow("artist");
        int indexAlbum = c.getColumnIndexOrThrow("album");
        int indexPath = c.getColumnIndexOrThrow("_data");
        c.moveToFirst();
        while(!c.isAfterLast()) {
            // Set.add returns false for a key equal to one seen earlier, so only the first row of
            // each identify key is kept; for rows 0, 1, 2 where row 1 repeats row 0, newIds
            // becomes {0, 2}.
            if(sets.add(AggregateKey.toKey(c.getString(indexGlobalId), 
                    c.getString(indexTitle), c.getString(indexArtist), c.getString(indexAlbum), c.getString(indexPath)))) {
                newIds[i++] = c.getPosition();
            }
            c.moveToNext();
        }
        
        if(i < newIds.length) {
            newIds = Arrays.copyOf(newIds, i);
        }
        
        c = Cursors.newRowMappedCursor(c, newIds);
        return c;
    }

    /*从歌曲列表中去除重复的歌曲，保持第一个记录*/
    public static List<Song> aggregate(List<Song> songs) {
        if (songs.isEmpty()) {
            return songs;
        }

        long start = SystemClock.uptimeMillis();

        final Set<AggregateKey> sets = Sets.newHashSet();
        final List<Song> _songs = new ArrayList<Song>();
        for(Song song : songs) {
            // Same first-wins rule as the cursor version; the input list is not changed and a new
            // list is returned.
            if(sets.add(AggregateKey.toKey(song.getGlobalId(), 
                    song.mName, song.mArtistName, song.mAlbumName, song.mPath))) {
                _songs.add(song);
            }
        }

        final long consume = SystemClock.uptimeMillis() - start;
        MusicLog.i(TAG, "aggregate cost: " + consume);
        return _songs;
    }

    public static AggregateKey[] getKeyArray(Cursor c) {
        // Keys are stored by cursor position, so keys[n] belongs to row n; an empty cursor yields
        // an empty array.
        AggregateKey []keys = new AggregateKey[c.getCount()];
        if (c.getCount() > 0) {
            int indexGlobalId = c.getColumnIndexOrThrow("global_id");
            int indexTitle = c.getColumnIndexOrThrow("title");
            int indexAlbum = c.getColumnIndexOrThrow("album");
            int indexArtist = c.getColumnIndexOrThrow("artist");
            int indexPath = c.getColumnIndexOrThrow("_data");
            c.moveToFirst();
            while(!c.isAfterLast()) {
                keys[c.getPosition()] = AggregateKey.toKey(c.getString(indexGlobalId), 
                        c.getString(indexTitle), c.getString(indexArtist), c.getString(indexAlbum), c.getString(indexPath));
                c.moveToNext();
            }
        }
        return keys;
    }

    public static AggregateKey []getKeyArray(List<Song> songs) {
        AggregateKey []keys = new AggregateKey[songs.size()];
        int i = 0;
        for(Song s : songs) {
            keys[i++] = AggregateKey.toKey(s.getGlobalId(), s.mName, s.mArtistName, s.mAlbumName, s.mPath);
        }
        return keys;
    }

    public static List<String> getGlobalIds(final Context context, final Uri uri, List<AggregateKey> keys) {
        final List<String> result = Lists.newArrayList();

        // Keys are handled in batches of 100 and each batch's global ids are appended in turn; a
        // batch binds at most three arguments per key, so at most 300 per query.
        CollectionHelper.handleBatch(keys, 100, new CollectionHelper.OnceHandler<AggregateKey>() {
            @Override
            public void handle(List<AggregateKey> list) {
                result.addAll(getGlobalIdsAtOnce(context, uri, list));
            }
        });

        return result;
    }

    /**
     * @param context
     * @param uri
     * @param keys
     * @return list of globalIds.
     */
    public static List<String> getGlobalIdsAtOnce(Context context, Uri uri, Collection<AggregateKey> keys) {
        List<String> globalIds = Lists.newArrayList();

        // 去除三方歌曲，并找出小米歌曲.
        List<AggregateKey> filterKeys = Lists.newArrayList();
        // A third-party key is keyed by its path, so its own global id goes straight into the
        // result and it is left out of the query.
        for (AggregateKey key : keys) {
            if (key.isThirdParty()) {
                globalIds.add(key.mGlobalId);
                continue;
            }
            filterKeys.add(key);
        }

        // 查询与剩下的小米歌曲重复的记录的globalId.
        if (filterKeys.isEmpty()) {
            return globalIds;
        }

        // select global_id where
        // (title=? AND artist=? AND album=?) or
        // (title=? AND artist=?) or (title=?)
        AggregateKeyUninOp op = new AggregateKeyUninOp();
        // Each remaining key adds one parenthesised group joined by OR; for example title T,
        // artist A and no album give "(title=? AND artist=?)" with arguments T and A.
        String selection = SqlUtils.concatAsString(filterKeys, op, " OR ");
        if (op.mSelectionArgs.isEmpty()) {
            return globalIds;
        }
        String []selectionArgs = new String[op.mSelectionArgs.size()];
        op.mSelectionArgs.toArray(selectionArgs);

        // Returns the global ids of all matching rows, which can include the keys' own rows and
        // repeat ids already added; a null cursor adds nothing.
        try (Cursor c = SqlUtils.query(context, uri, new String[] { "global_id" }, selection, selectionArgs, null)) {
            if (c != null) {
                while (c.moveToNext()) {
                    globalIds.add(c.getString(0));
                }
            }
        }

        return globalIds;
    }

    static class AggregateKeyUninOp implements SqlUtils.ItemOperator<AggregateKey> {
        // title=? AND artist=? AND album=?
        List<String> mSelectionArgs = Lists.newArrayList();

        @Override
        public void appendItem(StringBuilder sb, AggregateKey key) {
            // Third-party keys add neither text nor arguments.
            if (key.isThirdParty()) {
                return;
            }
            mSelectionArgs.add(key.mTitle);
            sb.append("(");
            sb.append("title").append("=?");
            
            if (key.mArtist != null) {
                mSelectionArgs.add(key.mArtist);
                sb.append(" AND ").append("artist").append("=?");
            }
            
            if (key.mAlbum != null) {
                mSelectionArgs.add(key.mAlbum);
                sb.append(" AND ").append("album").append("=?");
            }
            sb.append(")");
        }
    };

    /**
     * @param context
     * @param globalIds
     * @return aggregate keys, with the same order of globalIds.
     */
    public static List<AggregateKey> getAggregateKeys(Context context, List<String> globalIds) {
        List<AggregateKey> keyList = Lists.newArrayList();
        if (globalIds.isEmpty()) {
            return keyList;
        }
        // selectionArgs is passed as null below, so the ids are carried inside the selection text
        // built here.
        String selection = SqlUtils.concatStringAsSet(globalIds);
        
        String []project = new String[] { 
                "global_id", // must be first.
                "title",
                "album",
                "artist",
                "_data"
            };
        selection = "global_id" + " IN " + selection;
        Cursor c = SqlUtils.query(context, MusicStoreBase.Audios.URI_PRIVATE, project, selection, null, null);
        if(c != null) {
            try {
                Map<String, AggregateKey> map = new ArrayMap<String, AggregateKey>();
                while(c.moveToNext()) {
                    String globalId = c.getString(0);
                    // Project puts album at 2 and artist at 3, so they are read in swapped order
                    // to fit toKey's artist-then-album parameters; a repeated global id overwrites
                    // the earlier entry.
                    map.put(globalId, AggregateKey.toKey(c.getString(0), c.getString(1), c.getString(3), c.getString(2), c.getString(4)));
                }
                // Output follows the order of globalIds; an id with no row gives null, and a
                // repeated id gives the same key again.
                for(String globalId : globalIds) {
                    keyList.add(map.get(globalId));
                }
            } finally {
                c.close();
            }
        }
        else {//fill null for all
            // With no cursor the list still holds one null per requested id, keeping positions
            // aligned with globalIds.
            AggregateKey []nulls = new AggregateKey[globalIds.size()];
            Arrays.fill(nulls, null);
            keyList.addAll(Arrays.asList(nulls));
        }
        
        return keyList;
    }
}
