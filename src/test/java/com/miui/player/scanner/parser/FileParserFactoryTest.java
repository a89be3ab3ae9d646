/*
 * Writes two files into a JUnit temporary folder and runs each through the parser the factory
 * picks for its path. One is a minimal MP3 built by hand: an ID3v2.3 tag holding title, artist and
 * album frames, followed by twenty audio frames. The other is plain ASCII text with an .mp3 name.
 * The tagged file's fields come back as written, while the text file yields a result whose title
 * is null rather than an exception.
 */
package com.miui.player.scanner.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Robolectric only for android.util.Log, which logs the unreadable file.
@RunWith(RobolectricTestRunner.class)
public class FileParserFactoryTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void tagsOfAnMp3AreReadAndAnUnreadableFileGivesAnEmptyResult() throws IOException {
        File song = write("song.mp3", taggedMp3("Title A", "Artist B", "Album C"));
        FileParseResult result = FileParserFactory.newParser(song.getPath()).parse(song.getPath());
        assertEquals("Title A", result.mTitle);
        assertEquals("Artist B", result.mArtist);
        assertEquals("Album C", result.mAlbum);

        File broken = write("broken.mp3", "not audio".getBytes(StandardCharsets.US_ASCII));
        assertNull(FileParserFactory.newParser(broken.getPath()).parse(broken.getPath()).mTitle);
    }

    private File write(String name, byte[] bytes) throws IOException {
        File f = mFolder.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        return f;
    }

    /**
     * An ID3v2.3 tag with three text frames, then silent MPEG-1 layer III frames (128 kbit/s,
     * 44.1 kHz, 417 bytes each).
     */
    private static byte[] taggedMp3(String title, String artist, String album) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", title);
        textFrame(frames, "TPE1", artist);
        textFrame(frames, "TALB", album);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ID3 marker, major version 3, revision 0 and no flags, as the ID3v2 header lays them
        // out.
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0});
        int size = frames.size();
        // The tag size leaves out the 10-byte header and is stored as four 7-bit bytes
        // (synchsafe); here the frames take 18 + 19 + 18 = 55 bytes, giving 0, 0, 0, 55.
        out.write(new byte[] {(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f),
                (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
        frames.writeTo(out);
        for (int i = 0; i < 20; i++) {
            // Only the first four bytes of each frame are set; the rest stay zero.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xff;
            frame[1] = (byte) 0xfb;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            out.write(frame);
        }
        return out.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String text) throws IOException {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        // One extra byte for the text encoding marker, 0 for ISO-8859-1, which is written just
        // before the text; "Title A" gives a size of 8.
        int size = value.length + 1;
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        // The frame header is the ID, a plain big-endian 32-bit size (not synchsafe in v2.3) and
        // two zero flag bytes, followed here by the encoding byte.
        out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
        out.write(value);
    }
}
