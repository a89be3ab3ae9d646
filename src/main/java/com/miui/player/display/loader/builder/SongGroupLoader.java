/*
 * Builds the display loaders that list locally stored song groups (playlists) for several screens.
 * Each public builder chains the same pieces: PlaylistQuery turns the request Uri into a query on
 * the private playlists table, CursorToSongGroup maps the rows to SongGroup objects, an item
 * parser turns each SongGroup paired with the request Uri into a DisplayItem with image, subtitle
 * and subscriptions, and a root parser builds the container item from the Uri. Some builders add a
 * transfer step over the finished item list and an empty-state parser. Every builder is decorated
 * with PlaylistCountObserver, so the loader is marked changed when the shared PlaylistCountCache
 * broadcasts.
 */
package com.miui.player.display.loader.builder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.component.HybridUriParser;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.MusicStore;
import com.miui.player.content.PlaylistType;
import com.miui.player.content.Query;
import com.miui.player.content.cache.PlaylistCountCache;
import com.miui.player.display.loader.Loader;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayUriConstants;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.Subscription;
import com.miui.player.display.model.UIType;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.Decorator;
import com.miui.player.util.UIHelper;
import com.miui.player.util.volley.PlaylistIconHandler;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.parser.IQuery;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.parser.UriObjectParser;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Numbers;
import com.xiaomi.music.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder for static builder instances and the parser classes they share; it is never instantiated.
 */
public final class SongGroupLoader implements DisplayUriConstants {
    /**
     * Lists song groups of any list type except the three excluded by PlaylistQuery's base
     * selection, because the no-argument PlaylistQuery adds no type filter. Items are list rows
     * whose subtitle names the group's type, under an "artists" root.
     */
    public static final DBLoaderBuilder<SongGroup> INSTANCE = new DBLoaderBuilder<SongGroup>()
            .decorateBy(new PlaylistCountObserver())
            .queryBy(new PlaylistQuery(), new CursorToSongGroup())
            .parseItemBy(new SongGroupToItem())
            .parseRootBy(new UriToRoot());

    /**
     * Uses the same unfiltered query as INSTANCE, but builds picker entries per group and then
     * regroups the flat item list into titled categories in the transfer step.
     */
    public static final LoaderDef.LoaderBuilder SONG_PICK_CATEGORY =
            new DBLoaderBuilder<SongGroup>()
                    .decorateBy(new PlaylistCountObserver())
                    .queryBy(new PlaylistQuery(), new CursorToSongGroup())
                    .parseItemBy(new SongPickCategoryToItem())
                    .parseRootBy(new SonggroupPickUriToRoot())
                    .transferBy(new Parser<List<DisplayItem>, List<DisplayItem>>() {
                        @Override
                        public List<DisplayItem> parse(List<DisplayItem> data) {
                            // The application context is only needed here to resolve the two
                            // category titles.
                            Context context = ApplicationHelper.instance().getContext();
                            List<DisplayItem> result = new ArrayList<>();
                            ArrayList<DisplayItem> playListItems = new ArrayList();
                            ArrayList<DisplayItem> albumItems = new ArrayList();
                            // Example: items with list types 0, TYPE_ARTIST_ALBUM and TYPE_FM
                            // yield one playlist category and one album category, each with one
                            // child; the TYPE_FM item appears in neither.
                            for (DisplayItem ditem : data) {
                                SongGroup sg = ditem.data.toSongGroup();
                                if (sg != null) {
                                    // Types 0 and TYPE_RECOMMEND go to the playlist bucket and
                                    // TYPE_ARTIST_ALBUM to the album bucket; any other type, and
                                    // any item whose data does not convert to a SongGroup, is
                                    // dropped from the result.
                                    switch (sg.list_type) {
                                        case 0:
                                        case PlaylistType.TYPE_RECOMMEND:
                                            playListItems.add(ditem);
                                            break;
                                        case PlaylistType.TYPE_ARTIST_ALBUM:
                                            albumItems.add(ditem);
                                    }
                                }
                            }

                            // A category is added only when its bucket has items, and the playlist
                            // category always comes before the album one, so the result holds
                            // zero, one or two entries.
                            if (!playListItems.isEmpty()) {
                                DisplayItem catagory = DisplayItem.createDisplayItem("list_static");
                                catagory.title = context.getString(com.miui.player.R.string.songgroup_pick_playlist);
                                catagory.children = playListItems;
                                result.add(catagory);
                            }

                            if (!albumItems.isEmpty()) {
                                DisplayItem catagory = DisplayItem.createDisplayItem("list_static");
                                catagory.title = context.getString(com.miui.player.R.string.songgroup_pick_album);
                                catagory.children = albumItems;
                                result.add(catagory);
                            }

                            return result;
                        }
                    });

