/*
 * Static helpers that turn a tree of DisplayItem nodes (linked through parent and children) into
 * playback and navigation actions. Song lists are pulled from an item's children through a Song
 * predicate. A QueueDetail is derived from the item's own media data or, failing that, from the
 * nearest ancestor next_url, and is then handed to ServiceProxyHelper to start playback. Other
 * helpers compare an item with the playing or loading queue and build slash-joined page paths by
 * walking up the parent chain. The rest build highlighted or coloured search text, launch the
 * multi-choice screen with a serialized song list, and attach click or exposure stat subscriptions
 * to items.
 */
package com.miui.player.display.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Predicate;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.component.AnimationDef;
import com.miui.player.component.HybridUriParser;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.MusicStore;
import com.miui.player.content.cache.SongStatusHelper;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.display.loader.builder.SongLoader;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.display.view.IDisplay;
import com.miui.player.display.view.LoaderRecyclerView;
import com.miui.player.service.IServiceProxy;
import com.miui.player.service.QueueDetail;
import com.miui.player.stat.TrackEventHelper;
import com.miui.player.util.Configuration;
import com.miui.player.util.NowplayingHelper;
import com.miui.player.util.OnlineServiceHelper;
import com.miui.player.util.PlayableList;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.model.Album;
import com.xiaomi.music.online.model.Artist;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Pools;
import com.xiaomi.music.util.Strings;
import com.xiaomi.music.util.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DisplayItemUtils {

    private static final String TAG = "DisplayItemUtils";

    /**
     * Raw-typed Predicate that accepts any non-null Song whose isValid() is true; getSongs and
     * playSong use it when online playback is allowed.
     */
    public static final Predicate DEFAULT_PREDICATE = new Predicate<Song>() {

        @Override
        public boolean apply(Song input) {
            return input != null && input.isValid();
        }
    };

    /**
     * Stricter variant of DEFAULT_PREDICATE that also requires SongStatusHelper to report the song
     * as downloaded; playSong switches to it when the online switch is off.
     */
    public static final Predicate LOCAL_PREDICATE = new Predicate<Song>() {

        @Override
        public boolean apply(Song input) {
            return input != null && input.isValid() && SongStatusHelper.isDownloadedSong(input);
        }
    };

    /**
     * Plays every valid child song of a song-list item, then records a play-all count event. If no
     * child passes DEFAULT_PREDICATE, only a failure toast is shown.
     */
    public static void playAll(Activity context, DisplayItem item) {
        List<Song> songs = getSongs(item);
        if (!songs.isEmpty()) {
            QueueDetail detail = getSongGroupQueueDetail(item);
            // Set to -1 as in the play-all path of playOrRequestPlayList, instead of the index of
            // a chosen song.
            detail.start = -1;
            ServiceProxyHelper.playAllSongs(songs, detail, true);

            String pageName = pageName(item);
            JSONObject stat = TrackEventHelper.createBasicStat(item.title,
                    -1, pageName, TrackEventHelper.createContentGroupName(pageName));
            MusicTrackEvent event = MusicTrackEvent.buildCount("play_all_list", MusicTrackEvent.TO_ALL).setCategory("运营数据").putAll(stat);
            // The eid is added to the event only when the item's data converts to a SongGroup with
            // a non-empty eid.
            if (item.data != null) {
                SongGroup songGroup = item.data.toSongGroup();
                if (songGroup != null && !TextUtils.isEmpty(songGroup.eid)) {
                    event.put("eid", songGroup.eid);
                }
            }
            event.apply();
        } else {
            UIHelper.toastSafe(R.string.fail_to_play);
        }
    }

    public static List<Song> getSongs(DisplayItem item) {
        return getSongs(item, DEFAULT_PREDICATE);
    }

    /**
     * Keeps child order and skips children without data or whose converted Song fails the
     * predicate. A null item or null children gives an empty, never null, list.
     */
    public static List<Song> getSongs(DisplayItem item, Predicate<Song> predicate) {
        List<Song> songs = new ArrayList<Song>();
        if (item != null && item.children != null) {
            for (int i = 0; i < item.children.size(); i++) {
                if (item.children.get(i).data != null) {
                    Song song = item.children.get(i).data.toSong();
                    if (predicate.apply(song)) {
                        songs.add(song);
                    }
                }
            }
        }
        return songs;
    }

    /**
     * Returns the album's own song_global_ids list as is, or null when the item has no data or its
     * data is not an album.
     */
    public static List<String> getSongFromAlbum(DisplayItem item) {
        List<String> songIds = null;
        if (item != null && item.data != null) {
            Album album = item.data.toAlbum();
            if (album != null) {
                songIds = album.song_global_ids;
            }
        }
        return songIds;
    }

    /**
     * Walks from the item up through its parents and returns the first non-empty next_url. For
     * example, if a song row has none but its list parent does, the parent's URL is returned.
     * Returns null if no item in the chain has one.
     */
    public static String getListUrl(DisplayItem item) {
        DisplayItem i = item;
        while (i != null) {
            if (!TextUtils.isEmpty(i.next_url)) {
                return i.next_url;
            }
            i = i.parent;
        }
        return null;
    }

    /**
     * Plays or toggles a tapped song. A song that is not downloaded needs the online switch;
     * otherwise the dialog to enable it is shown and nothing plays.
     */
    public static void playSong(Song song, DisplayItem item, QueueDetail queueDetail, FragmentActivity context) {
        String songId = song.getGlobalId();
        if (!SongStatusHelper.isDownloadedSong(song) && !Configuration.isOnlineSwitchOpened(context)) {
            OnlineServiceHelper.showOpenOnlineServiceDialog(context);
            return;
        }
        IServiceProxy.ServiceState state = ServiceProxyHelper.getState(context);
        // Tapping the song that is already current pauses or resumes it. The playback screen is
        // opened only when it was not playing, so pausing keeps the user on the current page.
        if (TextUtils.equals(songId, state.getSong().getGlobalId())) {
            if (!state.isPlaying()) {
                NowplayingHelper.startPlaybackFragment(context);
            }
            ServiceProxyHelper.togglePause(context);
        } else {
            NowplayingHelper.startPlaybackFragment(context);
            Predicate<Song> predicate = DEFAULT_PREDICATE;
            if (!Configuration.isOnlineSwitchOpened(context)) {
                predicate = LOCAL_PREDICATE;
            }
            List<Song> songList = new ArrayList<Song>();
            // Builds the queue from the tapped item's siblings. The start index is the number of
            // accepted songs ahead of the tapped one, recorded before the tapped song's own
            // predicate test.
            if (item.parent != null && item.parent.children != null) {
                int songPos = -1, songSize = -1;
                for (DisplayItem i : item.parent.children) {
                    if (i.data != null && i.data.toSong() != null) {
                        Song inputSong = i.data.toSong();
                        if (song == inputSong) {
                            songPos = songList.size();
                        }
                        if (predicate.apply(inputSong)) {
                            songList.add(inputSong);
                        }
                    } else {
                        // A mixed-divider row marks where the first group of songs ends. songSize
                        // stays -1 when no divider is present.
                        if ("cell_listitem_text_mixeddivider".equals(i.uiType.type)) {
                            songSize = songList.size();
                        }
                    }
                }
                queueDetail.start = songPos;
                // Trims the queue to the songs above the divider only when the tapped song lies
                // above it. For example, children [s1, s2, divider, s3] give songSize 2; tapping
                // s1 gives songPos 0, so the queue becomes [s1, s2], while tapping s3 (songPos 2)
                // keeps all three.
                if (songPos < songSize) {
                    songList = songList.subList(0, songSize);
                }
            } else {
                // Without sibling information the queue holds just this song, starting at 0.
                queueDetail.start = 0;
                songList.add(song);
            }
            ServiceProxyHelper.playAllSongs(songList, queueDetail, true);
        }
    }

    /**
     * Prefers a QueueDetail derived from the item's own artist, album or song-group data. When
     * that yields type -1, it parses the nearest ancestor list URL instead. In both cases pageName
     * is filled from the item's page path.
     */
    public static QueueDetail getSongGroupQueueDetail(DisplayItem item) {
        QueueDetail result = getQueueDetailFromData(item);
        if (result.type != -1) {
            result.pageName = DisplayItemUtils.pageName(item);
            return result;
        } else {
            result = getQueueDetailFromUrl(getListUrl(item));
            result.pageName = DisplayItemUtils.pageName(item);
            return result;
        }
    }

    /**
     * Like getSongGroupQueueDetail, but the queue is described by the song's parent list. An empty
     * queue id is filled with the tapped song's mSession value.
     */
    public static QueueDetail getSongQueueDetail(DisplayItem item) {
        QueueDetail queueDetail = getQueueDetailFromData(item.parent);
        String session = null;
        if (item.data != null && item.data.toSong() != null) {
            session = item.data.toSong().mSession;
        }
        QueueDetail retult = null;
        if (queueDetail.type != -1) {
            if (TextUtils.isEmpty(queueDetail.id)) {
                queueDetail.id = session;
            }
            queueDetail.pageName = DisplayItemUtils.pageName(item.parent);
            retult = queueDetail;
        } else {
            retult = getQueueDetailFromUrl(getListUrl(item.parent));
            retult.pageName = DisplayItemUtils.pageName(item.parent);
            if (retult != null && TextUtils.isEmpty(retult.id)) {
                retult.id = session;
            }
        }
        return retult;
    }

    /**
     * Chooses the queue type from the first conversion that succeeds, in the order artist, album,
     * song group. If none matches, the fresh QueueDetail is returned untouched. The group_name
     * from stat_info.extra is copied into sourceGroup before the type is chosen.
     */
    private static QueueDetail getQueueDetailFromData(DisplayItem item) {
        if (item == null) {
            return QueueDetail.getDefault();
        }

        QueueDetail queueDetail = new QueueDetail();
        if (item != null && item.data != null) {
            if (item.stat_info != null) {
                JSONObject extra = item.stat_info.getJSONObject("extra");
                if (extra != null) {
                    queueDetail.sourceGroup = extra.getString("group_name");
                }
            }
            if (item.data.toArtist() != null) {
                Artist artist = item.data.toArtist();
                queueDetail.type = QueueDetail.Type.TYPE_ARTIST;
                queueDetail.id = artist.getId();
                queueDetail.name = artist.artist_name;
                return queueDetail;
            } else if (item.data.toAlbum() != null) {
                Album album = item.data.toAlbum();
                // Albums read from the database map to a favourite or local per-album queue
                // depending on albumType 1, and all other albums map to an artist-album queue. The
                // online album id is preferred over the local id when present.
                if (album.isFromDb) {
                    if (album.albumType == 1) {
                        queueDetail.type = QueueDetail.Type.TYPE_FAVORITE_GROUP_BY_ALBUM;
                    } else {
                        queueDetail.type = QueueDetail.Type.TYPE_LOCAL_GROUP_BY_ALBUM;
                    }
                } else {
                    queueDetail.type = QueueDetail.Type.TYPE_ARTIST_ALBUM;
                }
                if (!TextUtils.isEmpty(album.online_album_id)) {
                    queueDetail.id = album.online_album_id;
                } else {
                    queueDetail.id = album.id;
                }
                queueDetail.name = album.name;
                return queueDetail;
            } else if (item.data.toSongGroup() != null) {
                SongGroup sg = item.data.toSongGroup();
                queueDetail.type = sg.list_type;
                queueDetail.id = sg.getId();
                queueDetail.name = sg.name;
                queueDetail.request_url = sg.request_url;
                queueDetail.eid = sg.eid;
                // When the group carries an eid, each child song is mapped to it through
                // setIdToEidMap so the queue can keep per-song eids.
                if (!TextUtils.isEmpty(queueDetail.eid)) {
                    List<Song> songs = getSongs(item);
                    queueDetail.setIdToEidMap(songs);
                }
                return queueDetail;
            }
        }
        return queueDetail;
    }

    /**
     * An empty URL gives the default detail. A URL outside the app's own scheme is converted by
     * HybridUriParser, and an IllegalArgumentException is thrown when that conversion returns
     * null.
     */
    private static QueueDetail getQueueDetailFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return QueueDetail.getDefault();
        }
        QueueDetail qd = new QueueDetail();
        Uri uri = Uri.parse(url);
        if (!"miui-music".equals(uri.getScheme())) {
            uri = HybridUriParser.getDisplayUriFromUrl(url);
            if (uri == null) {
                throw new IllegalArgumentException("bad url, url=" + url);
            }
        }
        // A multi-choice display URI is replaced by the data URI it wraps, so SongQuery derives
        // the queue from the underlying song list.
        if (SongLoader.isMultiChoiceDataUri(uri)) {
            uri = SongLoader.getMultiChoiceDataUri(uri);
        }
        return SongQuery.getQueueDetail(uri);
    }

    /**
     * True when the id and type match either the queue now playing or the queue ServiceProxyHelper
     * reports as still loading.
     */
    public static boolean isSameQueueWithPlaying(Activity activity, String cqId, int cqType) {
        IServiceProxy.ServiceState state = ServiceProxyHelper.getState(activity);
        String playingQueueId = state.getQueueId();
        int playingQueueType = state.getQueueType();

        return (TextUtils.equals(cqId, playingQueueId) && cqType == playingQueueType)
                || (TextUtils.equals(cqId, ServiceProxyHelper.getLoadingQueueId()) && cqType == ServiceProxyHelper
                        .getLoadingQueueType());
    }

    public static boolean isQueueLoading(DisplayItem item) {
        return isSameQueue(ServiceProxyHelper.getLoadingQueueId(),
                ServiceProxyHelper.getLoadingQueueType(), item);
    }

    public static boolean isQueuePlaying(Activity activity, DisplayItem item) {
        IServiceProxy.ServiceState state = ServiceProxyHelper.getState(activity);
        String playingQueueId = state.getQueueId();
        int playingQueueType = state.getQueueType();
        return isSameQueue(playingQueueId, playingQueueType, item);
    }

    public static boolean isSameQueueWithPlaying(Activity activity, DisplayItem item) {
        IServiceProxy.ServiceState state = ServiceProxyHelper.getState(activity);
        String playingQueueId = state.getQueueId();
        int playingQueueType = state.getQueueType();
        return isSameQueue(playingQueueId, playingQueueType, item)
                || isSameQueue(ServiceProxyHelper.getLoadingQueueId(),
                        ServiceProxyHelper.getLoadingQueueType(), item);
    }

    /**
     * Matches an item against a queue id and type by the kind of queue. Album queues compare the
     * album id or online id, requiring albumType 0 for artist or local albums and albumType 1 for
     * favourites. Artist queues compare the artist id. Song-group types, including 0, require both
     * the group id and list_type to match. Any other type, a null item or null data gives false.
     */
    private static boolean isSameQueue(String queueId, int queueType, DisplayItem item) {
        if (item == null) {
            return false;
        }
        if (item.data == null) {
            return false;
        }
        MediaData data = item.data;
        switch (queueType) {
            case QueueDetail.Type.TYPE_ARTIST_ALBUM:
            case QueueDetail.Type.TYPE_LOCAL_GROUP_BY_ALBUM:
                Album albumFromLocal = data.toAlbum();
                if (albumFromLocal != null && !TextUtils.isEmpty(queueId)
                        && albumFromLocal.albumType == 0
                        && (TextUtils.equals(albumFromLocal.id, queueId) || TextUtils.equals(
                                albumFromLocal.online_album_id, queueId))) {
                    return true;
                }
                break;
            case QueueDetail.Type.TYPE_ARTIST:
                if (data.toArtist() != null
                        && TextUtils.equals(data.toArtist().getId(), queueId)) {
                    return true;
                }
                break;
            case QueueDetail.Type.TYPE_FAVORITE_GROUP_BY_ALBUM:
                Album album = data.toAlbum();
                if (album != null && !TextUtils.isEmpty(queueId) && album.albumType == 1
                        && TextUtils.equals(album.id, queueId)) {
                    return true;
                }
                break;
            case QueueDetail.Type.TYPE_FM:
            case QueueDetail.Type.TYPE_BILLBOARD:
            case QueueDetail.Type.TYPE_RECOMMEND:
            case QueueDetail.Type.TYPE_SPECIAL:
            case 0:
                if (data.toSongGroup() != null
                        && TextUtils.equals(data.toSongGroup().getId(), queueId)
                        && data.toSongGroup().list_type == queueType) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * If ServiceProxyHelper.cancelPlayableList() returns true, nothing is toggled and false is
     * returned. Otherwise playback is toggled and true is returned.
     */
    public static boolean togglePause(Activity activity) {
        boolean result;
        if (!ServiceProxyHelper.cancelPlayableList()) {
            ServiceProxyHelper.togglePause(activity);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Starts a whole song group in one of three ways. Loaded child songs are played directly. An
     * album's global ids are resolved against the local database on a background task. Otherwise a
     * PlayableList is requested and its progress is reported to the listener.
     */
    public static void playOrRequestPlayList(DisplayItem item, FragmentActivity fragment,
            PlayableList.RequestStateListener listener) {
        if (item == null) {
            return;
        }
        List<Song> songs = getSongs(item);
        final QueueDetail detail = getSongGroupQueueDetail(item);
        // A type-0 group with no loaded songs and a declared count of 0 only shows a toast and
        // stops before any request.
        if (detail.type == 0 && songs.isEmpty() && item.data != null
                && item.data.toSongGroup() != null && item.data.toSongGroup().count == 0) {
            ToastHelper.toastSafe(fragment, R.string.play_empty_playlist);
            return;
        }
        // 播放全部
        detail.start = -1;
        try {
            if (!songs.isEmpty()) {
                ServiceProxyHelper.playAllSongs(songs, detail, true);
            } else {
                // Online list types cannot be fetched while the online switch is off, so the
                // dialog to enable it is shown instead.
                if (MusicStore.Playlists.isOnlineType(detail.type)
                        && !Configuration.isOnlineSwitchOpened(fragment)) {
                    OnlineServiceHelper.showOpenOnlineServiceDialog(fragment);
                    return;
                }
                List<String> gIds = getSongFromAlbum(item);
                if (gIds != null && !gIds.isEmpty()) {
                    // get ids from db
                    new AsyncTaskExecutor.LightAsyncTask<List<String>, List<String>>() {
                        @Override
                        protected List<String> doInBackground(List<String> gIds) {
                            // Global ids are converted to local row ids and queried as one "_id IN
                            // (...)" selection against the local queue. An empty or failed result
                            // gives an empty list for playAll.
                            List<String> ids = new ArrayList<String>();
                            for (String gId : gIds) {
                                ids.add(GlobalIds.getId(gId));
                            }
                            com.miui.player.content.Filter filter = new com.miui.player.content.Filter();
                            filter.setSelection("_id IN " + SqlUtils.concatStringAsSet(ids));
                            com.xiaomi.music.model.Result data = SongQuery.query(QueueDetail.getLocal(), filter);
                            if (data.mErrorCode == OnlineErrorCode.OK && data.mData != null
                                    && !((List) data.mData).isEmpty()) {
                                return AudioTableManager.fillAndSort((List) data.mData);
                            }
                            return new ArrayList<String>();
                        }

                        @Override
                        protected void onPostExecute(List<String> songs) {
                            // Runs after the background query finishes, using the final detail
                            // captured from the enclosing method.
                            ServiceProxyHelper.playAll(songs, detail, true);
                        }
                    }.execute(gIds);
                } else {
                    final PlayableList playableList = PlayableList.createPlayableList(detail, true);
                    ServiceProxyHelper.playPlayableList(playableList, listener);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Builds the full path from the root's from value down to this item, adding "/" plus
     * page_type+id for every level, even one with an empty page_type. For example, root (from
     * "home", page_type "a", id "1") over a child (page_type "b", no id) gives "home/a1/b".
     */
    public static String ref(DisplayItem item) {
        StringBuilder result = new StringBuilder();
        while (item != null) {
            result.insert(0, DisplayItemUtils.buildPageName(item));
            result.insert(0, "/");
            if (item.parent == null) {
                result.insert(0, item.from != null ? item.from : "unknown");
            }
            item = item.parent;
        }
        return result.toString();
    }

    /**
     * Only the root of the parent chain contributes, so the result is the root's from value, or
     * "unknown" when it is null. A null item gives "".
     */
    public static String from(DisplayItem item) {
        StringBuilder result = new StringBuilder();
        while (item != null) {
            if (item.parent == null) {
                result.insert(0, item.from != null ? item.from : "unknown");
            }
            item = item.parent;
        }
        return result.toString();
    }

    /**
     * Joins page_type+id of the levels that have a page_type, from the top down, with no from
     * prefix. The separator is added only before a level that has a parent, so with the chain in
     * ref the result is "a1/b".
     */
    public static String pageName(DisplayItem item) {
        StringBuilder result = new StringBuilder();
        while (item != null) {
            if (!TextUtils.isEmpty(item.page_type)) {
                result.insert(0, DisplayItemUtils.buildPageName(item));
                if (item.parent != null) {
                    result.insert(0, "/");
                }
            }
            item = item.parent;
        }
        return result.toString();
    }

    /**
     * Same walk as pageName but uses page_type alone, so the ids are left out.
     */
    public static String pageType(DisplayItem item) {
        StringBuilder result = new StringBuilder();
        while (item != null) {
            if (!TextUtils.isEmpty(item.page_type)) {
                result.insert(0, DisplayItemUtils.buildPageType(item));
                if (item.parent != null) {
                    result.insert(0, "/");
                }
            }
            item = item.parent;
        }
        return result.toString();
    }

    private static String buildPageType(DisplayItem item) {
        return Strings.nullToEmpty(item.page_type);
    }

    /**
     * Concatenates page_type and id with no separator. A null page_type counts as empty, and an
     * empty id adds nothing.
     */
    private static String buildPageName(DisplayItem item) {
        String result = Strings.nullToEmpty(item.page_type);
        if (!TextUtils.isEmpty(item.id)) {
            result += item.id;
        }
        return result;
    }

    /**
     * Like ref, but levels without a page_type add no segment, while the root's from value (or
     * "unknown") is still placed first.
     */
    public static String sourcePage(DisplayItem item) {
        StringBuilder result = new StringBuilder();
        while (item != null) {
            if (!TextUtils.isEmpty(item.page_type)) {
                result.insert(0, DisplayItemUtils.buildPageName(item));
                result.insert(0, "/");
            }
            if (item.parent == null) {
                result.insert(0, item.from != null ? item.from : "unknown");
            }
            item = item.parent;
        }
        return result.toString();
    }
    private static final String sHighlightEnd = "</font>";
    private static final String sHighlightBeginTemplate = "<font color=\"#%s\">";
    /**
     * Wraps every case-insensitive occurrence of key in a font tag coloured with the selected tab
     * divider colour, formatted as six lowercase hex digits. An empty input or key returns in
     * unchanged.
     */
    public static String addSearchHighlight(String in, String key) {
        if (TextUtils.isEmpty(in) || TextUtils.isEmpty(key)) {
            return in;
        }

        int color = ApplicationHelper.instance().getContext().getResources()
                .getColor(R.color.tab_divider_selected_bg);
        String hex = String.format(Locale.ENGLISH, "%02x%02x%02x", Color.red(color),
                Color.green(color), Color.blue(color));
        String beginHighlight = String.format(Locale.ENGLISH, sHighlightBeginTemplate, hex);
        StringBuilder out = new StringBuilder();
        int searchIndex = 0;

        String inUpper = in.toUpperCase(Locale.ENGLISH);
        String keyUpper = key.toUpperCase(Locale.ENGLISH);
        int index;
        // When upper-casing keeps the length, indices found in inUpper are valid in the original
        // text, so the matched slice is copied from in with its original case.
        if (inUpper.length() == in.length()) {
            index = inUpper.indexOf(keyUpper, searchIndex);
            while (index != -1) {
                out.append(in, searchIndex, index);
                out.append(beginHighlight);
                out.append(in, index, index + key.length());
                out.append(sHighlightEnd);
                searchIndex = index + key.length();
                index = inUpper.indexOf(keyUpper, searchIndex);
            }
            if (searchIndex < inUpper.length()) {
                out.append(in.substring(searchIndex));
            }
        } else {
            // make a map between string in and its upper case string
            StringBuilder inUpper2 = new StringBuilder();

            // posMapper has one entry per character of the upper-cased text, holding the index of
            // the source character it came from. For example, "straße" upper-cases to "STRASSE"
            // with posMapper [0,1,2,3,4,4,5]; key "ss" matches at 4, and start = end = 4, so only
            // "ß" is wrapped.
            List<Integer> posMapper = new ArrayList<Integer>();
            for (int i = 0; i < in.length(); i++) {
                String tmp = in.substring(i, i + 1);
                inUpper2.append(tmp.toUpperCase());
                int inTimes = tmp.toUpperCase().length();
                while (inTimes-- > 0) {
                    posMapper.add(i);
                }
            }

            String inStr = inUpper2.toString();

            index = inStr.indexOf(keyUpper, searchIndex);
            while (index != -1) {
                // the descriptor of key's occurrence
                int outStart = posMapper.get(searchIndex);
                int start = posMapper.get(index);
                int end = posMapper.get(index + keyUpper.length() - 1);
                // append normal string before key
                out.append(in, outStart, start);
                // append key
                out.append(beginHighlight);
                out.append(in, start, end + 1);
                out.append(sHighlightEnd);

                searchIndex = index + keyUpper.length();
                index = inStr.indexOf(keyUpper, searchIndex);
            }
            // Copies whatever follows the last match, converting the search position back to a
            // source index first.
            if (searchIndex < inStr.length()) {
                int s = posMapper.get(searchIndex);
                out.append(in.substring(s));
            }
        }
        return out.toString();
    }
    /**
     * Opens the multi-choice screen from a long-pressed row. v must implement IDisplay. The
     * footer's uiType can turn this off with not_support_multichoice = 1, and the touched song
     * must pass the predicate (DEFAULT_PREDICATE when null).
     */
    public static void startMultichoice(View v, LoaderRecyclerView rv, String sortKey, DisplayItem footer,
            Predicate<Song> predicate) {
        DisplayItem item = ((IDisplay) v).getDisplayItem();
        if (item == null || item.data == null || footer.uiType
                .getParamInt("not_support_multichoice") == 1) {
            MusicLog.i(TAG, "not support multichoice.");
            return;
        }

        Song touchSong = item.data.toSong();
        if (predicate == null) {
            predicate = DEFAULT_PREDICATE;
        }
        if (!predicate.apply(touchSong)) {
            MusicLog.i(TAG, "not support multichoice.");
            return;
        }
        // The candidate songs come from the footer's children. Only the touched song starts
        // checked, and position is its index in that filtered list, or -1 if it is not among them.
        List<Song> data = getSongs(footer, predicate);
        List<String> ids = Arrays.asList(touchSong.getGlobalId());
        int position = data.indexOf(touchSong);

        // The target URI carries the footer's parent next_url so the screen can reload the same
        // list, plus an optional sort key. It is wrapped by AnimationDef.OVERLAP before launch.
        Uri.Builder b = new Uri.Builder().scheme("miui-music")
                .authority("display").appendPath("multichoice")
                .appendPath("music").appendQueryParameter("url", footer.parent.next_url)
                .appendQueryParameter("fullActivity",
                        String.valueOf(true));
        if (!TextUtils.isEmpty(sortKey)) {
            b.appendQueryParameter("sortkey", sortKey);
        }
        Uri uri = AnimationDef.OVERLAP.toUri(b.build());
        startMultiChoice(rv.getDisplayContext().getActivity(), data, ids, position, uri);
    }

    /**
     * Same launch as the row variant, but no song is pre-checked and the position is 0.
     */
    public static void startMultichoice(Activity context, String sortKey, DisplayItem footer, Predicate<Song> predicate) {
        if (predicate == null) {
            predicate = DisplayItemUtils.DEFAULT_PREDICATE;
        }
        List<Song> data = getSongs(footer, predicate);
        List<String> ids = new ArrayList<String>();

        Uri.Builder b = new Uri.Builder().scheme("miui-music")
                .authority("display").appendPath("multichoice")
                .appendPath("music").appendQueryParameter("url", footer.parent.next_url)
                .appendQueryParameter("fullActivity",
                        String.valueOf(true));
        if (!TextUtils.isEmpty(sortKey)) {
            b.appendQueryParameter("sortkey", sortKey);
        }
        Uri uri = AnimationDef.OVERLAP.toUri(b.build());
        startMultiChoice(context, data, ids, 0, uri);
    }

    /**
     * Packs the songs, checked ids and position into a MultiChoiceData passed as the serializable
     * "checked" extra. An implicit VIEW intent limited to this app's package then opens the URI.
     */
    public static void startMultiChoice(Activity context, List<Song> data, List<String> ids, int position, Uri uri) {
        MultiChoiceData d = new MultiChoiceData();
        // Lists that are not java.util.ArrayList, such as the Arrays.asList result built in
        // startMultichoice, are copied into an ArrayList. ArrayList instances are stored by
        // reference.
        if (data instanceof ArrayList<?>) {
            d.mSongList = (ArrayList<Song>) data;
        } else {
            d.mSongList = new ArrayList<Song>();
            d.mSongList.addAll(data);
        }
        if (ids instanceof ArrayList<?>) {
            d.mCheckedIds = (ArrayList<String>) ids;
        } else {
            d.mCheckedIds = new ArrayList<String>();
            d.mCheckedIds.addAll(ids);
        }
        d.mPosition = position;

        Context c = ApplicationHelper.instance().getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(c.getPackageName());
        intent.setData(uri);
        Bundle extras = new Bundle();
        extras.putSerializable("checked", d);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * Builds a "more" footer that opens the artist page for id. emptyPadding only selects the
     * footer UI type without padding.
     */
    public static DisplayItem createArtistFooter(String id, String name, boolean emptyPadding) {
        Context c = ApplicationHelper.instance().getContext();
        DisplayItem artist = new DisplayItem();
        if (emptyPadding) {
            artist.uiType = new UIType("footer_list_nopaddingmore");
        } else {
            artist.uiType = new UIType("footer_list_more");
        }
        JSONObject object  = TrackEventHelper.createBasicStat(
                "跳转在线歌手", 0, pageType(artist), null);
        artist.stat_info = new JSONObject();
        artist.stat_info.put("extra", object);
        artist.subtitle = c.getResources().getString(R.string.local_page_artist_more, name);
        Subscription.Target target = new Subscription.Target();
        target.action = "view";
        target.pkg = "self";
        target.method = "activity";
        // The pooled builder is released right after build(), so it must not be used afterwards.
        Uri.Builder b = Pools.getUriBuilderPool().acquire();
        target.uri = b.scheme("miui-music")
                .authority("display").appendPath("artist").appendPath(id)
                .appendQueryParameter("anim", "overlap").build();
        Pools.getUriBuilderPool().release(b);
        // Two click targets are subscribed on the same item, first opening the artist page and
        // then calling the stat click URI with the item attached.
        artist.subscription = new Subscription();
        artist.subscription.subscribe("click", target);
        // report a stat event on click
        Subscription.Target statTarget = new Subscription.Target();
        statTarget.item = artist;
        statTarget.uri = new Uri.Builder().scheme("miui-music").authority("call")
                .appendPath("stat").appendPath("click").build();
        statTarget.pkg = "self";
        statTarget.method = "call";
        artist.subscription.subscribe("click", statTarget);
        return artist;
    }

    /**
     * Album counterpart of createArtistFooter, with a fixed subtitle and the standard footer UI
     * type.
     */
    public static DisplayItem createAlbumFooter(String id) {
        Context c = ApplicationHelper.instance().getContext();
        DisplayItem album = new DisplayItem();
        album.uiType = new UIType("footer_list_more");
        album.subtitle = c.getResources().getString(R.string.local_page_album_more);
        JSONObject object  = TrackEventHelper.createBasicStat(
                "跳转在线专辑", 0, pageType(album), null);
        album.stat_info = new JSONObject();
        album.stat_info.put("extra", object);
        Subscription.Target target = new Subscription.Target();
        target.action = "view";
        target.pkg = "self";
        target.method = "activity";
        Uri.Builder b = Pools.getUriBuilderPool().acquire();
        target.uri = b.scheme("miui-music")
                .authority("display").appendPath("album").appendPath(id)
                .appendQueryParameter("anim", "overlap").build();
        Pools.getUriBuilderPool().release(b);
        album.subscription = new Subscription();
        album.subscription.subscribe("click", target);
        // report a stat event on click
        Subscription.Target statTarget = new Subscription.Target();
        statTarget.item = album;
        statTarget.uri = new Uri.Builder().scheme("miui-music").authority("call")
                .appendPath("stat").appendPath("click").build();
        statTarget.pkg = "self";
        statTarget.method = "call";
        album.subscription.subscribe("click", statTarget);
        return album;
    }

    /**
     * Lays out "position  head — tail" with three colour spans. For position 3, head "Song", tail
     * "Artist", the text is "3  Song — Artist": [0,3) covers the number and both spaces, [3,7) the
     * head, and [7,end) the separator and tail. Without a tail the last span is empty.
     */
    public static SpannableString getSongContent(int position, String head, String tail, int positionColor,
            int headColor, int tailColor) {
        StringBuilder content = new StringBuilder();
        content.append(position);
        content.append("  ");
        int headStartPos = content.length();
        // A null head counts as length 0 for the head span.
        int headLength = head == null ? 0 : head.length();
        content.append(head);
        if (!TextUtils.isEmpty(tail)) {
            final String separator = " — ";
            content.append(separator);
            content.append(tail);
        }
        SpannableString result = new SpannableString(content);

        ForegroundColorSpan positionHighlight = new ForegroundColorSpan(positionColor);
        result.setSpan(positionHighlight, 0, headStartPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan headHighlight = new ForegroundColorSpan(headColor);
        result.setSpan(headHighlight, headStartPos, headStartPos + headLength,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan tailHighlight = new ForegroundColorSpan(tailColor);
        result.setSpan(tailHighlight, headStartPos + headLength, content.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    public static void subscriptionClickStatEvent(DisplayItem parentItem, String path, int statTo) {
        subscriptionClickStatEvent(parentItem, path, statTo, null);
    }

    public static void subscriptionClickStatEvent(DisplayItem parentItem, String path, int statTo, JSONObject extra) {
        subscriptionStatEvent(parentItem, path, statTo, extra, "click");
    }

    public static void subscriptionExposureStatEvent(DisplayItem parentItem, String path, int statTo) {
        subscriptionExposureStatEvent(parentItem, path, statTo, null);
    }

    public static void subscriptionExposureStatEvent(DisplayItem parentItem, String path, int statTo, JSONObject extra) {
        subscriptionStatEvent(parentItem, path, statTo, extra, "exposure");
    }

    /**
     * Records stat_to in extra (creating extra when null) and makes it the item's stat_info. It
     * then subscribes a call to the app's "call/stat/<path>" URI under the given event type. Since
     * a non-null stat_info throws, each item can pass through this only once.
     */
    private static void subscriptionStatEvent(DisplayItem parentItem,
            String path, int statTo,
            JSONObject extra, String eventType) {
        if (extra == null) {
            extra = new JSONObject();
        }
        extra.put("stat_to", statTo);
        if (parentItem.stat_info != null) {
            throw new RuntimeException("display item stat_info isn't null");
        }
        parentItem.stat_info = new JSONObject();
        parentItem.stat_info.put("extra", extra);
        // subscription reporting event
        Subscription.Target t = new Subscription.Target();
        t.method = "call";
        t.uri = new Uri.Builder().scheme("miui-music")
                .authority("call")
                .appendPath("stat")
                .appendPath(path)
                .build();
        t.item = parentItem;
        // An existing subscription is reused, so targets already subscribed stay in place.
        if (parentItem.subscription == null) {
            parentItem.subscription = new Subscription();
        }
        parentItem.subscription.subscribe(eventType, t);
    }
}
