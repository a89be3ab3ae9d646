/*
 * Reports network quality events for a fixed set of music API pages and for image loads.
 * onApplicationCreate registers each page twice: once in sPageEvents, mapping a result event name
 * to a URL path, and once in sPageLoadingEvents, mapping a loading event name to a LoadInfo that
 * holds the path and a start time. Both maps must be filled before any other call can match a URL.
 * startUrlRequest stamps the start time of the page whose path the outgoing URL contains. track
 * later sends a result count event for that page and, on status 1, an elapsed-time event.
 * trackNetWorkResult separately installs a Volley result listener that counts image request
 * outcomes.
 */
package com.miui.player.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.android.volley.Request;
import com.android.volley.TrackNetworkResultUtils;
import com.miui.player.app.ApplicationHelper;
import com.xiaomi.music.network.AddressConstants;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.volleywrapper.toolbox.ImageRequest;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class QualityMonitor {

    /**
     * Maps a page result event name to the URL path it matches; it is filled in
     * onApplicationCreate and only read by trackPageRequestResult.
     */
    private static final Map<String, String> sPageEvents = new ArrayMap<String, String>();

    /**
     * Maps a loading-time event name to its LoadInfo. An entry is removed once it is reported or
     * cleared, so each page's loading time is sent at most once until onApplicationCreate
     * registers it again.
     */
    private static final Map<String, LoadInfo> sPageLoadingEvents = new ArrayMap<String, LoadInfo>();

    private static final String DEVICE_C1 = "_C1";

    private static final String DEVICE_C6 = "_C6";

    /**
     * Suffixes appended to every event name. One event is sent per non-null entry, so adding
     * entries multiplies the events sent for each result.
     */
    private static final String[] sDeviceArray = new String[] {""};

    /**
     * Upper bounds of the buckets, in milliseconds, in ascending order; the linear scan in
     * getLaunchThreshold relies on that order.
     */
    private static final long[] LAUNCH_TIME_THRESHOLD = new long[] { 200, 300, 400, 500, 600,
            700, 800, 900, 1000, 1200, 1400, 1600, 2000, 3000, 5000, 15000 };

    private static final String EVENT_IMAGE_REQUEST_RESULT = "image_request_result_v3";

    private static final String EVENT_PAGE_HOME_REQUEST_RESULT = "page_home_request_result";

    private static final String EVENT_PAGE_ALBUM_DETAIL_RESULT = "page_album_detail_result";

    private static final String EVENT_PAGE_PLAYLIST_DETAIL_RESULT = "page_playlist_detail_result";

    private static final String EVENT_PAGE_VIEW_BUCKET_REQUEST_RESULT ="page_view_bucket_request_result";

    private static final String EVENT_HOME_LOADING_TIME = "home_loading_time";

    private static final String EVENT_ALBUM_DETAIL_LOADING_TIME = "album_detail_loading_time";

    private static final String EVENT_PLAYLIST_DETAIL_LOADING_TIME = "playlist_detail_loading_time";

    private static final String EVENT_VIEW_BUCKET_LOADING_TIME = "view_bucket_loading_time";

    private static final String EVENT_SEARCH_SONG_LOADING_TIME = "search_song_loading_time";

    private static final String EVENT_SEARCH_ARTIST_LOADING_TIME = "search_artist_loading_time";

    private static final String EVENT_SEARCH_ALBUM_LOADING_TIME = "search_album_loading_time";

    private static final String EVENT_SEARCH_PLAYLIST_LOADING_TIME = "search_playlist_loading_time";

    private static final String EVENT_PAGE_SEARCH_SONG_RESULT ="page_search_song_result";

    private static final String EVENT_PAGE_SEARCH_ARTIST_RESULT ="page_search_artist_result";

    private static final String EVENT_PAGE_SEARCH_ALBUM_RESULT ="page_search_album_result";

    private static final String EVENT_PAGE_SEARCH_PLAYLIST_RESULT ="page_search_playlist_result";

    /**
     * Finds the first registered page whose path occurs in the URL and sends one count event per
     * device suffix, carrying the status and the retry count. A URL that matches no page sends
     * nothing, and a null or empty URL returns at once.
     */
    private static void trackPageRequestResult(String url, int status, int retryCount) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Set<Entry<String, String>> set = sPageEvents.entrySet();
        Iterator<Entry<String, String>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Entry<String, String> entry = iterator.next();
            String event = entry.getKey();
            String path = entry.getValue();
            if (url.contains(path)) {
                for (int i = 0; i < sDeviceArray.length; i++) {
                    if (sDeviceArray[i] != null) {
                        MusicTrackEvent.buildCount(event + sDeviceArray[i], MusicTrackEvent.TO_MI_STAT)
                                .put("error_code", status)
                                .put("retry_count", retryCount)
                                .apply();
                    }
                }
                // Stops at the first match, so a URL that contains two registered paths is
                // reported under whichever comes first in the map's iteration order.
                break;
            }
        }
    }

    /**
     * Pairs a page's URL path with the wall-clock time its last request started. Instances live in
     * sPageLoadingEvents and are changed in place by startUrlRequest.
     */
    static class LoadInfo {

        String urlPath;
        long startTime;

        public LoadInfo(String path) {
            urlPath = path;
        }

        public void setStartTime(long time) {
            startTime = time;
        }

        public long getStartTime() {
            return startTime;
        }

        public String getUrlPath() {
            return urlPath;
        }

    }

    /**
     * Marks the start of a page load by giving the current time to the first loading entry whose
     * path occurs in the URL. It must run before the matching track call, because the elapsed time
     * is measured from this value. Pages already reported or cleared are gone from the map and are
     * ignored.
     */
    public static void startUrlRequest(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Set<Entry<String, LoadInfo>> set = sPageLoadingEvents.entrySet();
        Iterator<Entry<String, LoadInfo>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Entry<String, LoadInfo> entry = iterator.next();
            LoadInfo info = entry.getValue();
            String path = info.getUrlPath();
            if (url.contains(path)) {
                info.setStartTime(System.currentTimeMillis());
                break;
            }
        }
    }

    /**
     * Sends the elapsed time for the first loading entry whose path occurs in the URL, then drops
     * that entry. Only status 1 produces an event; any other status removes the entry with no
     * event. For example, a start stamped at 1,000,000 ms and a response at 1,000,850 ms send 850
     * both as the calculated value and as the loading_time field.
     */
    private static void trackLoadingTime(Context context, String url, int status) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Set<Entry<String, LoadInfo>> set = sPageLoadingEvents.entrySet();
        Iterator<Entry<String, LoadInfo>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Entry<String, LoadInfo> entry = iterator.next();
            String name = entry.getKey();
            LoadInfo info = entry.getValue();
            String path = info.getUrlPath();
            if (url.contains(path)) {
                if (status == 1) {
                    long loadingTime = System.currentTimeMillis() - info.getStartTime();
                    for (int i = 0; i < sDeviceArray.length; i++) {
                        if (sDeviceArray[i] != null) {
                            MusicTrackEvent.buildCalculate(name + sDeviceArray[i],
                                    loadingTime, MusicTrackEvent.TO_FIREBASE)
                                    .put("loading_time", loadingTime)
                                    .apply();
                        }
                    }
                }
                // The entry is removed whatever the status, so a page whose first load fails is
                // never timed. Removing through the map rather than through the iterator works
                // only because the loop breaks right after.
                sPageLoadingEvents.remove(name);
                break;
            }
        }
    }

    /**
     * Maps a duration to the smallest bucket bound that is not below it, returned as a string: 450
     * gives "500", 200 gives "200" and 15000 gives "15000". Any duration above the last bound gets
     * a fixed label instead.
     */
    private static String getLaunchThreshold(long time) {
        for (int i = 0; i < LAUNCH_TIME_THRESHOLD.length; i++) {
            if (time <= LAUNCH_TIME_THRESHOLD[i]) {
                return String.valueOf(LAUNCH_TIME_THRESHOLD[i]);
            }
        }
        return "\u5927\u4e8e15s";
    }

    /**
     * Entry point for a finished request. It reports the page result first and then the loading
     * time, and the second step may remove the page's loading entry.
     */
    public static void track(String url, int status, int retryCount) {
        trackPageRequestResult(url, status, retryCount);
        trackLoadingTime(ApplicationHelper.instance().getContext(), url, status);
    }

    /**
     * Registers the eight pages in both maps, with each pair of events sharing one
     * AddressConstants path. put replaces by key, so calling this again restores removed loading
     * entries, with their start times back at zero.
     */
    public static void onApplicationCreate() {
        sPageLoadingEvents.put(EVENT_HOME_LOADING_TIME, new LoadInfo(
                AddressConstants.MUSIC_HOME_SECTION_URL));
        sPageLoadingEvents.put(EVENT_VIEW_BUCKET_LOADING_TIME, new LoadInfo(
                AddressConstants.MUSIC_VIEW_BUCKET));
        sPageLoadingEvents.put(EVENT_ALBUM_DETAIL_LOADING_TIME, new LoadInfo(
                AddressConstants.MUSIC_ALBUM_DETAILD));
        sPageLoadingEvents.put(EVENT_PLAYLIST_DETAIL_LOADING_TIME, new LoadInfo(
                AddressConstants.MUSIC_PLAYLIST_DETAILD));
        sPageLoadingEvents.put(EVENT_SEARCH_SONG_LOADING_TIME, new LoadInfo(
                AddressConstants.MUSIC_SEARCH_SONG));
        sPageLoadingEvents.put(EVENT_SEARCH_ARTIST_LOADING_TIME, new LoadInfo(
                AddressConstants.MUSIC_SEARCH_ARTIST));
        sPageLoadingEvents.put(EVENT_SEARCH_ALBUM_LOADING_TIME, new LoadInfo(
                AddressConstants.MUSIC_SEARCH_ALBUM));
        sPageLoadingEvents.put(EVENT_SEARCH_PLAYLIST_LOADING_TIME, new LoadInfo(
                AddressConstants.MUSIC_SEARCH_PLAYLIST));
        sPageEvents.put(EVENT_PAGE_HOME_REQUEST_RESULT, AddressConstants.MUSIC_HOME_SECTION_URL);
        sPageEvents.put(EVENT_PAGE_VIEW_BUCKET_REQUEST_RESULT, AddressConstants.MUSIC_VIEW_BUCKET);
        sPageEvents.put(EVENT_PAGE_ALBUM_DETAIL_RESULT, AddressConstants.MUSIC_ALBUM_DETAILD);
        sPageEvents.put(EVENT_PAGE_PLAYLIST_DETAIL_RESULT, AddressConstants.MUSIC_PLAYLIST_DETAILD);
        sPageEvents.put(EVENT_PAGE_SEARCH_SONG_RESULT, AddressConstants.MUSIC_SEARCH_SONG);
        sPageEvents.put(EVENT_PAGE_SEARCH_ARTIST_RESULT, AddressConstants.MUSIC_SEARCH_ARTIST);
        sPageEvents.put(EVENT_PAGE_SEARCH_ALBUM_RESULT, AddressConstants.MUSIC_SEARCH_ALBUM);
        sPageEvents.put(EVENT_PAGE_SEARCH_PLAYLIST_RESULT, AddressConstants.MUSIC_SEARCH_PLAYLIST);
    }

    /**
     * Drops the loading entry of the first page whose path occurs in the URL and sends nothing, so
     * a later track for that page reports only its result count.
     */
    public static void clearTrackLoadingTime(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Set<Entry<String, LoadInfo>> set = sPageLoadingEvents.entrySet();
        Iterator<Entry<String, LoadInfo>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Entry<String, LoadInfo> entry = iterator.next();
            String name = entry.getKey();
            LoadInfo info = entry.getValue();
            String path = info.getUrlPath();
            if (url.contains(path)) {
                sPageLoadingEvents.remove(name);
                break;
            }
        }
    }

    /**
     * Installs the listener that counts image request outcomes; a request of any other type
     * produces no event here.
     */
    public static void trackNetWorkResult() {
        TrackNetworkResultUtils.setListener(new TrackNetworkResultUtils.TrackListener() {

            @Override
            public void track(Request<?> request, int status, String name) {
                if (request instanceof ImageRequest) {
                    for (int i = 0; i < sDeviceArray.length; i++) {
                        if (sDeviceArray[i] != null) {
                            // Each event carries the status, the current retry count from the
                            // request's retry policy and the exception class name passed in.
                            MusicTrackEvent mte = MusicTrackEvent.buildCount(EVENT_IMAGE_REQUEST_RESULT + sDeviceArray[i],
                                    MusicTrackEvent.TO_MI_STAT)
                                    .put("status", status)
                                    .put("retryCount", request.getRetryPolicy().getCurrentRetryCount())
                                    .put("exception", name);
                            // Only on a no-connection failure does the event also record whether
                            // networking is both allowed and active, so these failures can be
                            // split by the device's network state.
                            if ("com.android.volley.NoConnectionError".equals(name)) {
                                mte.put("network_active", NetworkUtil.isNetworkAllow() && NetworkUtil.isActive(ApplicationHelper.instance().getContext()));
                            }
                            mte.apply();
                        }
                    }
                }
            }

        });

    }

    public interface MonitorListener {

        void monitorStart();

        void monitorTrack();

        void monitorClear();
    }
}
