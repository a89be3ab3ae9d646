/*
 * Turns a display uri into a preset tree of DisplayItems, choosing a builder by matching the uri
 * against patterns registered once in a static UriObjectMatcher. The public parse looks up the
 * matching builder and calls its parse method, which stores the context, decoded source item,
 * cleaned uri, converted root url and referrer in instance fields. It then calls the subclass hook
 * constructDisplayItem to assemble the page. Each builder is a single long-lived instance held by
 * the matcher, so these fields are overwritten on every call and hold meaningful values only while
 * one parse call runs. Several pages pick their initially shown tab through getRootNextUrl.
 */
package com.miui.player.display.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Display;
import android.view.WindowManager;

import com.miui.player.R;
import com.miui.player.component.HybridUriParser;
import com.miui.player.display.view.SearchRootCard;
import com.miui.player.stat.TrackEventHelper;
import com.miui.player.util.UriObjectMatcher;
import com.miui.player.util.UriUtils;
import com.miui.player.util.volley.PlaylistIconHandler;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.util.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Builds preset DisplayItems for display uris matched by path.
 */
public class DisplayItemPreset implements DisplayUriConstants {

    /**
     * Used as the section name for the trace wrapped around each constructDisplayItem call.
     */
    private static final String TAG = "DisplayItemPreset";

    /**
     * Template for every preset page: parse fills the protected fields from the incoming uri, then
     * delegates to constructDisplayItem, then stamps the referrer and builds the link on whatever
     * the hook returned.
     */
    private static abstract class DisplayItemParser {

        /**
         * Item decoded from the JSON in the "display" query parameter, or a fresh empty item when
         * that parameter is absent or empty; SongGroupDetail.createHead reads its data.
         */
        protected DisplayItem mSrc;
        protected Context mContext;
        /**
         * Incoming uri after the "display", "prev" and "anim" parameters are stripped; subclasses
         * copy its scheme, authority, query and fragment into the urls they build.
         */
        protected Uri mUri;
        /**
         * HybridUriParser's url for the cleaned mUri; several loader pages use it unchanged as
         * their next_url.
         */
        protected Uri mRootUrl;
        /**
         * Referrer taken from "prev" when present, otherwise from "miref"; may be null, which
         * parse turns into an empty "from".
         */
        protected String mRef;
        /**
         * When false, builders add client-side bottom padding to their scrolling children.
         */
        protected boolean mIsFullActivity;

        /**
         * Order matters here: the context and every field must be set before constructDisplayItem
         * runs, because the hook reads them.
         */
        public DisplayItem parse(Context context, Uri displayUri, boolean isFullActivity) {
            mContext = context;
            String json = displayUri.getQueryParameter("display");
            mSrc = !TextUtils.isEmpty(json) ? DisplayItem.parse(json) : new DisplayItem();
            // "display" is removed right after it is decoded, so the JSON does not travel on into
            // the encoded query that subclasses copy into their next_url strings.
            displayUri = UriUtils.removeQueryParameter(displayUri, "display");
            // "prev" takes precedence over "miref": with ?prev=a&miref=b the referrer is "a", and
            // with only ?miref=b it is "b". "miref" itself stays in the uri.
            json = displayUri.getQueryParameter("prev");
            if (!TextUtils.isEmpty(json)) {
                mRef = json;
            } else {
                mRef = displayUri.getQueryParameter("miref");
            }
            // "prev" and "anim" are stripped only after being read, so mUri and mRootUrl carry
            // neither into child urls.
            displayUri = UriUtils.removeQueryParameter(displayUri, "prev");
            displayUri = UriUtils.removeQueryParameter(displayUri, "anim");
            mUri = displayUri;
            // Computed from the already cleaned uri, so the root url reflects the removals above.
            mRootUrl = Uri.parse(HybridUriParser.getUrlFromDisplayUri(mUri));
            mIsFullActivity = isFullActivity;
            MusicTrace.beginTrace(TAG, "constructDisplayItem");
            DisplayItem item = constructDisplayItem();
            MusicTrace.endTrace();
            // The hook must return a non-null item, since it is dereferenced here; a missing
            // referrer becomes "".
            item.from = Strings.nullToEmpty(mRef);
            item.buildLink(true);
            // Drops the context so the matcher's long-lived parser instance does not keep it after
            // the call; helpers that use mContext work only inside parse.
            mContext = null;
            return item;
        }

