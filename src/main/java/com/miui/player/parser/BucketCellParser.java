package com.miui.player.parser;

import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Gravity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.miui.player.content.PlaylistType;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.Subscription;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MusicLog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Parse {@link com.miui.player.parser.BucketCell} into {@link com.miui.player.display.model.DisplayItem}
 */
public class BucketCellParser implements Parser<DisplayItem, BucketCell> {
    private static final String TAG = "BucketCellParser";

    /**
     * These strings are compared with BucketCell.typeid; BucketListParser also matches several of
     * them against Bucket.content_type.
     */
    protected static final String TYPE_ID_ARTIST = "artist_detail";
    protected static final String TYPE_ID_ARTIST_RADIO = "artist_radio";
    public static final String TYPE_ID_AUDIO_ALBUM = "1";
    protected static final String TYPE_ID_BROWSE = "browseBucketList";
    protected static final String TYPE_ID_GENRE = "genreBucketList";
    protected static final String TYPE_ID_LIVE_RADIO = "live_radio";
    protected static final String TYPE_ID_MOOD = "mood";
    public static final String TYPE_ID_PLAYLIST = "playlist";
    protected static final String TYPE_ID_RADIO = "radio";
    protected static final String TYPE_ID_VIDEO = "22";
    protected static final String TYPE_ID_VIDEO_PLAYLIST = "video_pl";

    /**
     * Acts as the gate for parseToMediaData: a typeid outside this list, or a null one, gives no
     * MediaData. Arrays.asList makes a fixed-size list, so add or remove calls on it throw.
     */
    public static final List<String> SUPPORTED_TYPE_ID = Arrays.asList(
            TYPE_ID_PLAYLIST, TYPE_ID_AUDIO_ALBUM, TYPE_ID_RADIO,
            TYPE_ID_LIVE_RADIO, TYPE_ID_MOOD, TYPE_ID_VIDEO,
            TYPE_ID_GENRE, TYPE_ID_BROWSE, TYPE_ID_ARTIST,
            TYPE_ID_VIDEO_PLAYLIST, TYPE_ID_ARTIST_RADIO
    );

    /**
     * One shared instance is enough because the parser keeps no per-call state.
     */
    public static final BucketCellParser PARSER = new BucketCellParser();

    @Override
    public DisplayItem parse(BucketCell cell) {
        // A null cell returns null without logging anything.
        if (cell == null) {
            return null;
        }

        // A null typeid makes the string switch throw NullPointerException; the catch below logs
        // that, and any failure inside a builder, and returns null.
        try {
            switch (cell.typeid) {
                case TYPE_ID_VIDEO:
                    return parseVideoCell(cell);
                case TYPE_ID_VIDEO_PLAYLIST:
                    return parseVideoPlaylistCell(cell);
                case TYPE_ID_GENRE:
                    return parseGenreCell(cell);
                case TYPE_ID_BROWSE:
                    return parseBrowserCell(cell);
                case TYPE_ID_ARTIST:
                    return parseArtist(cell);
                default:
                    // Every id not matched above, including unknown ones, goes here, and
                    // parseDefault returns null for ids it does not handle.
                    return parseDefault(cell);
            }
        } catch (Throwable e) {
            MusicLog.e(TAG, "", e);
            return null;
        }
    }

    /**
     * Builds a grid cell for album, playlist and the three radio kinds. Album and playlist get a
     * click target; the radio kinds switch to the big-image FM layout, and all but live radio
     * attach stat_info naming their group. Any other typeid returns null after the item was partly
     * built.
     */
    private DisplayItem parseDefault(BucketCell cell) {
        DisplayItem item = DisplayItem.createDisplayItem("cell_griditem_bucket");
        item.title = cell.content_title;

        item.img = new DisplayItem.Image();
        item.img.url = cell.getImage();

        Subscription.Target target;
        // Stays empty for the radio kinds, which skips the click subscription below.
        String host = "";

        switch (cell.typeid) {
            case TYPE_ID_AUDIO_ALBUM:
                host = "album";
                item.page_type = TYPE_ID_AUDIO_ALBUM;
                break;
            case TYPE_ID_PLAYLIST:
                host = "recommend";
                item.page_type = TYPE_ID_PLAYLIST;
                break;
            case TYPE_ID_RADIO:
                // Radio and mood also move the play icon to the left; stat_info ends up as
                // {"extra":{"group_name":"era_radio"}}, and mood and artist radio use the same
                // shape with their own group names.
                item.uiType.type = "cell_listitem_fm_bigimg";
                item.uiType.setParamInt("play_icon_gravity", Gravity.LEFT);
                JSONObject extra = new JSONObject();
                extra.put("group_name", "era_radio");
                JSONObject statInfo = new JSONObject();
                statInfo.put("extra", extra);
                item.stat_info = statInfo;
                break;
            case TYPE_ID_LIVE_RADIO:
                item.uiType.type = "cell_listitem_fm_bigimg";
                break;
            case TYPE_ID_MOOD:
                item.uiType.type = "cell_listitem_fm_bigimg";
                item.uiType.setParamInt("play_icon_gravity", Gravity.LEFT);
                JSONObject moodExtra = new JSONObject();
                moodExtra.put("group_name", "mood_radio");
                JSONObject moodStatInfo = new JSONObject();
                moodStatInfo.put("extra", moodExtra);
                item.stat_info = moodStatInfo;
                break;
            case TYPE_ID_ARTIST_RADIO:
                item.uiType.type = "cell_listitem_fm_bigimg";
                JSONObject artistStatExtra = new JSONObject();
                artistStatExtra.put("group_name", "artist_radio");
                JSONObject artistRadioStatInfo = new JSONObject();
                artistRadioStatInfo.put("extra", artistStatExtra);
                item.stat_info = artistRadioStatInfo;
                break;
            default:
                return null;
        }

        if (!TextUtils.isEmpty(host)) {
            item.subscription = new Subscription();
            target = new Subscription.Target();
            target.action = "view";
            target.pkg = "self";
            target.method = "activity";
            target.uri = new Uri.Builder()
                    .scheme("miui-music")
                    .authority("display")
                    .appendPath(host)
                    .appendPath(String.valueOf(cell.id))
                    .appendQueryParameter("anim", "overlap")
                    .appendQueryParameter("check_online_service", String.valueOf(true))
                    .build();
            item.subscription.subscribe("click", target);
        }

        // Every typeid that reaches this line is in SUPPORTED_TYPE_ID, so the result is never the
        // null from the unsupported branch.
        item.data = parseToMediaData(cell);

        return item;
    }

