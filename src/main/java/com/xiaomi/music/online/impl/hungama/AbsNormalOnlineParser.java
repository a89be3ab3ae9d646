/*
 * Declares the parser contract for Hungama JSON responses together with the fastjson-bound model
 * classes that the responses decode into. Most models inherit an images field from
 * AbsModelWithImage, which a custom setter fills by parsing a nested JSON string into Image.
 * Image's getters return the first URL for a size and step down to smaller sizes when that size is
 * missing. Each model's to* method then copies its fields into the app's own Album, SongGroup,
 * Song or Video objects, so a caller decodes with fastjson first and converts afterwards.
 */
package com.xiaomi.music.online.impl.hungama;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.content.PlaylistType;
import com.xiaomi.music.online.model.Album;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.online.model.Video;
import com.xiaomi.music.parser.Parser;

import java.util.List;

public interface AbsNormalOnlineParser<T> extends Parser<T, String> {
    /**
     * Base for models whose JSON carries an images entry; subclasses read images and null-check
     * it, since it stays null when the entry is absent or empty.
     */
    public static abstract class AbsModelWithImage {
        public Image images;

        /**
         * fastjson routes the images key through this setter as a raw string. Values "[]", "{}",
         * null or empty leave images as it was; any other value is parsed as an Image object.
         */
        @JSONField(name = "images", deserialize = true)
        public void setImages(String images) {
            if (!"[]".equals(images) && !"{}".equals(images) && !TextUtils.isEmpty(images)) {
                this.images = JSON.parseObject(images, Image.class);
            }
        }

    }

    /**
     * Holds URL lists per pixel size, and the getters only ever read the first URL of a list.
     * Square sizes and wide sizes form two separate fallback chains that never cross, and
     * image150, image300 and image400 are read by none of these getters.
     */
    public static class Image {
        @JSONField(name = "image_100x100")
        public List<String> image100;
        @JSONField(name = "image_200x200")
        public List<String> image200;
        @JSONField(name = "image_300x300")
        public List<String> image300;
        @JSONField(name = "image_400x400")
        public List<String> image400;
        @JSONField(name = "image_500x500")
        public List<String> image500;
        @JSONField(name = "image_800x800")
        public List<String> image800;

        @JSONField(name = "image_105x60")
        public List<String> image105_60;
        @JSONField(name = "image_254x142")
        public List<String> image254_142;
        @JSONField(name = "image_620x350")
        public List<String> image620_350;
        @JSONField(name = "image_700x394")
        public List<String> image700_394;

        @JSONField(name = "image_150x150")
        public List<String> image150;

        /**
         * Default cover, identical to getImage500; album, playlist and track conversions use it
         * for their main picture.
         */
        public String getImage() {
            return getImage500();
        }

        /**
         * End of the square chain: returns null when no 100x100 URL exists.
         */
        public String getImage100() {
            if (image100 != null && image100.size() > 0) {
                return image100.get(0);
            }
            return null;
        }

        /**
         * Falls back to the 100x100 URL, so a model with only image_100x100 still gets a picture
         * here.
         */
        public String getImage200() {
            if (image200 != null && image200.size() > 0) {
                return image200.get(0);
            }
            return getImage100();
        }

        /**
         * Tries 500, then 200, then 100, then gives null. For example, with image_500x500 empty
         * and image_200x200 holding ["u"], the result is "u".
         */
        public String getImage500() {
            if (image500 != null && image500.size() > 0) {
                return image500.get(0);
            }
            return getImage200();
        }

        /**
         * Falls back through getImage, so the full order is 800, 500, 200, 100; sizes 300 and 400
         * are skipped.
         */
        public String getImage800() {
            if (image800 != null && image800.size() > 0) {
                return image800.get(0);
            }
            return getImage();
        }

        /**
         * End of the wide chain: returns null when no 105x60 URL exists.
         */
        public String getImage105_60() {
            if (image105_60 != null && image105_60.size() > 0) {
                return image105_60.get(0);
            }
            return null;
        }

        public String getImage254_142() {
            if (image254_142 != null && image254_142.size() > 0) {
                return image254_142.get(0);
            }
            return getImage105_60();
        }

        public String getImage620_350() {
            if (image620_350 != null && image620_350.size() > 0) {
                return image620_350.get(0);
            }
            return getImage254_142();
        }

        /**
         * Top of the wide chain: tries 700x394, then 620x350, 254x142 and 105x60, then gives null;
         * MusicVideo.toVideo uses it.
         */
        public String getImage700_394() {
            if (image700_394 != null && image700_394.size() > 0) {
                return image700_394.get(0);
            }
            return getImage620_350();
        }
    }

    public static class Singer extends AbsModelWithImage {
        @JSONField
        public String title;
        @JSONField
        public String id;

        /**
         * Joins the singers' ids and titles with commas in list order, then strips the comma left
         * after the last singer. For two singers with ids 7 and 9 titled A and B, the result is
         * ("7,9", "A,B"). A null or empty list yields a pair of empty strings rather than null, so
         * callers can read first and second directly.
         */
        public static Pair<String, String> getSingerIdAndName(List<Singer> singers) {
            if (singers != null && singers.size() > 0) {
                StringBuilder names = new StringBuilder();
                StringBuilder ids = new StringBuilder();
                for (Singer singer : singers) {
                    names.append(singer.title);
                    names.append(",");
                    ids.append(singer.id);
                    ids.append(",");
                }
                // The non-empty check above guarantees that each builder ends with a comma at this
                // point.
                names.deleteCharAt(names.length() - 1);
                ids.deleteCharAt(ids.length() - 1);
                // Ids go into first and names into second; MusicTrack.toSong reads them in that
                // order.
                return new Pair<String, String>(ids.toString(), names.toString());
            }
            return new Pair<String, String>("", "");
        }
    }