        /**
         * Nowplaying bar height in pixels, reserved below content when the page is not shown in a
         * full activity; needs mContext, so only callable during parse.
         */
        protected int getBottomPadding() {
            return mContext.getResources().getDimensionPixelSize(R.dimen.nowplaying_bar_height);
        }

        /**
         * Per-page hook, called exactly once per parse after all fields are set.
         */
        abstract DisplayItem constructDisplayItem();
    }

    /**
     * Home page: wraps the local root (a header plus a four-tab song container) and marks it as
     * non-scrolling.
     */
    public static final class Home extends DisplayItemParser {
        /**
         * Rebuilds the incoming uri with its path replaced by /home/local, keeping query and
         * fragment, and converts it through HybridUriParser.
         */
        private String getRootUrl() {
            return HybridUriParser.getUrlFromDisplayUri(new Uri.Builder().scheme(mUri.getScheme()).encodedAuthority(mUri.getEncodedAuthority())
                    .appendPath("home").appendPath("local").encodedQuery(mUri.getEncodedQuery()).encodedFragment(mUri.getEncodedFragment()).build());
        }

        @Override
        public DisplayItem constructDisplayItem() {
            // The local root is built from the /home url; its children then derive their urls by
            // appending "local" to it.
            DisplayItem root = constructLocalRoot(Uri.parse(HybridUriParser.getUrlFromDisplayUri(new Uri.Builder()
                    .scheme(mUri.getScheme())
                    .encodedAuthority(mUri.getEncodedAuthority())
                    .appendPath("home")
                    .encodedQuery(mUri.getEncodedQuery())
                    .encodedFragment(mUri.getEncodedFragment())
                    .build())));
            // Overrides the "local" page type set inside constructLocalRoot; the child urls built
            // there keep using "local".
            root.page_type = "home";

            UIType uiType = root.uiType;
            uiType.extra = new ArrayMap<String, String>();
            uiType.extra.put("can_scroll", "0");
            uiType.extra.put("statusbar_theme", String.valueOf(1));
            // Replaces the next_url that constructLocalRoot set, with the url from getRootUrl.
            root.next_url = getRootUrl();
            return root;
        }

        /**
         * Builds the local root with exactly two children, a header and the song container, both
         * rooted at uri + "/local".
         */
        private DisplayItem constructLocalRoot(Uri uri) {
            DisplayItem root = new DisplayItem();
            root.page_type = "local";

            UIType uiType = root.uiType = new UIType();
            Context context = mContext;
            root.title = context.getString(R.string.home_tab_local);
            uiType.type = "root_local";
            root.next_url = UriUtils.appendPath(uri, root.page_type).toString();
            root.children = new ArrayList<DisplayItem>();

            // Shared base for both children: for a base of .../home it yields .../home/local.
            Uri localHeaderUri = UriUtils.appendPath(uri, "local");
            root.children.add(constructLocalHeader(localHeaderUri));
            root.children.add(constructLocalSong(localHeaderUri));

            // Padding goes on the root here, unlike the tab loaders below, which use the bottom
            // tab height.
            if (!mIsFullActivity) {
                uiType.setClientSidePaddingBottom(getBottomPadding());
            }
            return root;
        }

