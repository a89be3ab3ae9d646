/*
 * Identifies preset audio files by matching their paths against a list read once from a bundled
 * asset. The singleton's constructor parses the asset into a map keyed by full path under
 * FOLDER_PATH. queryAudios queries the local-folder songs of that folder and keeps only those
 * whose path is a key, and getGlobalIds turns that filtered list into an id array. isPresetMusic
 * and getPresetMusic read the same map, which nothing in this class changes after construction.
 */
package com.miui.player.content.toolbox;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.ArrayMap;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.preset.PresetMusic;
import com.miui.player.preset.PresetMusicParser;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.Configuration;
import com.miui.player.util.StorageUtils;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class PresetMusicHelper {

    private static final String CONFIG_FILE_NAME = "preset_music_config.txt";
    /**
     * Root of every key in mPresetMusics: getAudioPath prefixes it to a config file name, and
     * queryAudios queries exactly this folder.
     */
    private static final String FOLDER_PATH = StorageUtils.getMusicRoot() + "/小米预置无损音乐/";

    // Created after FOLDER_PATH so the constructor sees the initialized folder path
    private static PresetMusicHelper sInstance = new PresetMusicHelper();

    /**
     * Maps a full audio path to its parsed entry; a later entry with the same file name replaces
     * an earlier one.
     */
    private Map<String, PresetMusic> mPresetMusics;

    private PresetMusicHelper() {
        mPresetMusics = new ArrayMap<String, PresetMusic>();
        AssetManager assetManager = ApplicationHelper.instance().getContext().getAssets();
        InputStream input = null;
        try {
            input = assetManager.open(CONFIG_FILE_NAME);
            List<PresetMusic> musics = PresetMusicParser.parse(StreamHelper.toJSONObject(input));
            for (PresetMusic music : musics) {
                // Example: an entry with file name a.flac is stored under FOLDER_PATH + "a.flac",
                // which must equal a song's mPath exactly for isPresetMusic to match.
                mPresetMusics.put(getAudioPath(music.getFileName()), music);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            StreamHelper.closeSafe(input);
        }
    }

    public static PresetMusicHelper getInstance() {
        return sInstance;
    }

    public PresetMusic getPresetMusic(String path) {
        return mPresetMusics.get(path);
    }

    @SuppressWarnings("unchecked")
    public List<Song> queryAudios(Context context) {
        // With the preset feature unsupported, no query runs and an empty list is returned; a
        // failed query or one with no data ends the same way.
        if (!Configuration.isSupportPresetMusic()) {
            return Collections.emptyList();
        }

        Result queryResult = SongQuery.query(new QueueDetail(QueueDetail.Type.TYPE_LOCAL_FOLDER, FOLDER_PATH, null));
        if (queryResult.mErrorCode == OnlineErrorCode.OK && queryResult.mData != null) {
            Iterator<Song> iterator = ((List<Song>) queryResult.mData).iterator();
            // Filters the query's own list in place through its iterator, dropping songs in the
            // folder that the config does not name; that same list object is returned.
            while (iterator.hasNext()) {
                Song song = iterator.next();
                if (!isPresetMusic(song.mPath)) {
                    iterator.remove();
                }
            }
            return (List<Song>) queryResult.mData;
        } else {
            return Collections.emptyList();
        }
    }

    public String[] getGlobalIds(Context context) {
        List<Song> localSongs = queryAudios(context);
        String[] globalIds = new String[localSongs.size()];
        // Fills the array index by index, so globalIds[i] is the id of the i-th filtered song; an
        // empty list gives a zero-length array.
        for (int i = localSongs.size() - 1; i >= 0; i--) {
            globalIds[i] = localSongs.get(i).getGlobalId();
        }
        return globalIds;
    }

    public static String getAudioPath(String name) {
        return FOLDER_PATH + name;
    }

    public boolean isPresetMusic(String path) {
        return path != null && mPresetMusics.get(path) != null;
    }
}
