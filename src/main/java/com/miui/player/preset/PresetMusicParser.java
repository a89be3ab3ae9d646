/*
 * Turns the config's JSON object into PresetMusic entries, one per element of the musics array and
 * in the same order; a missing array, a non-object element or a missing file_name throws
 * JSONException instead of being skipped.
 */
package com.miui.player.preset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the preset music config, {"musics":[{"file_name":"..."}, ...]}.
 */
public class PresetMusicParser {
    private static final String KEY_MUSICS = "musics";
    private static final String KEY_FILE_NAME = "file_name";

    private PresetMusicParser() {
    }

    public static List<PresetMusic> parse(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray(KEY_MUSICS);
        // An empty array gives an empty list.
        List<PresetMusic> musics = new ArrayList<PresetMusic>(array.length());
        for (int i = 0; i < array.length(); i++) {
            musics.add(new PresetMusic(array.getJSONObject(i).getString(KEY_FILE_NAME)));
        }
        return musics;
    }
}