        /**
         * Song container with four tabs in fixed order music, artist, album, folder; each tab is a
         * loader whose next_url is url/scanned/<page type>, e.g. .../home/local/scanned/artist.
         */
        private DisplayItem constructLocalSong(Uri url) {
            Uri songUrl = UriUtils.appendPath(url, "scanned");
            DisplayItem songItem = DisplayItem.createDisplayItem("root_local_songcontainer");
            songItem.page_type = "scanned";
            songItem.children = new ArrayList<DisplayItem>();
            UIType uiType = songItem.uiType;
            uiType.extra = new ArrayMap<String, String>();
            uiType.extra.put("statusbar_theme", String.valueOf(1));

            DisplayItem musicItem = new DisplayItem();
            musicItem.page_type = "music";
            musicItem.trackPageTime = true;
            musicItem.title = mContext.getString(R.string.tab_track);
            musicItem.uiType = new UIType();
            musicItem.uiType.type = "loader_container";
            musicItem.uiType.extra = new ArrayMap<String, String>();
            musicItem.uiType.setParamInt("disable_recyclerview_animation", 1);
            // One top padding for the load view, applied to all four tabs.
            int paddingTop = mContext.getResources().getDimensionPixelSize(R.dimen.local_loader_container_padding_top);
            musicItem.uiType.setClientSideLoadViewPaddingTop(paddingTop);
            musicItem.next_url = UriUtils.appendPath(songUrl, "music").toString();
            songItem.children.add(musicItem);

            DisplayItem artistItem = new DisplayItem();
            artistItem.page_type = "artist";
            artistItem.trackPageTime = true;
            artistItem.title = mContext.getString(R.string.tab_artist);
            artistItem.uiType = new UIType();
            artistItem.uiType.type = "loader_container";
            artistItem.next_url = UriUtils.appendPath(songUrl, "artist").toString();
            artistItem.uiType.setClientSideLoadViewPaddingTop(paddingTop);
            songItem.children.add(artistItem);

            DisplayItem albumItem = new DisplayItem();
            albumItem.page_type = "album";
            albumItem.trackPageTime = true;
            albumItem.title = mContext.getString(R.string.tab_album);
            albumItem.uiType = new UIType();
            albumItem.uiType.type = "loader_container";
            albumItem.uiType.extra = new ArrayMap<String, String>();
            albumItem.next_url = UriUtils.appendPath(songUrl, "album").toString();
            albumItem.uiType.setClientSideLoadViewPaddingTop(paddingTop);
            songItem.children.add(albumItem);
            // Only the album tab also gets display_padding as its own top padding.
            int paddingTop2 = mContext.getResources().getDimensionPixelSize(R.dimen.display_padding);
            albumItem.uiType.setClientSidePaddingTop(paddingTop2);

            DisplayItem folderItem = new DisplayItem();
            folderItem.page_type = "folder";
            folderItem.trackPageTime = true;
            folderItem.title = mContext.getString(R.string.tab_folder);
            folderItem.uiType = new UIType();
            folderItem.uiType.type = "loader_container";
            folderItem.next_url = UriUtils.appendPath(songUrl, "folder").toString();
            folderItem.uiType.setClientSideLoadViewPaddingTop(paddingTop);
            songItem.children.add(folderItem);
            // Must run after all four tabs are added, because the chosen index refers into
            // children. Offset 1 reads the path segment after "home": a path /home/artist selects
            // the artist tab (index 1), /home/unknown falls back to index 0, and a path of just
            // /home uses the last tab remembered by DisplayItemPreference.
            songItem.next_url = getRootNextUrl(mContext, songItem, mUri, 1);

            // Each tab gets the bottom tab height as padding, so its last rows are not hidden
            // under the tab bar.
            if (!mIsFullActivity) {
                final int padding = mContext.getResources().getDimensionPixelSize(R.dimen.bottom_tab_height);
                musicItem.uiType.setClientSidePaddingBottom(padding);
                artistItem.uiType.setClientSidePaddingBottom(padding);
                albumItem.uiType.setClientSidePaddingBottom(padding);
                folderItem.uiType.setClientSidePaddingBottom(padding);
            }
            return songItem;
        }

        /**
         * Header item of the local page; its next_url is url/head, e.g. .../home/local/head.
         */
        private DisplayItem constructLocalHeader(final Uri url) {
            DisplayItem head = new DisplayItem();
            head.page_type = "head";
            head.next_url = UriUtils.appendPath(url, head.page_type).toString();
            head.uiType = new UIType();
            head.uiType.type = "header_list_localitems";
            return head;
        }
    }

    private static final class Nowplaying extends DisplayItemParser {
        @Override
        public DisplayItem constructDisplayItem() {
            Uri.parse(HybridUriParser.getUrlFromDisplayUri(new Uri.Builder()
                    .scheme(mUri.getScheme())
                    .encodedAuthority(mUri.getEncodedAuthority())
                    .appendPath("nowplaying")
                    .encodedQuery(mUri.getEncodedQuery())
                    .encodedFragment(mUri.getEncodedFragment())
                    .build()));
            // Returns a bare header item with only its UI type; it has no next_url and no
            // children.
            DisplayItem head = new DisplayItem();
            head.uiType = new UIType();
            head.uiType.type = "header_tshape_nowplaying";
            return head;
        }
    }