    /**
     * Uses the raw image field for the grid picture and getRectImage for the cover passed in the
     * URI; unlike parseDefault, it attaches no MediaData, so the item carries only its click
     * target.
     */
    private DisplayItem parseVideoCell(BucketCell cell) {
        DisplayItem item = DisplayItem.createDisplayItem("cell_griditem_bucket_video");
        item.title = cell.content_title;
        item.img = new DisplayItem.Image();
        item.img.url = cell.image;
        item.uiType.setParamInt("show_play", 1);

        Subscription.Target target = new Subscription.Target();
        target.action = "view";
        target.pkg = "self";
        target.method = "activity";
        // Title, album name from p_name and cover go into query parameters of the target URI
        // beside the id path, and fullActivity is set to true.
        target.uri = new Uri.Builder()
                .scheme("miui-music")
                .authority("display")
                .appendPath("video")
                .appendPath(String.valueOf(cell.id))
                .appendQueryParameter("anim", "nowplaying")
                .appendQueryParameter("check_online_service", String.valueOf(true))
                .appendQueryParameter("video_title", cell.content_title)
                .appendQueryParameter("album_title", cell.p_name)
                .appendQueryParameter("video_cover", cell.getRectImage())
                .appendQueryParameter("fullActivity", String.valueOf(true))
                .build();
        item.subscription = new Subscription();
        item.subscription.subscribe("click", target);

        return item;
    }

    /**
     * Builds the same video grid cell as parseVideoCell, but the target path is
     * playlist/<id>/video, and the cell title is passed as album_title.
     */
    private DisplayItem parseVideoPlaylistCell(BucketCell cell) {
        DisplayItem item = DisplayItem.createDisplayItem("cell_griditem_bucket_video");
        item.title = cell.content_title;
        item.img = new DisplayItem.Image();
        item.img.url = cell.image;
        item.uiType.setParamInt("show_play", 1);

        Subscription.Target target = new Subscription.Target();
        target.action = "view";
        target.pkg = "self";
        target.method = "activity";
        target.uri = new Uri.Builder()
                .scheme("miui-music")
                .authority("display")
                .appendPath(TYPE_ID_PLAYLIST)
                .appendPath(String.valueOf(cell.id))
                .appendPath("video")
                .appendQueryParameter("anim", "nowplaying")
                .appendQueryParameter("album_title", cell.content_title)
                .appendQueryParameter("video_cover", cell.getRectImage())
                .appendQueryParameter("video_playlist", toVideoPlaylistString(cell.details))
                .appendQueryParameter("fullActivity", String.valueOf(true))
                .build();
        item.subscription = new Subscription();
        item.subscription.subscribe("click", target);

        item.data = parseToMediaData(cell);

        return item;
    }

    /**
     * Cells without genres return null, so the caller gets no item for them.
     */
    private DisplayItem parseGenreCell(BucketCell cell) {
        if (TextUtils.isEmpty(cell.genres)) {
            return null;
        }

        DisplayItem item = DisplayItem.createDisplayItem("cell_griditem_bucket_genre");
        item.title = cell.content_title;

        item.img = new DisplayItem.Image();
        item.img.url = cell.getImage();

        item.subscription = new Subscription();
        Subscription.Target target = new Subscription.Target();
        target.action = "view";
        target.pkg = "self";
        target.method = "activity";
        target.uri = new Uri.Builder()
                .scheme("miui-music")
                .authority("display")
                .appendPath("genre")
                .appendQueryParameter("genre", cell.genres)
                .appendQueryParameter("title", cell.content_title)
                .appendQueryParameter("anim", "overlap")
                .appendQueryParameter("check_online_service", String.valueOf(true))
                .build();
        item.subscription.subscribe("click", target);

        return item;
    }