    /**
     * Restricted to TYPE_ARTIST rows; shows them as artist rows and borrows ArtistLoader's
     * empty-state parser instead of this class's EmptyParser.
     */
    public static final DBLoaderBuilder<SongGroup> FAVORITE_ARTIST = new DBLoaderBuilder<SongGroup>()
            .decorateBy(new PlaylistCountObserver())
            .queryBy(new PlaylistQuery(PlaylistType.TYPE_ARTIST), new CursorToSongGroup())
            .parseItemBy(new FavoriteArtistToItem())
            .parseRootBy(new UriToArtistRoot())
            .transferBy(new Parser<List<DisplayItem>, List<DisplayItem>>() {
                @Override
                public List<DisplayItem> parse(List<DisplayItem> data) {
                    // Records a count event with the number of loaded items, then returns the same
                    // list unchanged, so the tracking has no effect on what is displayed.
                    MusicTrackEvent.buildCount("native_songs", MusicTrackEvent.TO_ALL)
                            .setCategory("运营数据")
                            .put("song_count", data.size())
                            .put("name", "收藏夹_歌手")
                            .apply();
                    return data;
                }
            })
            .parseEmptyBy(new ArtistLoader.EmptyParser());

    /**
     * Restricted to list_type 0 rows and shown as a two-column grid whose root carries a type-0
     * SongGroup; items subtitle with the track count and open a page that receives the group as
     * JSON.
     */
    public static final DBLoaderBuilder<SongGroup> PLAYLIST =
            new DBLoaderBuilder<SongGroup>()
                    .decorateBy(new PlaylistCountObserver())
                    .queryBy(new PlaylistQuery(0), new CursorToSongGroup())
                    .parseItemBy(new PlaylistToItem())
                    .parseRootBy(new PlaylistUriToRoot());

    // 收藏夹的推荐歌单
    public static final DBLoaderBuilder<SongGroup> FAVORITE_RECOMMEND_AND_BILLBOARD = new DBLoaderBuilder<SongGroup>()
            .decorateBy(new PlaylistCountObserver())
            .queryBy(new PlaylistQuery(PlaylistType.TYPE_RECOMMEND, PlaylistType.TYPE_BILLBOARD), new CursorToSongGroup())
            .parseItemBy(new FavoriteToItem())
            .parseRootBy(new RecommendUriToRoot())
            .transferBy(new Parser<List<DisplayItem>, List<DisplayItem>>() {
                @Override
                public List<DisplayItem> parse(List<DisplayItem> data) {
                    // Same tracking call as FAVORITE_RECOMMEND with the identical name label; this
                    // builder differs only in that its query also admits TYPE_BILLBOARD rows
                    // through an OR selection.
                    MusicTrackEvent.buildCount("native_songs", MusicTrackEvent.TO_ALL)
                            .setCategory("运营数据")
                            .put("song_count", data.size())
                            .put("name", "收藏夹_歌单")
                            .apply();
                    return data;
                }
            })
            .parseEmptyBy(new EmptyParser());

    // 收藏夹的推荐歌单
    public static final DBLoaderBuilder<SongGroup> FAVORITE_RECOMMEND = new DBLoaderBuilder<SongGroup>()
            .decorateBy(new PlaylistCountObserver())
            .queryBy(new PlaylistQuery(PlaylistType.TYPE_RECOMMEND), new CursorToSongGroup())
            .parseItemBy(new FavoriteToItem())
            .parseRootBy(new RecommendUriToRoot())
            .transferBy(new Parser<List<DisplayItem>, List<DisplayItem>>() {
                @Override
                public List<DisplayItem> parse(List<DisplayItem> data) {
                    // Counts the loaded recommend groups before returning the list unchanged.
                    MusicTrackEvent.buildCount("native_songs", MusicTrackEvent.TO_ALL)
                            .setCategory("运营数据")
                            .put("song_count", data.size())
                            .put("name", "收藏夹_歌单")
                            .apply();
                    return data;
                }
            })
            .parseEmptyBy(new EmptyParser());

    /**
     * Private so the class serves only as a namespace for the static builders.
     */
    private SongGroupLoader() {

    }

