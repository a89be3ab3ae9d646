// Stand-in for entagged's AudioFile: an audio file with its tag and header, over the served
// jaudiotagger's AudioFile.
package entagged.audioformats;

import entagged.audioformats.exceptions.CannotWriteException;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;

public class AudioFile {
    private final org.jaudiotagger.audio.AudioFile mFile;
    private final org.jaudiotagger.tag.Tag mTag;

    AudioFile(org.jaudiotagger.audio.AudioFile file) {
        mFile = file;
        // A file with no tag gets an empty one of its format's kind, which commit() then writes.
        mTag = file.getTagOrCreateAndSetDefault();
    }

    public Tag getTag() {
        return mTagView;
    }

    /** Bit rate in kbps. */
    public int getBitrate() {
        return (int) mFile.getAudioHeader().getBitRateAsNumber();
    }

    public void commit() throws CannotWriteException {
        try {
            mFile.commit();
        } catch (org.jaudiotagger.audio.exceptions.CannotWriteException e) {
            throw new CannotWriteException(mFile.getFile() + ": " + e.getMessage(), e);
        }
    }

    private final Tag mTagView = new Tag() {
        @Override
        public String getFirstTitle() {
            return mTag.getFirst(FieldKey.TITLE);
        }

        @Override
        public String getFirstArtist() {
            return mTag.getFirst(FieldKey.ARTIST);
        }

        @Override
        public String getFirstAlbum() {
            return mTag.getFirst(FieldKey.ALBUM);
        }

        @Override
        public String getFirstTrack() {
            return mTag.getFirst(FieldKey.TRACK);
        }

        @Override
        public void setTitle(String s) {
            set(FieldKey.TITLE, s);
        }

        @Override
        public void setArtist(String s) {
            set(FieldKey.ARTIST, s);
        }

        @Override
        public void setAlbum(String s) {
            set(FieldKey.ALBUM, s);
        }

        @Override
        public void setTrack(String s) {
            set(FieldKey.TRACK, s);
        }

        private void set(FieldKey key, String value) {
            try {
                mTag.setField(key, value);
            } catch (FieldDataInvalidException e) {
                // e.g. a track that is not a number
                throw new IllegalArgumentException(key + "=" + value, e);
            }
        }
    };
}