    /**
     * Needs a non-empty tags value, which becomes the tag query parameter; without it the cell is
     * dropped and null is returned.
     */
    private DisplayItem parseBrowserCell(BucketCell cell) {
        if (TextUtils.isEmpty(cell.tags)) {
            return null;
        }
        DisplayItem item = DisplayItem.createDisplayItem("cell_text_browse");
        item.title = cell.content_title;
        item.img = new DisplayItem.Image();
        item.img.url = cell.getImage();

        item.subscription = new Subscription();
        Subscription.Target target = new Subscription.Target();
        target.action = "view";
        target.pkg = "self";
        target.method = "activity";
        target.uri = new Uri.Builder()
                .scheme("miui-music")
                .authority("display")
                .appendPath("browse")
                .appendQueryParameter("tag", cell.tags)
                .appendQueryParameter("title", cell.content_title)
                .appendQueryParameter("anim", "overlap")
                .appendQueryParameter("check_online_service", String.valueOf(true))
                .build();
        item.subscription.subscribe("click", target);

        return item;
    }

    /**
     * Unlike the other builders, the id goes in through appendEncodedPath, so it is placed in the
     * path without percent-encoding, and the target has no check_online_service parameter.
     */
    private DisplayItem parseArtist(BucketCell cell) {
        DisplayItem item = DisplayItem.createDisplayItem("cell_griditem_artist_bucket");

        item.title = cell.content_title;
        item.img = new DisplayItem.Image();
        item.img.url = cell.getImage();

        item.subscription = new Subscription();
        Subscription.Target target = new Subscription.Target();
        target.action = "view";
        target.pkg = "self";
        target.method = "activity";
        target.uri = new Uri.Builder()
                .scheme("miui-music")
                .authority("display")
                .appendPath("artist")
                .appendEncodedPath(cell.id)
                .appendQueryParameter("anim", "overlap")
                .build();
        item.subscription.subscribe("click", target);

        item.data = parseToMediaData(cell);

        return item;
    }

    /**
     * Returns a detail map with keys id, name, pic_large_url and list_type, plus moviecount for
     * video playlists. Example: typeid "playlist" gives type "songgroup" and list_type the text of
     * PlaylistType.TYPE_RECOMMEND. Artist gives type "artist" and an empty list_type. Listed ids
     * with no case here (video, live radio, genre, browse) keep both values empty.
     */
    public static MediaData parseToMediaData(BucketCell cell) {
        if (SUPPORTED_TYPE_ID.contains(cell.typeid)) {
            MediaData data = new MediaData();
            Map<String, String> detail = new ArrayMap<>();
            // String.valueOf turns a null id into the text "null" rather than leaving the key out.
            detail.put("id", String.valueOf(cell.id));
            String type = "";
            String listType = "";
            switch (cell.typeid) {
                case TYPE_ID_AUDIO_ALBUM:
                    type = "album";
                    listType = String.valueOf(PlaylistType.TYPE_ARTIST_ALBUM);
                    break;
                case TYPE_ID_PLAYLIST:
                    type = "songgroup";
                    listType = String.valueOf(PlaylistType.TYPE_RECOMMEND);
                    break;
                case TYPE_ID_RADIO:
                case TYPE_ID_MOOD:
                case TYPE_ID_ARTIST_RADIO:
                    type = "songgroup";
                    listType = String.valueOf(PlaylistType.TYPE_FM);
                    break;
                case TYPE_ID_ARTIST:
                    type = "artist";
                    break;
                case TYPE_ID_VIDEO_PLAYLIST:
                    type = "video";
                    detail.put("moviecount", String.valueOf(cell.moviecount));
                    break;
            }

            detail.put("name", cell.content_title);
            detail.put("pic_large_url", cell.getImage());
            detail.put("list_type", listType);

            // fastjson converts a Map to a JSONObject, which makes the cast hold; the ArrayMap is
            // not kept after this.
            data.detail = (JSONObject) JSON.toJSON(detail);
            data.type = type;
            return data;
        } else {
            return null;
        }
    }

    /**
     * Returns a JSON array string holding at most the first entry's toVideo() result, since the
     * loop bound is min(1, size); three entries still give a one-element array. Null or empty
     * input logs a warning and returns null.
     */
    public String toVideoPlaylistString(List<VideoPlaylistCell> videoPlaylist) {
        if (videoPlaylist == null || videoPlaylist.isEmpty()) {
            MusicLog.w(TAG, "video playlist is empty");
            return null;
        }
        JSONArray array = new JSONArray();
        for (int i = 0;i < Math.min(1, videoPlaylist.size());i++) {
            array.add(videoPlaylist.get(i).toVideo());
        }
        return array.toJSONString();
    }
}