    /**
     * Inherits FavoriteToItem's grid cell, count lookup and exposure subscription. Since
     * FavoriteToItem.parse obtains its click target through getClickTarget, this override replaces
     * the target for every row, TYPE_FM rows included, which here open a display page rather than
     * the service Uri.
     */
    final static class PlaylistToItem extends FavoriteToItem {

        @Override
        protected Subscription.Target getClickTarget(SongGroup playlist) {
            Subscription.Target target = new Subscription.Target();
            target.action = "view";
            target.method = "activity";
            target.pkg = "self";
            // The whole SongGroup is serialized into the playlist_songgroup parameter; parse has
            // already refreshed its count from the cache before calling this, so the JSON carries
            // the current count.
            target.uri = new Uri.Builder().scheme("miui-music").authority("display").appendPath(HybridUriParser.getPathByListType(playlist.list_type)).appendPath(playlist.getId())
                    .appendQueryParameter("anim", "overlap").appendQueryParameter("playlist_songgroup", JSON.stringify(playlist)).build();
            return target;
        }

        @Override
        public DisplayItem parse(Pair<SongGroup, Uri> p) throws Throwable {
            SongGroup data = p.first;
            // The superclass fills data.count from PlaylistCountCache, so the subtitle below is
            // derived from that cached count.
            DisplayItem item = super.parse(p);
            item.subtitle = ApplicationHelper.instance().getContext().getResources()
                    .getQuantityString(R.plurals.Nalbum_total_songs, data.count, data.count);
            return item;
        }
    }

    /**
     * Turns a song group into a grid cell with play control, used by the favorite recommend
     * builders and, through PlaylistToItem, by PLAYLIST. The click target is produced by an
     * overridable method so subclasses change only the navigation.
     */
    static class FavoriteToItem implements Parser<DisplayItem, Pair<SongGroup, Uri>> {
        protected Subscription.Target getClickTarget(SongGroup playlist) {
            Subscription.Target target = new Subscription.Target();
            if (playlist.list_type == PlaylistType.TYPE_FM) {
                target.action = "view";
                target.method = "activity";
                target.pkg = "self";
                QueueDetail detail = new QueueDetail();
                detail.id = playlist.getId();
                detail.name = playlist.name;
                detail.type = playlist.list_type;
                detail.start = -1;

                target.uri = UriObjectParser.toUri(
                        new Uri.Builder().scheme("miui-music").authority("service").build(),
                        detail);
            } else {
                target.action = "view";
                target.method = "activity";
                target.pkg = "self";
                // Other types open the display page chosen by HybridUriParser for the list type,
                // with the group id as the last path segment and query flags for animation, image
                // size and an online-service check.
                target.uri = new Uri.Builder().scheme("miui-music").authority("display").appendPath(HybridUriParser.getPathByListType(playlist.list_type)).appendPath(playlist.getId())
                        .appendQueryParameter("anim", "overlap").appendQueryParameter("images", "500x500")
                        .appendQueryParameter("check_online_service", String.valueOf(true)).build();
            }
            return target;
        }

        @Override
        public DisplayItem parse(Pair<SongGroup, Uri> p) throws Throwable {
            SongGroup data = p.first;
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem item = new DisplayItem();
            // The count is re-read from the cache keyed by the local id as a string, overwriting
            // what CursorToSongGroup stored under getId().
            data.count = PlaylistCountCache.instance().get(String.valueOf(data.local_id));
            // Rows of type -2 show a localized name from resources; the SongGroup itself is
            // changed, so the MediaData set below carries that name as well.
            if (data.list_type == -2) {
                data.name = context.getString(R.string.preset_music_playlist);
            }

            item.id = data.getId();
            item.title = data.name;
            // The plural form follows the count, so 1 and 5 pick different forms of the same
            // resource.
            item.subtitle = ApplicationHelper.instance().getContext().getResources()
                    .getQuantityString(R.plurals.Nalbum_total_songs, data.count, data.count);
            item.uiType = new UIType();
            item.uiType.type = "cell_griditem_songgroup_withplay";
            item.img = new DisplayItem.Image();
            item.img.url = data.pic_large_url;
            // Without a stored cover URL, a generated icon URL is built from the local id and add
            // date at the grid icon size.
            if (TextUtils.isEmpty(item.img.url)) {
                int size = context.getResources().getDimensionPixelSize(R.dimen.griditem_icon_album_size);
                item.img.url = PlaylistIconHandler.get().getUrl(data.local_id, data.date_added, size, size);
            }

            item.data = new MediaData();
            item.data.type = "songgroup";
            item.data.setObject(data);

            // Dispatched virtually, so PlaylistToItem's override applies here.
            Subscription.Target target = getClickTarget(data);

            // Exposure events are reported by calling the stat/exposure endpoint; this parser adds
            // no separate click stat.
            Subscription.Target stateTarget = new Subscription.Target();
            stateTarget.method = "call";
            stateTarget.uri = new Uri.Builder().scheme("miui-music").authority("call").appendPath("stat").appendPath("exposure").build();

            item.subscription = new Subscription();
            item.subscription.subscribe("click", target);
            item.subscription.subscribe("exposure", stateTarget);
            return item;
        }
    }

