package com.miui.player.scanner.parser;

import com.xiaomi.music.util.MusicLog;

import java.io.File;

import entagged.audioformats.AudioFileIO;
import entagged.audioformats.Tag;
import entagged.audioformats.exceptions.CannotReadException;

/**
 * Gives the scanner a tag parser for a file.
 */
public class FileParserFactory {
    private static final String TAG = "FileParserFactory";

    public interface FileParser {
        /**
         * Never returns null: a file whose tags can't be read gives an empty result.
         */
        FileParseResult parse(String path);
    }

    /**
     * Reads the tags with entagged, which picks the reader by the file's extension.
     */
    private static final FileParser TAG_PARSER = new FileParser() {
        @Override
        public FileParseResult parse(String path) {
            FileParseResult result = new FileParseResult();
            try {
                Tag tag = AudioFileIO.read(new File(path)).getTag();
                if (tag != null) {
                    result.mTitle = tag.getFirstTitle();
                    result.mArtist = tag.getFirstArtist();
                    result.mAlbum = tag.getFirstAlbum();
                }
            } catch (CannotReadException e) {
                MusicLog.w(TAG, "can't read tags, path=" + path, e);
            }
            return result;
        }
    };

    private FileParserFactory() {
    }

    public static FileParser newParser(String path) {
        return TAG_PARSER;
    }
}