    /**
     * Search root: an empty children list, a fresh search id, and page time tracking turned off.
     */
    private static final class Search extends DisplayItemParser {
        @Override
        public DisplayItem constructDisplayItem() {
            final DisplayItem conainer = DisplayItem.createDisplayItem("root_search");
            conainer.page_type = "search";
            // Each parse gets a new id from SearchRootCard, so two search pages built one after
            // another have distinct ids.
            conainer.id = SearchRootCard.nextSearchId();
            conainer.trackPageTime = false;
            UIType uiType = conainer.uiType;
            uiType.extra = new ArrayMap<String, String>();
            uiType.extra.put("navigator_opt", String.valueOf(9));
            uiType.extra.put("statusbar_theme", String.valueOf(1));
            conainer.children = new ArrayList<DisplayItem>();
            // Unlike most presets, next_url is the cleaned display uri itself, not a
            // HybridUriParser conversion.
            conainer.next_url = mUri.toString();
            if (!mIsFullActivity) {
                final int size = getBottomPadding();
                uiType.setClientSidePaddingBottom(size);
            }
            return conainer;
        }
    }

    /**
     * Playlist detail: keeps the layout of SongGroupDetail but builds its header from a SongGroup
     * passed as JSON in the "playlist_songgroup" query parameter.
     */
    private static final class PlayList extends SongGroupDetail {
        @Override
        protected String getPageType() {
            return "playlist";
        }

        @Override
        protected DisplayItem createHead(String containerId, Uri url) {
            final DisplayItem head = new DisplayItem();
            head.id = containerId;
            final String json = mUri.getQueryParameter("playlist_songgroup");
            // When the parameter is absent or empty, songGroup is null and the header gets only
            // its id and UI type, with no title, image or data.
            SongGroup songGroup = !TextUtils.isEmpty(json) ? JSON.parseObject(json, SongGroup.class) : null;
            if (songGroup != null) {
                head.title = songGroup.name;
                // date_added is in seconds and Date takes milliseconds; the long multiplier keeps
                // large values from overflowing int arithmetic, e.g. 5 becomes 5000.
                final Date date = new Date(songGroup.date_added * 1000L);
                final String format = mContext.getResources().getString(R.string.date_format_str);
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
                final String date2Str = simpleDateFormat.format(date);
                // Plural form chosen by count; the format receives the formatted date first and
                // the count second.
                head.subtitle = mContext.getResources().getQuantityString(R.plurals.Nsong_group_detail_subtitle, songGroup.count, date2Str, songGroup.count);
                DisplayItem.Image image = new DisplayItem.Image();
                // Without a large picture url, the icon url comes from PlaylistIconHandler as a
                // square sized to the default display's width, e.g. 1080 by 1080 on a
                // 1080-pixel-wide screen.
                if (TextUtils.isEmpty(songGroup.pic_large_url)) {
                    final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                    final Display defaultDisplay = windowManager.getDefaultDisplay();
                    final int width = defaultDisplay.getWidth();
                    image.url = PlaylistIconHandler.get().getUrl(songGroup.local_id, songGroup.date_added, width, width);
                    // Writes the generated url and the container id back into the SongGroup, so
                    // the MediaData attached below carries them too.
                    songGroup.pic_large_url = image.url;
                    songGroup.id = containerId;
                } else {
                    image.url = songGroup.pic_large_url;
                }
                head.img = image;
                final MediaData mediaData = new MediaData();
                mediaData.type = "songgroup";
                mediaData.setObject(songGroup);
                head.data = mediaData;
            }
            final UIType uiType = head.uiType = new UIType();
            uiType.type = "header_tshape_songgroup";
            uiType.extra = new ArrayMap<String, String>();
            final int color = mContext.getResources().getColor(R.color.dance_bar_color);
            // keep only the RGB part
            final int mask = 0xffffff;
            final int selectedColor = mask & color;
            // Formats the 24-bit value as six uppercase hex digits, e.g. color 0x80123ABC masks to
            // 0x123ABC and becomes "#123ABC".
            final String rgbColor = String.format("#%06X", selectedColor);
            uiType.extra.put("text_background_color", rgbColor);
            return head;
        }

    }

    /**
     * Album detail: uses SongGroupDetail's layout and default header unchanged, with page type
     * "album".
     */
    private static final class Album extends SongGroupDetail {
        @Override
        protected String getPageType() {
            return "album";
        }
    }

    /**
     * Song group detail page: a scroll_header parent with one header (added through addHeader, not
     * children) and one music loader child; subclasses supply the page type and may replace the
     * header.
     */
    private static abstract class SongGroupDetail extends DisplayItemParser {

        protected abstract String getPageType();