    /**
     * Builds a picker row for one song group; the target song id comes from the request Uri, not
     * from the group.
     */
    static class SongPickCategoryToItem implements Parser<DisplayItem, Pair<SongGroup, Uri>> {
        @Override
        public DisplayItem parse(Pair<SongGroup, Uri> p) throws Throwable {
            SongGroup group = p.first;
            Uri uri = p.second;

            // Takes the third path segment; a Uri with fewer than three segments makes get throw
            // IndexOutOfBoundsException, failing the parse. For a path a/b/42 the value is "42".
            String songId = uri.getPathSegments().get(2);
            // A segment that is not a number falls back to -1, which is then embedded in the
            // picker path.
            long gid = Numbers.toLong(songId, -1);
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem ditem = DisplayItem.createDisplayItem("cell_listitem_lefticon");
            // Refreshes the track count from the cache by local id before the subtitle is built.
            group.count = PlaylistCountCache.instance().get(String.valueOf(group.local_id));

            ditem.id = group.getId();
            ditem.title = group.name;
            ditem.subtitle = getSubtitle(context, group);
            ditem.img = new DisplayItem.Image();
            ditem.img.url = group.pic_large_url;
            if (TextUtils.isEmpty(ditem.img.url)) {
                // Falls back to a generated icon sized for small list icons when the group has no
                // cover URL.
                int size = context.getResources().getDimensionPixelSize(R.dimen.listitem_icon_small_size);
                ditem.img.url = PlaylistIconHandler.get().getUrl(group.local_id, group.date_added, size, size);
            }
            ditem.data = new MediaData();
            ditem.data.type = "songgroup";
            ditem.data.setObject(group);

            Subscription.Target pickTarget = new Subscription.Target();
            pickTarget.action = "view";
            pickTarget.method = "activity";
            pickTarget.pkg = "self";
            // Display Uri for the group's music page; it is not used directly but converted by
            // HybridUriParser into the url parameter of the picker target.
            Uri songgroupUri = new Uri.Builder()
                    .scheme("miui-music")
                    .authority("display")
                    .appendPath(HybridUriParser.getPathByListType(group.list_type))
                    .appendPath(String.valueOf(group.getId()))
                    .appendPath("music")
                    .appendQueryParameter("anim", "overlap")
                    .build();
            // Clicking opens the song picker for gid, passing the group page as a url and
            // requesting a full activity.
            pickTarget.uri = new Uri.Builder()
                    .scheme("miui-music")
                    .authority("display")
                    .appendPath("songpicker")
                    .appendPath("music")
                    .appendPath(String.valueOf(gid))
                    .appendQueryParameter("url", HybridUriParser.getUrlFromDisplayUri(songgroupUri))
                    .appendQueryParameter("fullActivity", String.valueOf(true))
                    .build();

            // A second click target that reports the click to the stat endpoint.
            Subscription.Target singleTarget = new Subscription.Target();
            singleTarget.method = "call";
            singleTarget.uri = new Uri.Builder().scheme("miui-music").authority("call").appendPath("stat").appendPath("click").build();

            Subscription.Target stateTarget = new Subscription.Target();
            stateTarget.method = "call";
            stateTarget.uri = new Uri.Builder().scheme("miui-music").authority("call").appendPath("stat").appendPath("exposure").build();

            ditem.subscription = new Subscription();
            // Both targets are subscribed to the same click event, so a click both opens the
            // picker and records the stat.
            ditem.subscription.subscribe("click", pickTarget);
            ditem.subscription.subscribe("click", singleTarget);
            ditem.subscription.subscribe("exposure", stateTarget);

            return ditem;
        }

        /**
         * Subtitle is only the pluralized track count, without the list type shown by
         * SongGroupToItem.
         */
        String getSubtitle(Context context, SongGroup group) {
            return context.getResources().getQuantityString(
                    R.plurals.Ntracks_count,
                    group.count,
                    group.count);
        }
    }