    public static class MusicAlbum extends AbsModelWithImage {
        @JSONField(name = "content_id")
        public String contentId;
        @JSONField(name = "album_name")
        public String albumName;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "language")
        public String language;
        @JSONField(name = "type")
        public String type;
        @JSONField(name = "plays_count")
        public long playCount;
        @JSONField(name = "fav_count")
        public long favCount;
        @JSONField(name = "music_tracks_count")
        public long musicTracksCount;
        @JSONField(name = "release_year")
        public String releaseYear;
        @JSONField(name = "user_fav")
        public int isFavorite;

        /**
         * Bound to the releasedate key. Only a value whose trimmed length is 14 sets releaseYear,
         * to its first four characters; any other length leaves releaseYear as it was, which may
         * be the value read from release_year.
         */
        @JSONField(name = "releasedate", deserialize = true)
        public void setReleaseDate(String date) {
            if (!TextUtils.isEmpty(date) && TextUtils.getTrimmedLength(date) == 14) {
                this.releaseYear = TextUtils.substring(date, 0, 4);
            }
        }

        /**
         * Uses contentId for both id and online id, and uses title rather than albumName for the
         * name. Language, type, track count and the favorite flag are not carried over.
         */
        public Album toAlbum() {
            Album album = new Album();
            album.publish_time = releaseYear;
            album.id = contentId;
            album.online_album_id = contentId;
            album.pic_large_url = images == null ? null : images.getImage();
            album.name = title;
            album.play_count = playCount;
            album.favCount = favCount;
            return album;
        }
    }

    public static class Playlist extends AbsModelWithImage {
        @JSONField(name = "content_id")
        public long contentId;
        @JSONField(name = "album_name")
        public String albumName;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "type")
        public String type;
        @JSONField(name = "release_year")
        public String releaseYear;
        @JSONField(name = "music_tracks_count")
        public long musicTracksCount;
        @JSONField(name = "fav_count")
        public long favCount;
        @JSONField(name = "plays_count")
        public long playCount;
        @JSONField(name = "comments_count")
        public int commentsCount;
        @JSONField(name = "user_fav")
        public int isFavorite;
        @JSONField(name = "playlist_artwork")
        public String artWork;

        /**
         * Prefers playlist_artwork as the cover and falls back to the images default only when the
         * artwork is null or empty. The numeric contentId becomes the string id, so a missing
         * content_id gives "0". Every playlist is tagged with the recommend list type.
         */
        public SongGroup toSongGroup() {
            SongGroup sg = new SongGroup();
            sg.id = String.valueOf(contentId);
            String image = images == null ? null : images.getImage();
            sg.pic_large_url = TextUtils.isEmpty(artWork) ? image : artWork;
            sg.name = title;
            sg.comment_num = commentsCount;
            sg.list_type = PlaylistType.TYPE_RECOMMEND;
            sg.playCount = playCount;
            sg.favCount = favCount;
            return sg;
        }
    }

    public static class SimilarPlaylist {
        @JSONField
        public String content_id;
        @JSONField
        public String title;
        @JSONField
        public String image;
    }

    /**
     * Wraps the track array of a listing response; tracks stays null when the key is absent.
     */
    public static class MusicListing {
        @JSONField(name = "track")
        public List<MusicTrack> tracks;
    }

    public static class MusicTrack extends AbsModelWithImage {
        @JSONField(name = "album_id")
        public long albumId;
        @JSONField(name = "album_name")
        public String albumName;
        @JSONField(name = "content_id")
        public long contentId;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "singers")
        public List<Singer> singers;

        /**
         * Numeric ids are turned into strings, so a track without album_id or content_id gets "0".
         * The album id fills both the local and online album ids, and the content id fills both
         * song ids. Artists come from the joined singer pair, which gives empty strings when there
         * are no singers.
         */
        public Song toSong() {
            Song song = new Song();
            song.mAlbumId = String.valueOf(albumId);
            song.mAlbumName = albumName;
            song.mAlbumUrl = images == null ? null : images.getImage();
            song.mId = String.valueOf(contentId);
            song.mName = title;
            song.mOnlineAlbumId = String.valueOf(albumId);
            song.mOnlineId = String.valueOf(contentId);
            song.mSource = 5;

            Pair<String, String> pair = Singer.getSingerIdAndName(singers);
            song.mArtistId = pair.first;
            song.mArtistName = pair.second;
            return song;
        }
    }

    public static class MusicVideo extends AbsModelWithImage {
        @JSONField
        public String content_id;
        @JSONField
        public long fav_count;
        @JSONField
        public long plays_count;
        @JSONField
        public String album_id;
        @JSONField
        public String title;
        @JSONField
        public String album_name;

        /**
         * Uses the wide image chain, starting at 700x394, instead of the square default; ids are
         * kept as the strings received.
         */
        public Video toVideo() {
            Video video = new Video();
            video.id = content_id;
            video.title = title;
            video.album_id = album_id;
            video.album_name = album_name;
            video.play_count = plays_count;
            video.fav_count = fav_count;
            video.pic_large_url = images == null ? null : images.getImage700_394();
            return video;
        }
    }

    public static class SearchSinger extends AbsModelWithImage {
        @JSONField(name = "content_id")
        public String id;
        @JSONField
        public String title;

        /**
         * Builds a singer entry as a SongGroup, with the content id in both id and nid and the
         * 200x200-or-smaller picture.
         */
        public SongGroup toSonggroup() {
            SongGroup result = new SongGroup();
            result.id = id;
            result.nid = id;
            result.name = title;
            result.pic_large_url = images == null ? null : images.getImage200();
            return result;
        }
    }
}