        @Override
        DisplayItem constructDisplayItem() {
            final String pageType = getPageType();
            // Path segment 1 is taken as the group id: for a path /playlist/42 it is "42". A path
            // with fewer than two segments would make get(1) throw.
            final String part1 = mUri.getPathSegments().get(1);
            final Uri url = Uri.parse(HybridUriParser.getUrlFromDisplayUri(new Uri.Builder()
                    .scheme(mUri.getScheme())
                    .encodedAuthority(mUri.getEncodedAuthority())
                    .appendPath(pageType)
                    .appendPath(part1)
                    .encodedQuery(mUri.getEncodedQuery())
                    .encodedFragment(mUri.getEncodedFragment())
                    .appendQueryParameter("content_id", part1)
                    .build()));
            DisplayItem parent = new DisplayItem();
            parent.from = Strings.nullToEmpty(mRef);
            parent.page_type = pageType;
            parent.trackPageTime = true;
            parent.id = part1;

            final UIType uiType = parent.uiType = new UIType();
            uiType.type = "scroll_header";

            uiType.extra = new ArrayMap<String, String>();
            uiType.extra.put("can_scroll", "1");
            uiType.extra.put("statusbar_theme", String.valueOf(0));
            // "eid" is read from the converted url, not from mUri, and stored as stat info on the
            // parent.
            final String eid = url.getQueryParameter("eid");
            TrackEventHelper.setDisplayItemStatInfo(parent, "eid", eid);
            parent.children = new ArrayList<DisplayItem>();

            parent.next_url = url.toString();

            // Both hook methods get the same id and base url; header and music urls append "head"
            // and "music" to it.
            DisplayItem head = createHead(part1, url);
            parent.addHeader(head);

            DisplayItem music = createMusic(part1, url);
            parent.children.add(music);

            // Bottom padding goes on the music loader, the part that scrolls, not on the parent.
            if (!mIsFullActivity) {
                final int size = getBottomPadding();
                music.uiType.setClientSidePaddingBottom(size);
            }
            return parent;
        }

        /**
         * Default header: its title is the bubble_title of the SongGroup found in mSrc's data, if
         * any, and its next_url is url/head.
         */
        protected DisplayItem createHead(String containerId, Uri url) {
            final DisplayItem head = new DisplayItem();
            head.id = containerId;
            SongGroup songGroup = null;
            if (mSrc.data != null) {
                songGroup = mSrc.data.toSongGroup();
            }
            if (songGroup != null) {
                head.title = songGroup.bubble_title;
            }
            head.uiType = new UIType();
            head.uiType.type = "header_tshape_songgroup";
            head.next_url = UriUtils.appendPath(url, "head").toString();
            return head;
        }

        /**
         * Single track list that loads automatically on the client side; next_url is url/music.
         */
        protected DisplayItem createMusic(final String containerId, final Uri url) {
            final DisplayItem music = new DisplayItem();
            final UIType uiType = music.uiType = new UIType();
            uiType.type = "loader_container";
            uiType.setParamInt("clientside_load_auto", 1);
            music.title = "music";
            music.next_url = UriUtils.appendPath(url, "music").toString();
            return music;
        }
    }

    /**
     * Local album tracks: a root titled from the "title" query parameter holding one loader that
     * reads mRootUrl directly.
     */
    private static final class LocalAlbumMusic extends DisplayItemParser {
        @Override
        DisplayItem constructDisplayItem() {
            DisplayItem parent = new DisplayItem();
            parent.page_type = "music";
            parent.trackPageTime = true;
            parent.title = mUri.getQueryParameter("title");
            final UIType uiType = parent.uiType = new UIType();
            uiType.type = "root";
            uiType.extra = new ArrayMap<String, String>();
            uiType.extra.put("navigator_opt",
                    String.valueOf(3));
            uiType.extra.put("statusbar_theme",
                    String.valueOf(1));
            parent.children = new ArrayList<DisplayItem>();
            DisplayItem music = new DisplayItem();
            music.uiType = new UIType();
            music.uiType.type = "loader_container";
            // The loader uses the converted root url as is, with no segment appended.
            music.next_url = mRootUrl.toString();
            parent.children.add(music);

            if (!mIsFullActivity) {
                final int size = getBottomPadding();
                music.uiType.setClientSidePaddingBottom(size);
            }

            return parent;
        }
    }