    /**
     * Turns a song group into a list row for INSTANCE, with a type-and-count subtitle, tracking
     * info and click and exposure subscriptions.
     */
    static class SongGroupToItem implements Parser<DisplayItem, Pair<SongGroup, Uri>> {
        @Override
        public DisplayItem parse(Pair<SongGroup, Uri> p) throws Throwable {
            SongGroup data = p.first;
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem item = new DisplayItem();
            // Same cache refresh and type -2 renaming as FavoriteToItem, so title and MediaData
            // agree.
            data.count = PlaylistCountCache.instance().get(String.valueOf(data.local_id));
            if (data.list_type == -2) {
                data.name = context.getString(R.string.preset_music_playlist);
            }
            item.id = data.getId();
            item.title = data.name;
            item.subtitle = getSubtitle(context, data);
            item.uiType = new UIType();
            item.uiType.type = "cell_listitem_lefticon";
            item.img = new DisplayItem.Image();
            item.img.url = data.pic_large_url;
            if (TextUtils.isEmpty(item.img.url)) {
                int size = context.getResources().getDimensionPixelSize(R.dimen.listitem_icon_small_size);
                item.img.url = PlaylistIconHandler.get().getUrl(data.local_id, data.date_added, size, size);
            }
            item.data = new MediaData();
            item.data.type = "songgroup";
            item.data.setObject(data);
            // Tracking payload built from the finished item, so id, name and type match what is
            // displayed, including a renamed type -2 title.
            JSONObject extra = new JSONObject();
            extra.put("group_name", "我的歌单");
            extra.put("stat_to", 7);
            extra.put("id", item.id);
            extra.put("stat_category", "运营数据");
            extra.put("name", item.title);
            extra.put("stat_type", 1);
            extra.put("stat_version", 1);
            extra.put("list_type", data.list_type);
            extra.put("ref_type", "normal");
            extra.put("type", item.data.type);
            item.stat_info = new JSONObject();
            item.stat_info.put("extra", extra);

            Subscription.Target target = new Subscription.Target();
            // Navigation matches FavoriteToItem for TYPE_FM; other types get a display page Uri
            // that carries the group as JSON, as PlaylistToItem does.
            if (data.list_type == PlaylistType.TYPE_FM) {
                target.action = "view";
                target.method = "activity";
                target.pkg = "self";
                QueueDetail detail = new QueueDetail();
                detail.id = data.getId();
                detail.name = data.name;
                detail.type = data.list_type;
                detail.start = -1;

                target.uri = UriObjectParser.toUri(
                        new Uri.Builder().scheme("miui-music").authority("service").build(),
                        detail);
            } else {
                target.action = "view";
                target.method = "activity";
                target.pkg = "self";
                target.uri = new Uri.Builder().scheme("miui-music").authority("display").appendPath(HybridUriParser.getPathByListType(data.list_type)).appendPath(data.getId())
                        .appendQueryParameter("anim", "overlap").appendQueryParameter("playlist_songgroup", JSON.stringify(data)).build();
            }

            Subscription.Target singleTarget = new Subscription.Target();
            singleTarget.method = "call";
            singleTarget.uri = new Uri.Builder().scheme("miui-music").authority("call").appendPath("stat").appendPath("click").build();

            Subscription.Target stateTarget = new Subscription.Target();
            stateTarget.method = "call";
            stateTarget.uri = new Uri.Builder().scheme("miui-music").authority("call").appendPath("stat").appendPath("exposure").build();

            // Two targets share the click event: navigation and the stat call; exposure goes to
            // its own stat call.
            item.subscription = new Subscription();
            item.subscription.subscribe("click", target);
            item.subscription.subscribe("click", singleTarget);
            item.subscription.subscribe("exposure", stateTarget);

            return item;
        }

        /**
         * Starts from the generic playlist label and replaces it only for the five listed types;
         * any other value, such as 0, keeps the default.
         */
        String getSubtitle(Context context, SongGroup group) {
            int title = R.string.playlist_type_my;
            switch (group.list_type) {
                case PlaylistType.TYPE_RECOMMEND:
                    title = R.string.playlist_type_recommend;
                    break;
                case PlaylistType.TYPE_ARTIST:
                    title = R.string.playlist_type_artist;
                    break;
                case PlaylistType.TYPE_ARTIST_ALBUM:
                    title = R.string.playlist_type_album;
                    break;
                case PlaylistType.TYPE_BILLBOARD:
                    title = R.string.playlist_type_billboard;
                    break;
                case PlaylistType.TYPE_FM:
                    title = R.string.playlist_type_fm;
                    break;
            }
            // Example: a TYPE_FM group with count 3 yields the FM label, a " | " separator and the
            // plural form for three tracks.
            String left = context.getString(title);
            String right = context.getResources().getQuantityString(
                    R.plurals.Ntracks_count,
                    group.count,
                    group.count);
            return Strings.formatI18N("%s | %s", left, right);
        }
    }

