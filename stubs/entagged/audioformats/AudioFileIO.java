// Stand-in for entagged's AudioFileIO (the tag library the code was written for; no registry serves
// it). Reads an audio file through the served jaudiotagger, which does the real parsing.
package entagged.audioformats;

import entagged.audioformats.exceptions.CannotReadException;

import java.io.File;

public class AudioFileIO {

    /**
     * Every failure of jaudiotagger (unknown format, broken frames or tag, I/O, read-only file)
     * comes out as CannotReadException, the one exception the callers catch.
     */
    public static AudioFile read(File f) throws CannotReadException {
        try {
            return new AudioFile(org.jaudiotagger.audio.AudioFileIO.read(f));
        } catch (Exception e) {
            throw new CannotReadException(f + ": " + e.getMessage(), e);
        }
    }
}