    /**
     * Local folder tracks; builds the same single-loader structure as LocalAlbumMusic.
     */
    private static final class LocalFolderMusic extends DisplayItemParser {
        @Override
        DisplayItem constructDisplayItem() {
            DisplayItem parent = new DisplayItem();
            parent.page_type = "music";
            parent.trackPageTime = true;
            parent.title = mUri.getQueryParameter("title");
            final UIType uiType = parent.uiType = new UIType();
            uiType.type = "root";
            uiType.extra = new ArrayMap<String, String>();
            uiType.extra.put("navigator_opt",
                    String.valueOf(3));
            uiType.extra.put("statusbar_theme",
                    String.valueOf(1));
            parent.children = new ArrayList<DisplayItem>();
            DisplayItem music = new DisplayItem();
            music.uiType = new UIType();
            music.uiType.type = "loader_container";
            music.next_url = mRootUrl.toString();
            parent.children.add(music);

            if (!mIsFullActivity) {
                final int size = getBottomPadding();
                music.uiType.setClientSidePaddingBottom(size);
            }
            return parent;
        }
    }

    /**
     * Track list for a local artist; builds the same single-loader root as the album and folder
     * variants.
     */
    private static final class LocalArtistMusicOld extends DisplayItemParser {
        @Override
        DisplayItem constructDisplayItem() {
            DisplayItem parent = new DisplayItem();
            parent.page_type = "music";
            parent.trackPageTime = true;
            parent.title = mUri.getQueryParameter("title");
            final UIType uiType = parent.uiType = new UIType();
            uiType.type = "root";
            uiType.extra = new ArrayMap<String, String>();
            uiType.extra.put("navigator_opt",
                    String.valueOf(3));
            uiType.extra.put("statusbar_theme",
                    String.valueOf(1));
            parent.children = new ArrayList<DisplayItem>();
            DisplayItem music = new DisplayItem();
            music.uiType = new UIType();
            music.uiType.type = "loader_container";
            music.next_url = mRootUrl.toString();
            parent.children.add(music);

            if (!mIsFullActivity) {
                final int size = getBottomPadding();
                music.uiType.setClientSidePaddingBottom(size);
            }

            return parent;
        }
    }

    /**
     * Local artist page: a root_tshape root with a header titled from the "title" query parameter
     * and two tabs, music and album, each loading from mRootUrl plus its page type.
     */
    private static final class LocalArtistMusic extends DisplayItemParser {
        @Override
        DisplayItem constructDisplayItem() {
            final String title = mUri.getQueryParameter("title");
            DisplayItem parent = new DisplayItem();
            parent.uiType = new UIType("root_tshape");
            parent.page_type = "artist";
            parent.children = new ArrayList<DisplayItem>();
            parent.uiType.extra = new ArrayMap<String, String>();
            parent.uiType.extra.put("statusbar_theme", String.valueOf(1));

            DisplayItem head = new DisplayItem();
            head.title = title;
            head.uiType = new UIType();
            head.uiType.type = "header_tshape_local";
            head.uiType.extra = new ArrayMap<String, String>();
            head.uiType.extra.put("navigator_opt", String.valueOf(3));
            parent.addHeader(head);

            DisplayItem musicItem = new DisplayItem();
            musicItem.uiType = new UIType();
            musicItem.trackPageTime = true;
            musicItem.uiType.type = "loader_container";
            // withAppendedPath adds one segment, e.g. a root url ending in /artist/x gives
            // /artist/x/music.
            musicItem.next_url = Uri.withAppendedPath(mRootUrl, "music").toString();
            musicItem.title = mContext.getResources().getString(R.string.tab_track);
            musicItem.page_type = "music";
            parent.children.add(musicItem);

            DisplayItem albumItem = new DisplayItem();
            albumItem.trackPageTime = true;
            albumItem.uiType = new UIType();
            albumItem.uiType.type = "loader_container";
            albumItem.next_url = Uri.withAppendedPath(mRootUrl, "album").toString();
            albumItem.title = mContext.getResources().getString(R.string.tab_album);
            albumItem.page_type = "album";
            parent.children.add(albumItem);
            // Offset 3 reads the segment after the artist id: a path /scanned/artist/x/album
            // selects the album tab (index 1), while /scanned/artist/x has only three segments and
            // so uses the remembered last tab.
            parent.next_url = getRootNextUrl(mContext, parent, mUri, 3);

            // Both tabs scroll independently, so each needs its own bottom padding.
            if (!mIsFullActivity) {
                final int size = getBottomPadding();
                musicItem.uiType.setClientSidePaddingBottom(size);
                albumItem.uiType.setClientSidePaddingBottom(size);
            }
            return parent;
        }
    }