    /**
     * Turns a favorited artist group into an artist list row; unlike the other item parsers it
     * sets no subtitle, although the count is still refreshed and stored on the group.
     */
    static class FavoriteArtistToItem implements Parser<DisplayItem, Pair<SongGroup, Uri>> {

        @Override
        public DisplayItem parse(Pair<SongGroup, Uri> p) throws Throwable {
            SongGroup data = p.first;
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem item = new DisplayItem();
            data.count = PlaylistCountCache.instance().get(String.valueOf(data.local_id));
            if (data.list_type == -2) {
                data.name = context.getString(R.string.preset_music_playlist);
            }
            item.id = data.getId();
            item.title = data.name;
            item.uiType = new UIType();
            item.uiType.type = "cell_listitem_artist";
            item.img = new DisplayItem.Image();
            item.img.url = data.pic_large_url;
            if (TextUtils.isEmpty(item.img.url)) {
                int size = context.getResources().getDimensionPixelSize(R.dimen.listitem_icon_small_size);
                item.img.url = PlaylistIconHandler.get().getUrl(data.local_id, data.date_added, size, size);
            }
            item.data = new MediaData();
            item.data.type = "songgroup";
            item.data.setObject(data);
            JSONObject extra = new JSONObject();
            // Same payload shape as SongGroupToItem, differing only in the group_name label.
            extra.put("group_name", "收藏歌手");
            extra.put("stat_to", 7);
            extra.put("id", item.id);
            extra.put("stat_category", "运营数据");
            extra.put("name", item.title);
            extra.put("stat_type", 1);
            extra.put("stat_version", 1);
            extra.put("list_type", data.list_type);
            extra.put("ref_type", "normal");
            extra.put("type", item.data.type);
            item.stat_info = new JSONObject();
            item.stat_info.put("extra", extra);

            Subscription.Target target = new Subscription.Target();
            target.action = "view";
            target.method = "activity";
            target.pkg = "self";
            // Always opens a display page for the list type with an online-service check; there is
            // no TYPE_FM branch here.
            target.uri = new Uri.Builder().scheme("miui-music").authority("display").appendPath(HybridUriParser.getPathByListType(data.list_type)).appendPath(data.getId())
                    .appendQueryParameter("anim", "overlap").appendQueryParameter("check_online_service", String.valueOf(true))
                    .build();

            Subscription.Target singleTarget = new Subscription.Target();
            singleTarget.method = "call";
            singleTarget.uri = new Uri.Builder().scheme("miui-music").authority("call").appendPath("stat").appendPath("click").build();

            Subscription.Target stateTarget = new Subscription.Target();
            stateTarget.method = "call";
            stateTarget.uri = new Uri.Builder().scheme("miui-music").authority("call").appendPath("stat").appendPath("exposure").build();

            item.subscription = new Subscription();
            // Navigation and click stat share the click event, as in SongGroupToItem.
            item.subscription.subscribe("click", target);
            item.subscription.subscribe("click", singleTarget);
            item.subscription.subscribe("exposure", stateTarget);

            return item;
        }
    }

    /**
     * Maps every remaining cursor row to a SongGroup, reading exactly the columns PlaylistQuery
     * requests except play_count.
     */
    static class CursorToSongGroup implements Parser<List<SongGroup>, Cursor> {

        @Override
        public List<SongGroup> parse(Cursor cursor) throws Throwable {
            // A null cursor produces an empty immutable list rather than an error.
            if (cursor == null) {
                return Collections.emptyList();
            }

            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so the
            // projection in PlaylistQuery must keep all seven names.
            int IDIndex = cursor.getColumnIndexOrThrow("_id");
            int globalIdIndex = cursor.getColumnIndexOrThrow("globalId");
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            int typeIndex = cursor.getColumnIndexOrThrow("list_type");
            int iconIndex = cursor.getColumnIndexOrThrow("icon_url");
            int dateIndex = cursor.getColumnIndexOrThrow("date_modified");
            int dateAddIndex = cursor.getColumnIndexOrThrow("date_added");

            List<SongGroup> items = new ArrayList<>();
            // Reads from the cursor's current position to the end; the cursor is left open.
            while (cursor.moveToNext()) {
                SongGroup item = new SongGroup();
                items.add(item);
                item.local_id = cursor.getInt(IDIndex);
                String globalID = cursor.getString(globalIdIndex);
                // nid stays null unless GlobalIds accepts the stored global id.
                item.nid = GlobalIds.isValid(globalID) ? GlobalIds.getId(globalID) : null;
                item.name = cursor.getString(nameIndex);
                item.list_type = cursor.getInt(typeIndex);
                item.pic_large_url = cursor.getString(iconIndex);
                item.update_time = cursor.getString(dateIndex);
                // This count is keyed by getId(); the item parsers later replace it with the value
                // keyed by local_id.
                item.count = PlaylistCountCache.instance().get(item.getId());
                item.date_added = cursor.getLong(dateAddIndex);
            }

            return items;
        }
    }

