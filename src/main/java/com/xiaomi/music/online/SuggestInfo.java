/*
 * Builds the query parameters of a suggestion request. Each Builder setter stores its value as a
 * string under the online JSON key, and build() freezes a copy, so later setter calls don't change
 * infos already built.
 */
package com.xiaomi.music.online;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a suggestion request, named as the online song JSON names them.
 */
public class SuggestInfo {
    private final Map<String, String> mValues;

    private SuggestInfo(Map<String, String> values) {
        mValues = Collections.unmodifiableMap(values);
    }

    /**
     * The set parameters as query parameters.
     */
    public Map<String, String> getValues() {
        return mValues;
    }

    public static class Builder {
        /**
         * Insertion-ordered, and setting a key again replaces its value in place:
         * setSong("a").setType(2).setSong("b") yields name=b, then type=2.
         */
        private final Map<String, String> mValues = new LinkedHashMap<String, String>();

        public static Builder create() {
            return new Builder();
        }

        public Builder setType(int type) {
            mValues.put("type", String.valueOf(type));
            return this;
        }

        public Builder setSongId(String songId) {
            mValues.put("sid", songId);
            return this;
        }

        public Builder setArtist(String artist) {
            mValues.put("artist_name", artist);
            return this;
        }

        public Builder setSong(String song) {
            mValues.put("name", song);
            return this;
        }

        public SuggestInfo build() {
            return new SuggestInfo(new LinkedHashMap<String, String>(mValues));
        }
    }
}