    /**
     * Multi-choice track list loading from mRootUrl; no bottom padding is added whatever
     * mIsFullActivity is.
     */
    private static final class MultiChoiceMusic extends DisplayItemParser {
        @Override
        DisplayItem constructDisplayItem() {
            DisplayItem item = new DisplayItem();
            item.page_type = "multichoice";
            item.trackPageTime = true;
            item.uiType = new UIType();
            item.uiType.type = "root_song_multichoice";
            item.uiType.extra = new ArrayMap<String, String>();
            item.uiType.extra.put("statusbar_theme",
                    String.valueOf(1));
            item.uiType.setParamInt("clientside_load_auto", 1);
            item.next_url = mRootUrl.toString();
            return item;
        }
    }

    /**
     * Song picker list loading from mRootUrl, as a single item with no children and no bottom
     * padding.
     */
    private static final class SongPickerMusic extends DisplayItemParser {
        @Override
        DisplayItem constructDisplayItem() {
            DisplayItem item = new DisplayItem();
            item.page_type = "songpicker";
            item.trackPageTime = true;
            item.uiType = new UIType();
            item.uiType.type = "loader_container_song_picker";
            item.uiType.extra = new ArrayMap<String, String>();
            item.uiType.extra.put("statusbar_theme", String.valueOf(1));
            item.next_url = mRootUrl.toString();
            return item;
        }
    }

    /**
     * Song picker category page: a root titled with the add-music string holding one loader; root
     * and loader share mRootUrl as next_url.
     */
    private static final class SongPickerCategoryMusic extends DisplayItemParser {
        @Override
        public DisplayItem constructDisplayItem() {
            DisplayItem root = DisplayItem.createDisplayItem("root");
            root.title = mContext.getResources().getString(R.string.add_music);
            root.page_type = "songpicker_category";
            root.trackPageTime = true;
            root.uiType.extra = new ArrayMap<String, String>();
            root.uiType.extra.put("navigator_opt",
                    String.valueOf(3));
            root.uiType.extra.put("statusbar_theme", String.valueOf(1));
            root.children = new ArrayList<DisplayItem>();
            root.next_url = mRootUrl.toString();
            DisplayItem loader = DisplayItem.createDisplayItem("loader_container");
            loader.next_url = mRootUrl.toString();
            // Turns off the list's default item animation for this loader.
            loader.uiType.setParamInt("disable_recyclerview_animation", 1);

            root.children.add(loader);

            if (!mIsFullActivity) {
                final int size = getBottomPadding();
                loader.uiType.setClientSidePaddingBottom(size);
            }
            return root;
        }
    }

    // Picks the child whose page type matches the path segment at the given offset,
    // otherwise the last selected child.
    private static String getRootNextUrl(Context context, DisplayItem root, Uri uri,
                                         int fixedPageTypeOffset) {
        // Returns the next_url of the chosen child; root.children must be non-empty.
        final int index;
        // The offset segment exists only when the path has at least offset + 1 segments, e.g.
        // offset 3 needs four.
        if (uri.getPathSegments().size() >= fixedPageTypeOffset + 1) {
            final String type = uri.getPathSegments().get(fixedPageTypeOffset);
            // Scans from the last child backward, so if two children share a page type the later
            // one wins.
            int backwardIndex = root.children.size() - 1;
            for (; backwardIndex >= 0; backwardIndex--) {
                if (TextUtils.equals(type, root.children.get(backwardIndex).page_type)) {
                    break;
                }
            }
            // A segment that matches no child's page type selects the first child.
            index = backwardIndex >= 0 ? backwardIndex : 0;
        } else {
            // With no segment to read, the stored last selection for this root is used, with 0 as
            // the default.
            index = DisplayItemPreference.getLastSelectedChildIndex(context, root, 0);
        }
        return root.children.get(index).next_url;
    }