    /**
     * Root for the song-pick screen; its id is the third Uri path segment parsed as a long, so
     * "42" gives "42" and a non-numeric segment gives "-1". Fewer than three segments throws.
     */
    static class SonggroupPickUriToRoot implements Parser<DisplayItem, Uri> {

        @Override
        public DisplayItem parse(Uri p) throws Throwable {
            DisplayItem ditem = new DisplayItem();
            ditem.id = String.valueOf(Numbers.toLong(p.getPathSegments().get(2), -1));
            ditem.uiType = new UIType();
            ditem.uiType.type = "list_dynamic_songgroup";
            // Integer flags on the UI type mark the list as a song-group pick and ask for thick
            // dividers.
            ditem.uiType.setParamInt("is_songgroup_pick", 1);
            ditem.uiType.setParamInt("list_thick_divider", 1);
            // Keeps the root visible even when no groups are loaded.
            ditem.still_show_when_empty = true;

            return ditem;
        }

    }

    /**
     * Root for FAVORITE_ARTIST: a plain dynamic list with id "playlist"; the Uri is ignored.
     */
    static class UriToArtistRoot implements Parser<DisplayItem, Uri> {
        @Override
        public DisplayItem parse(Uri p) throws Throwable {
            DisplayItem root = new DisplayItem();
            root.id = "playlist";
            root.uiType = new UIType();
            root.uiType.type = "list_dynamic";
            return root;
        }
    }

    /**
     * Root for the favorite recommend builders: a two-column song-group grid with id "recommend";
     * the column count is stored as the string "2".
     */
    static class RecommendUriToRoot implements Parser<DisplayItem, Uri> {
        @Override
        public DisplayItem parse(Uri p) throws Throwable {
            DisplayItem root = new DisplayItem();
            root.id = "recommend";
            root.uiType = new UIType();
            root.uiType.type = "grid_dynamic_songgroup";
            root.uiType.extra = new ArrayMap<>();
            root.uiType.extra.put("column_num", "2");
            return root;
        }
    }

    /**
     * Two-column grid root with an empty child list and no id; the Uri is ignored.
     */
    static class AlbumUriToRoot implements Parser<DisplayItem, Uri> {
        @Override
        public DisplayItem parse(Uri p) throws Throwable {
            DisplayItem root = new DisplayItem();
            root.children = new ArrayList<>();
            root.uiType = new UIType();
            root.uiType.type = "grid_dynamic";
            root.uiType.extra = new ArrayMap<>();
            root.uiType.extra.put("column_num", "2");
            return root;
        }
    }

    /**
     * Root for PLAYLIST: a two-column playlist grid that stays visible when empty.
     */
    static class PlaylistUriToRoot implements Parser<DisplayItem, Uri> {
        @Override
        public DisplayItem parse(Uri p) throws Throwable {
            DisplayItem root = new DisplayItem();
            root.id = "playlist";
            root.uiType = new UIType();
            root.uiType.type = "grid_dynamic_playlist";
            root.uiType.extra = new ArrayMap<>();
            root.uiType.extra.put("column_num", "2");
            root.still_show_when_empty = true;
            // The root carries a SongGroup of list type 0, the same type PLAYLIST's query filters
            // on, wrapped as songgroup MediaData.
            SongGroup sg = new SongGroup();
            sg.list_type = 0;
            MediaData md = new MediaData();
            md.setObject(sg);
            md.type = "songgroup";
            root.data = md;
            return root;
        }
    }

    /**
     * Root for INSTANCE: a local dynamic list with id "artists"; the Uri is ignored.
     */
    static class UriToRoot implements Parser<DisplayItem, Uri> {

