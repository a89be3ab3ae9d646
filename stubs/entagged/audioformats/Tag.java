// Stand-in for entagged's Tag: the title, artist, album and track fields of an audio file's tag.
// AudioFile implements it over the served jaudiotagger.
package entagged.audioformats;

public interface Tag {
    String getFirstTitle();

    String getFirstArtist();

    String getFirstAlbum();

    String getFirstTrack();

    void setTitle(String s);

    void setArtist(String s);

    void setAlbum(String s);

    void setTrack(String s);
}
