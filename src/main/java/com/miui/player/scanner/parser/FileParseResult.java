package com.miui.player.scanner.parser;

/**
 * Tags read from an audio file; a tag the file lacks stays null or empty.
 */
public class FileParseResult {
    public String mTitle;
    public String mArtist;
    public String mAlbum;
}