        @Override
        public DisplayItem parse(Uri p) throws Throwable {

            DisplayItem root = new DisplayItem();
            root.id = "artists";
            root.uiType = new UIType();
            root.uiType.type = "list_dynamic_local";
            return root;
        }
    }

    /**
     * Ties a loader to PlaylistCountCache broadcasts so count changes trigger a reload mark.
     */
    final static class PlaylistCountObserver implements Decorator<Loader<DisplayItem>> {

        @SuppressWarnings("all")
        @Override
        public Loader<DisplayItem> decorate(final Loader<DisplayItem> loader) {
            // One receiver per decorated loader; any broadcast it receives marks that loader
            // changed, regardless of the intent's contents.
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loader.markChanged();
                }
            };

            //noinspection unchecked
            loader.addListener(new Loader.LoaderCallbacks<DisplayItem>() {

                @Override
                public void onLoadData(Loader<DisplayItem> loader, DisplayItem data, int page, int total) {
                }

                @Override
                public void onLoadStateChanged(Loader<DisplayItem> loader) {
                    // state 0: the loader is idle, so stop listening for count changes
                    if (loader.getState() == 0) {
                        PlaylistCountCache.instance().unregister(receiver);
                    } else {
                        // Every state change to a non-zero state calls register with the same
                        // receiver, so registration follows the loader's state rather than a
                        // single start event.
                        PlaylistCountCache.instance().register(receiver);
                    }
                }
            });

            // The loader is returned as is; decoration only adds a listener.
            return loader;
        }
    }

    /**
     * Builds the playlist query for a Uri from a fixed set of list types; the Uri itself is not
     * read.
     */
    static final class PlaylistQuery implements Parser<IQuery<Cursor>, Uri> {
        /**
         * Either a single value, where -1 means no filter, or several types joined with OR.
         */
        private final int[] mListType;

        /**
         * Delegates with -1, the no-filter value, which INSTANCE and SONG_PICK_CATEGORY rely on to
         * list all types.
         */
        PlaylistQuery() {
            this(-1);
        }

        PlaylistQuery(int... listType) {
            mListType = listType;
        }

        @Override
        public IQuery<Cursor> parse(Uri p) {
            // Base query: fixed projection, most recently modified first, and list types -3, -4
            // and 1 always excluded, whatever filter is added below.
            Query query = Query.build()
                    .setColumns(new String[]{
                            "_id",
                            "name",
                            "list_type",
                            "globalId",
                            "icon_url",
                            "date_modified",
                            "play_count",
                            "date_added"
                    })
                    .setOrder("date_modified DESC")
                    .setUri(MusicStore.Playlists.URI_PRIVATE)
                    .setSelection("list_type!=? AND list_type!=? AND list_type!=?")
                    .setSelectionArgs(new String[]{
                            String.valueOf(-3),
                            String.valueOf(-4),
                            String.valueOf(1)
                    });

            // A single type adds one equality clause unless it is the -1 no-filter value.
            if (mListType.length == 1) {
                // -1 means no list type filter
                if (mListType[0] != -1) {
                    query.appendSelection("list_type= ?", true)
                            .appendSelectionArgs(new String[]{String.valueOf(mListType[0])});
                }
            } else {
                // Several types become one OR chain with one argument each; for TYPE_RECOMMEND and
                // TYPE_BILLBOARD the clause is "list_type= ? OR list_type= ?" with two arguments.
                StringBuilder sb = new StringBuilder();
                String[] args = new String[mListType.length];
                for (int i = 0; i < mListType.length; i++) {
                    args[i] = String.valueOf(mListType[i]);
                    sb.append("list_type= ?");

                    if (i != mListType.length - 1) {
                        sb.append(" OR ");
                    }
                }

                // The OR chain is appended as one selection, together with its arguments in the
                // same order as the placeholders.
                query.appendSelection(sb.toString(), true).appendSelectionArgs(args);
            }

            return query;
        }
    }

    /**
     * Empty-state item for the favorite recommend builders: an emptyview with the no-playlist text
     * and a drawable Uri built from a resource id; the Result is not read.
     */
    static final class EmptyParser implements Parser<DisplayItem, Result<Uri>> {

        @Override
        public DisplayItem parse(Result<Uri> p) {
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem item = new DisplayItem();
            item.uiType = new UIType();
            item.uiType.type = "emptyview";
            item.title = context.getResources().getString(R.string.playlist_empty);
            item.img = new DisplayItem.Image();
            item.img.url = UIHelper.getUriByResourceId(context.getResources(), R.drawable.empty_page_no_playlist).toString();
            return item;
        }
    }

}
