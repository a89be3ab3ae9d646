/*
 * Tests AudioFileIO on a synthetic MP3 in a temporary folder. The bit rate is read from the frame
 * headers, a missing title reads as empty, and tags written by commit read back from the file. A
 * file that is not audio raises CannotReadException.
 */
package entagged.audioformats;

import static org.junit.Assert.assertEquals;

import entagged.audioformats.exceptions.CannotReadException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The tag edit of ID3Manager and the bit rate of PlayableUri, over jaudiotagger. */
public class AudioFileIOTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** Twenty silent MPEG-1 layer III frames, 128 kbps, 44.1 kHz: 417 bytes each. */
    private File makeMp3() throws IOException {
        File f = mFolder.newFile("song.mp3");
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (int i = 0; i < 20; i++) {
                byte[] frame = new byte[417];
                // FF FB marks a frame sync for MPEG-1 layer III, and 0x90 selects 128 kbps at 44.1
                // kHz with no padding. The frame length 144 * 128000 / 44100 = 417.96 rounds down
                // to 417, and the rest of each frame stays zero.
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                out.write(frame);
            }
        }
        return f;
    }

    @Test
    public void writesTagAndReadsItBack() throws Exception {
        File mp3 = makeMp3();
        AudioFile file = AudioFileIO.read(mp3);
        assertEquals(128, file.getBitrate());
        // A file with no tag still gives a tag, whose title is empty rather than null.
        assertEquals("", file.getTag().getFirstTitle());

        Tag tag = file.getTag();
        tag.setTitle("Title");
        tag.setArtist("Artist");
        tag.setAlbum("Album");
        tag.setTrack("7");
        // commit writes the tag into the same file, which is read again from disk below.
        file.commit();

        Tag read = AudioFileIO.read(mp3).getTag();
        assertEquals("Title", read.getFirstTitle());
        assertEquals("Artist", read.getFirstArtist());
        assertEquals("Album", read.getFirstAlbum());
        assertEquals("7", read.getFirstTrack());
    }

    @Test(expected = CannotReadException.class)
    public void notAudioIsCannotRead() throws Exception {
        File f = mFolder.newFile("text.mp3");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("not audio".getBytes());
        }
        AudioFileIO.read(f);
    }
}
