/*
 * Holds the fixed internal URIs and maps a "miui-music" URI to whatever opens it: parseFragment
 * gives a FragmentInfo for display, folder_picker and playback links, parseService gives a
 * PlayableList for service links, and parseActivity gives an Intent for settings, web and
 * out_browser links. Each returns null when the URI is not its kind. Before fragment lookup,
 * DisplayCompact.adapter rewrites the detail, home, search and global_music authorities into
 * display-form URIs while keeping the miref referrer. The remaining helpers build payment,
 * web-search and display URIs and map playlist types to path names.
 */
package com.miui.player.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.PlaylistType;
import com.miui.player.display.model.DisplayItemPreset;
import com.miui.player.display.model.DisplayUriConstants;
import com.miui.player.util.IDeviceCompat;
import com.miui.player.util.OnlineServiceHelper;
import com.miui.player.util.PlayableList;
import com.miui.player.util.UriUtils;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.Numbers;
import com.xiaomi.music.util.RegionUtil;

import java.util.Arrays;
import java.util.List;

public final class HybridUriParser implements DisplayUriConstants {
    public static final String HUNGAMA_PAY = "hungama_pay";
    public static final String BUCKET = "bucket";

    public static final List<String> HYBRID_AUTHORITIES = Arrays.asList("web", "home", "detail", "search", "artist", "more");
    public static final Uri URI_HOME = Uri.parse("miui-music://display/home");
    public static final Uri URI_HOME_ONLINE = Uri.parse("miui-music://display/home/online");
    public static final Uri URI_SEARCH = Uri.parse("miui-music://search");
    public static final Uri URI_PLAYBACK = Uri.parse("miui-music://playback");
    public static final Uri URI_TRACK_LIST = Uri.parse("miui-music://track_list");
    /**
     * miback=true marks the picker as one-shot; parseFragment copies that flag into mOneshot.
     */
    public static final Uri URI_FOLDER_PICKER = new Uri.Builder().scheme("miui-music").authority("folder_picker")
            .appendQueryParameter("fullActivity", String.valueOf(true))
            .appendQueryParameter("miback", Boolean.toString(true))
            .build();
    public static final Uri URI_LIST_DETAIL = Uri.parse("miui-music://detail");
    public static final Uri URI_SETTING = Uri.parse("miui-music://settings");

    public static FragmentInfo home() {
        return home(false);
    }

    /**
     * Uses fragment class slot 10, the same slot parseFragment uses for display pages;
     * force_long_connection switches to the online home URI.
     */
    public static FragmentInfo home(boolean force_long_connection) {
        IDeviceCompat device = ApplicationHelper.instance().getDeviceCompat();
        FragmentInfo info = new FragmentInfo();
        info.mClz = device.getFragmentClass(10);
        if (force_long_connection) {
            info.mUri = URI_HOME_ONLINE;
        } else {
            info.mUri = URI_HOME;
        }
        return info;
    }

    public static FragmentInfo parseFragment(Uri uri) {
        FragmentInfo info = null;
        if (uri != null && "miui-music".equals(uri.getScheme())) {
            IDeviceCompat device = ApplicationHelper.instance().getDeviceCompat();
            Uri realUri = DisplayCompact.adapter(uri);
            if (realUri == null) {
                return null;
            }
            OnlineServiceHelper.checkOnlineUriAndOpenSwitch(ApplicationHelper.instance().getContext(), realUri);
            String authority = realUri.getAuthority();
            // a display link with no page here (an online page) and no item is not opened
            if (("display".equals(authority) || "folder_picker".equals(authority))
                    && (realUri.getQueryParameter("item") != null || DisplayItemPreset.hasPreset(realUri))) {
                info = new FragmentInfo();
                info.mClz = device.getFragmentClass(10);
                info.mOneshot = realUri.getBooleanQueryParameter("miback", false);
                info.mUri = realUri;
            } else if ("playback".equals(authority)) {
                info = new FragmentInfo();
                info.mClz = device.getFragmentClass(2);
                info.mOneshot = realUri.getBooleanQueryParameter("miback", false);
                info.mUri = new Uri.Builder()
                        .scheme(realUri.getScheme())
                        .encodedAuthority("display")
                        .appendPath("nowplaying")
                        .encodedQuery(realUri.getEncodedQuery())
                        .build();
            }
        }
        return info;
    }

    /**
     * Only the service authority produces a playable list; everything else returns null so callers
     * can try the other parsers.
     */
    public static PlayableList parseService(Uri uri) {
        if (uri != null && "miui-music".equals(uri.getScheme())) {
            if ("service".equals(uri.getAuthority())) {
                return PlayableList.createPlayableList(uri, true);
            }
        }
        return null;
    }