    /**
     * My playlists page: a root_playlist parent and one loader, both with next_url built from
     * /playlist plus the original query and fragment; the parent also enables local search.
     */
    private static final class MyPlaylist extends DisplayItemParser {
        @Override
        public DisplayItem constructDisplayItem() {
            final Uri url = Uri.parse(HybridUriParser.getUrlFromDisplayUri(new Uri.Builder()
                    .scheme(mUri.getScheme())
                    .encodedAuthority(mUri.getEncodedAuthority())
                    .appendPath("playlist")
                    .encodedQuery(mUri.getEncodedQuery())
                    .encodedFragment(mUri.getEncodedFragment())
                    .build()));

            DisplayItem parent = DisplayItem.createDisplayItem("root_playlist");
            parent.title = mContext.getResources().getString(R.string.local_page_playlist);
            parent.page_type = "playlist";
            parent.trackPageTime = true;
            UIType uiType = parent.uiType;
            uiType.extra = new ArrayMap<String, String>();
            uiType.extra.put("navigator_opt", String.valueOf(7));
            uiType.extra.put("statusbar_theme", String.valueOf(1));
            parent.children = new ArrayList<DisplayItem>();

            parent.next_url = url.toString();
            //Enable local search
            uiType.setParamInt("clientside_search_local", 1);

            DisplayItem loader = DisplayItem.createDisplayItem("loader_container");
            loader.next_url = url.toString();
            loader.uiType.setParamInt("disable_recyclerview_animation", 1);//disable default anim
            parent.children.add(loader);

            if (!mIsFullActivity) {
                loader.uiType.setClientSidePaddingBottom(getBottomPadding());
            }
            return parent;
        }

    }

    /**
     * The folder filter page (HybridUriParser.URI_FOLDER_PICKER) over the folders of
     * display/folderfilter.
     */
    private static final class FolderPicker extends DisplayItemParser {
        @Override
        DisplayItem constructDisplayItem() {
            DisplayItem item = DisplayItem.createDisplayItem("loader_container_folder_picker");
            item.page_type = "folder_picker";
            // Always points at the fixed folderfilter url; the incoming uri's query and fragment
            // are not carried over.
            item.next_url = HybridUriParser.getUrlFromDisplayUri(new Uri.Builder().scheme("miui-music")
                    .authority("display").appendPath("folderfilter").build());
            return item;
        }
    }

    /**
     * One shared parser instance per registered pattern; every lookup for that pattern returns the
     * same instance, whose fields are rewritten on each parse.
     */
    private static final UriObjectMatcher<DisplayItemParser> URI_MATCHER;

    static {
        // Registration runs once at class load. The playlist pattern with a trailing "*" goes to
        // the detail page and the one without it to the playlist list; artist, album and folder
        // track lists are registered for both "scanned" and, where listed, "favorite_song" paths,
        // each with its own instance.
        URI_MATCHER = new UriObjectMatcher<>();
        URI_MATCHER.add(new Home(), "display", "home");
        URI_MATCHER.add(new PlayList(), "display", "playlist", "*");
        URI_MATCHER.add(new MyPlaylist(), "display", "playlist");
        URI_MATCHER.add(new Nowplaying(), "display", "nowplaying");
        URI_MATCHER.add(new Search(), "display", "search");
        URI_MATCHER.add(new FolderPicker(), "folder_picker");
        URI_MATCHER.add(new LocalArtistMusic(), "display", "scanned", "artist", "*");
        URI_MATCHER.add(new LocalArtistMusicOld(), "display", "scanned", "artist", "*", "music");
        URI_MATCHER.add(new LocalArtistMusicOld(), "display", "favorite_song", "artist", "*", "music");
        URI_MATCHER.add(new LocalAlbumMusic(), "display", "scanned", "album", "*", "music");
        URI_MATCHER.add(new LocalAlbumMusic(), "display", "favorite_song", "album", "*", "music");
        URI_MATCHER.add(new LocalFolderMusic(), "display", "scanned", "folder", "*", "music");
        URI_MATCHER.add(new MultiChoiceMusic(), "display", "multichoice", "music");

        URI_MATCHER.add(new SongPickerMusic(), "display", "songpicker", "music", "*");
        URI_MATCHER.add(new SongPickerCategoryMusic(), "display", "songpicker_category", "music", "*");
    }

    /**
     * Only static entry points are used; no instances are created.
     */
    private DisplayItemPreset() {
    }

    /**
     * Returns null when no pattern matches; otherwise a freshly built item from the matched
     * parser.
     */
    public static DisplayItem parse(Context context, Uri uri, boolean isFullActivity) {
        final DisplayItemParser matched = URI_MATCHER.get(uri);
        if (matched != null) {
            return matched.parse(context, uri, isFullActivity);
        }
        return null;
    }

    /**
     * Same lookup as parse but builds nothing, so callers can test a uri without a Context.
     */
    public static boolean hasPreset(Uri displayUri) {
        return URI_MATCHER.get(displayUri) != null;
    }

    /**
     * True only when the matched parser is the Search preset; an unmatched uri gives null and so
     * false.
     */
    public static boolean isSearchUri(Uri displayUri) {
        final DisplayItemParser matched = URI_MATCHER.get(displayUri);
        return matched instanceof Search;
    }
}