    /**
     * settings yields an explicit intent to activity slot 1, restricted to this app's package and
     * carrying the original URI. web yields an external VIEW intent only when browser_view is true
     * and url is non-empty. out_browser opens url in a new task with the package given in the
     * query.
     */
    public static Intent parseActivity(Context c, Uri uri) {
        Intent intent = null;

        if (uri != null && "miui-music".equals(uri.getScheme())) {
            String authority = uri.getAuthority();
            IDeviceCompat device = ApplicationHelper.instance().getDeviceCompat();
            if ("settings".equals(authority)) {
                intent = new Intent(c, device.getActivityClass(1));
                intent.setData(uri);
                intent.setPackage(c.getPackageName());
            } else if ("web".equals(authority)) {
                boolean openBrowserView = uri.getBooleanQueryParameter("browser_view", false);
                String url = uri.getQueryParameter("url");
                if (openBrowserView && !TextUtils.isEmpty(url)) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
            } else if ("out_browser".equals(authority)) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(uri.getQueryParameter("package"));
                intent.setData(Uri.parse(uri.getQueryParameter("url")));
            }
        }

        return intent;
    }

    /**
     * Produces the same full-activity payment URI that the global_music payment branch builds; the
     * title is added only when non-empty.
     */
    public static Uri getPaymentUri(String title) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("miui-music");
        builder.authority("hungama_payment");
        builder.appendQueryParameter("fullActivity", String.valueOf(true));
        if (!TextUtils.isEmpty(title)) {
            builder.appendQueryParameter("title", title);
        }
        return builder.build();
    }

    /**
     * Builds a web search URL whose word parameter is the encoded url.
     */
    public static Uri getBrowserUri(String url) {
        String baiduUrl = "https://m.baidu.com/s?from=BAIDU_PARTNER_ID_PLACEHOLDER&word=" + NetworkUtil.encode(url);
        return Uri.parse(baiduUrl);
    }

    public static Uri getDisplayUriFromUrl(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (!TextUtils.equals(uri.getScheme(), "miui-music") || !TextUtils.equals(uri.getAuthority(), "display")) {
            List<String> paths = uri.getPathSegments();
            if (paths.size() < 2) {
                return null;
            }
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("miui-music").authority("display").encodedQuery(uri.getEncodedQuery());
            for (int i = 1; i < paths.size(); i++) {
                builder.appendPath(paths.get(i));
            }
            uri = builder.build();
        }
        return uri;
    }

    public static String getUrlFromDisplayUri(Uri uri) {
        return uri.toString();
    }

    /**
     * Any type not listed falls back to "playlist".
     */
    public static String getPathByListType(int type) {
        switch (type) {
            case PlaylistType.TYPE_FM:
                return "fm";
            case PlaylistType.TYPE_BILLBOARD:
                return "billboard";
            case PlaylistType.TYPE_RECOMMEND:
                return "recommend";
            case PlaylistType.TYPE_ARTIST:
                return "artist";
            case PlaylistType.TYPE_ARTIST_ALBUM:
                return "album";
            default:
                return "playlist";
        }
    }

    public static final class DisplayCompact implements DisplayUriConstants {
        /**
         * miref is read before the rewrite because the home, search and global_music branches
         * build new URIs that keep only selected parameters; it is then set again on the result.
         */
        public static Uri adapter(Uri uri) {
            String ref = uri.getQueryParameter("miref");
            uri = hybridToDisplay(uri);
            return !TextUtils.isEmpty(ref) ? UriUtils.setQueryParameter(uri, "miref", ref) : uri;
        }

        /**
         * Authorities other than the ones handled here come back unchanged, so parseFragment only
         * opens them if they are already display or folder_picker links.
         */
        private static Uri hybridToDisplay(Uri uri) {
            String authority = uri.getAuthority();
            if ("display".equals(authority)) {
                return uri;
            }

            if ("detail".equals(authority)) {
                String detailPath = null;
                int type = Numbers.toInt(uri.getQueryParameter("type"), -1);
                if (type == PlaylistType.TYPE_ARTIST) {
                    detailPath = "artist";
                } else if (type == PlaylistType.TYPE_ARTIST_ALBUM) {
                    detailPath = "album";
                } else if (type == PlaylistType.TYPE_RECOMMEND) {
                    detailPath = "recommend";
                }
                if (detailPath != null) {
                    Uri.Builder builder = new Uri.Builder()
                            .scheme("miui-music")
                            .authority("display")
                            .appendPath(detailPath)
                            .encodedQuery(uri.getEncodedQuery());
                    List<String> pathSegments = uri.getPathSegments();
                    for (String path : pathSegments) {
                        builder.appendPath(path);
                    }
                    uri = builder.build();
                    uri = UriUtils.removeQueryParameter(uri, "type");
                    uri = AnimationDef.OVERLAP.toUri(uri);
                }
            } else if ("home".equals(authority)) {
                Uri.Builder builder = new Uri.Builder()
                        .scheme("miui-music")
                        .authority("display")
                        .appendPath("home");

                String pageType = uri.getQueryParameter("page_type");
                if (RegionUtil.isFeatureEnable() && !TextUtils.isEmpty(pageType)) {
                    builder.appendPath(pageType);
                }
                uri = builder.build();
            } else if ("search".equals(authority)) {
                Uri.Builder builder = new Uri.Builder()
                        .scheme("miui-music")
                        .authority("display")
                        .appendPath("search");

                String keyword = uri.getQueryParameter("keyword");
                if (!TextUtils.isEmpty(keyword)) {
                    builder.appendQueryParameter("keyword", keyword);
                }
                String local = uri.getQueryParameter("local");
                if (!TextUtils.isEmpty(local)) {
                    builder.appendQueryParameter("local", local);
                }
                String search_hint = uri.getQueryParameter("search_hint");
                if (!TextUtils.isEmpty(search_hint)) {
                    builder.appendQueryParameter("search_hint", search_hint);
                }
                String anim = uri.getQueryParameter("anim");
                if (!TextUtils.isEmpty(anim)) {
                    builder.appendQueryParameter("anim", anim);
                    uri = builder.build();
                } else {
                    uri = AnimationDef.ALPHA.toUri(builder.build());
                }
            } else if ("global_music".equals(authority)) {
                Uri.Builder builder = new Uri.Builder()
                        .scheme("miui-music")
                        .authority("display");

                String pageType = uri.getQueryParameter("page_type");
                String title = uri.getQueryParameter("title");

                String anim = "overlap";

                if ("album".equals(pageType)
                        || "recommend".equals(pageType)
                        || "artist".equals(pageType)) {
                    String id = uri.getQueryParameter("id");
                    builder.appendPath(pageType);
                    builder.appendPath(id);
                } else if (BUCKET.equals(pageType)) {
                    builder.appendPath("newest");
                    builder.appendQueryParameter("bucket_id", uri.getQueryParameter("id"));
                    builder.appendQueryParameter("section", uri.getQueryParameter("section"));
                    if(!TextUtils.isEmpty(title)) {
                        builder.appendQueryParameter("title", title);
                    }
                } else if ("video_list".equals(pageType)) {
                    builder.appendPath("video_list");
                    builder.appendQueryParameter("bucket_id", uri.getQueryParameter("id"));
                    builder.appendQueryParameter("section", uri.getQueryParameter("section"));
                    if(!TextUtils.isEmpty(title)) {
                        builder.appendQueryParameter("title", title);
                    }
                    builder.appendQueryParameter("fullActivity", String.valueOf(true));
                } else if ("video".equals(pageType)) {
                    // Video pages switch the animation to nowplaying and request the
                    // online-service check in a full activity.
                    anim = "nowplaying";
                    builder.appendPath("video").appendPath(uri.getQueryParameter("id"));
                    builder.appendQueryParameter("check_online_service", String.valueOf(true))
                            .appendQueryParameter("fullActivity", String.valueOf(true));
                } else if ("video_playlist".equals(pageType)) {
                    anim = "nowplaying";
                    builder.appendPath("playlist").appendPath(uri.getQueryParameter("id")).appendPath("video");
                    builder.appendQueryParameter("check_online_service", String.valueOf(true))
                            .appendQueryParameter("fullActivity", String.valueOf(true));
                } else if (HUNGAMA_PAY.equals(pageType)) {
                    // Replaces the display builder with a payment URI, which still receives the
                    // anim and backto parameters added below.
                    builder = new Uri.Builder()
                            .scheme("miui-music")
                            .authority("hungama_payment")
                            .appendQueryParameter("fullActivity", String.valueOf(true));
                    if(!TextUtils.isEmpty(title)) {
                        builder.appendQueryParameter("title", title);
                    }
                } else {
                    builder.appendPath("home");
                }
                builder.appendQueryParameter("anim", anim);
                builder.appendQueryParameter("backto", uri.getQueryParameter("backto"));
                uri = builder.build();
            }

            return uri;
        }
    }
}
