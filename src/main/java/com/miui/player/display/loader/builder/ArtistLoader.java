package com.miui.player.display.loader.builder;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.Filter;
import com.miui.player.content.toolbox.AggregateManager;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.DisplayUriConstants;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.Subscription;
import com.miui.player.display.model.UIType;
import com.miui.player.util.EngineHelper;
import com.miui.player.util.UIHelper;
import com.miui.player.util.UriObjectMatcher;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.OnlineListEngine;
import com.xiaomi.music.online.model.Artist;
import com.xiaomi.music.online.model.ArtistList;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.IQuery;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.parser.Parsers;
import com.xiaomi.music.util.LocaleSortUtils;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Pools;
import com.xiaomi.music.util.SortUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ArtistLoader implements DisplayUriConstants {
    /**
     * Scanned artist
     */
    private static final int TYPE_SCANNED = 1;

    /**
     * All artist
     */
    private static final int TYPE_ALL = 2;
    /**
     * Favorite artist
     */
    private static final int TYPE_FAVORITE = 3;
    /**
     * online artist
     */
    private static final int TYPE_ONLINE = 4;
    /**
     * Local search instant artist
     */
    private static final int TYPE_LOCAL_SEARCH_INSTANT = 5;


    public static final DBLoaderBuilder<Artist> SCANNED = new DBLoaderBuilder<Artist>()
            .queryBy(new ArtistQuery(), new SongToArtist()).parseRootBy(new LocalUriToRoot())
            .parseItemBy(new ScannedArtistToItem("scanned")).transferBy(new ItemTransfer())
            .parseEmptyBy(new ScannedEmptyParser());

    public static final DBLoaderBuilder<Artist> FAVORITE = new DBLoaderBuilder<Artist>()
            .queryBy(new ArtistQuery(), new SongToArtist()).parseRootBy(new UriToRoot())
            .parseItemBy(new ArtistToItem("favorite_song")).parseEmptyBy(new EmptyParser());

    public static final DBLoaderBuilder<Artist> ONLINE = new DBLoaderBuilder<Artist>().queryBy(new OnlineArtistListQuery())
            .parseItemBy(new ArtistToItem("online")).parseRootBy(new UriToRoot())
            .parseEmptyBy(new EmptyParser());


    public static final DBLoaderBuilder<Artist> LOCAL_SEARCH_INSTANT = new DBLoaderBuilder<Artist>()
            .queryBy(new ArtistQuery(), new SongToArtist()).parseRootBy(new UriToRoot())
            .parseItemBy(new LocalSearchInstantArtistToItem("scanned")).parseEmptyBy(new EmptyParser());

    private static final UriObjectMatcher<Integer> URI_MATCHER = new UriObjectMatcher<Integer>();

    static {
        URI_MATCHER.add(TYPE_SCANNED, "display", "scanned", "artist");
        URI_MATCHER.add(TYPE_ALL, "display", "all", "artist");
        URI_MATCHER.add(TYPE_FAVORITE, "display", "favorite_song", "artist");
        URI_MATCHER.add(TYPE_FAVORITE, "display", "favorite_artist");
        URI_MATCHER.add(TYPE_ONLINE, "display", "artists", "*", "*");
        URI_MATCHER.add(TYPE_LOCAL_SEARCH_INSTANT, "display", "local_search", "instant", "artist");

        URI_MATCHER.add(TYPE_SCANNED, "display", "home", "local", "scanned", "artist");
        URI_MATCHER.add(TYPE_FAVORITE, "display", "favorites", "artist");
    }

    private ArtistLoader() {
    }


    static final class ArtistQuery implements Parser<IQuery<Result<List<Song>>>, Uri> {
        @Override
        public IQuery<Result<List<Song>>> parse(Uri uri) {
            Integer type = URI_MATCHER.get(uri);
            if (type == null) {
                throw new IllegalArgumentException("no match uri, uri=" + uri);
            }
            Filter filter = new Filter();
            String filterJson = uri.getQueryParameter("selection");
            if (!TextUtils.isEmpty(filterJson)) {
                filter.setFilter(JSON.parseObject(filterJson, Filter.class));
            }
            switch (type) {
                case TYPE_SCANNED:
                case TYPE_LOCAL_SEARCH_INSTANT:
                    return SongQuery.createScannedQuery(filter);
                case TYPE_ALL:
                    return SongQuery.createAllQuery(filter);
                case TYPE_FAVORITE:
                    return SongQuery.createFavoriteQuery(filter);
                default:
                    throw new IllegalArgumentException("no match type, type= " + type + ", uri=" + uri);
            }
        }
    }

    static final class SongToArtist implements Parser<List<Artist>, Result<List<Song>>> {
        @Override
        public List<Artist> parse(Result<List<Song>> result) {
            if (result.mErrorCode == OnlineErrorCode.OK && result.mData != null && !result.mData.isEmpty()) {
                List<Song> songs = result.mData;

                List<Artist> artistList = new ArrayList<Artist>();
                List<Song> newSongs = AggregateManager.aggregate(songs);
                SortUtils.sort(newSongs, new SortUtils.SortKey<Song, String>() {

                    @Override
                    public String get(Song song) {
                        String artistName = song.mArtistName;
                        if (UIHelper.isUnknowName(artistName)) {
                            artistName = null;
                        }
                        if (!TextUtils.isEmpty(artistName)) {
                            artistName = artistName.toLowerCase();
                        }
                        String onlineArtistId = song.mOnlineArtistId;
                        return LocaleSortUtils.getSortKey(artistName) + artistName + onlineArtistId;
                    }
                }, true);

                Context context = ApplicationHelper.instance().getContext();

                String localeArtistNamePre = null;

                Artist artist = null;
                for (Song song : newSongs) {
                    String artistName = song.mArtistName;

                    //为了方便比较，后边尽量使用locale的名字
                    String localeArtistName = UIHelper.getLocaleArtistName(context, artistName);
                    if (!localeArtistName.equalsIgnoreCase(localeArtistNamePre)) {
                        artist = new Artist();
                        artist.song_count = 1;
                        artist.artist_id = song.mArtistId;
                        artist.artist_name = artistName;
                        artistList.add(artist);

                        localeArtistNamePre = localeArtistName;
                    } else {
                        artist.song_count += 1;
                    }

                    //如果有在线歌手id，那么优先使用它
                    String onlineArtistId = song.mOnlineArtistId;
                    if (!TextUtils.isEmpty(onlineArtistId)) {
                        artist.id = onlineArtistId;
                    }
                }


                return artistList;
            }

            return Collections.emptyList();
        }
    }

    static final class ItemTransfer implements Parser<List<DisplayItem>, List<DisplayItem>> {
        private static final int DEFAULT_COLUM_NUM = 3;

        @Override
        public List<DisplayItem> parse(List<DisplayItem> value) {
            List<DisplayItem> childrenList = new ArrayList<DisplayItem>();
            /**
             * 对传进来的item进行排序
             */
            sortArtistDisplayItem(value);
            /**
             * 遍历已经排序的item list,将相同首字母的item放进同一个child display item中
             */
            DisplayItem preChildDisplayItem = null;
            char preFirstCharacter = 0;

            int colum = 0;
            for (DisplayItem displayItem : value) {

                char currentCharacter = LocaleSortUtils.getSortKey(displayItem.title.charAt(0)).charAt(0);
                String category = null;
                if (currentCharacter == '_') {
                    //非26个字母按#分类
                    category = "#";
                } else {
                    category = String.valueOf(Character.toUpperCase(currentCharacter));
                }
                if (Character.toLowerCase(currentCharacter) != Character.toLowerCase(preFirstCharacter)) {
                    //当前item与前一个item首字母不同，新开一个header和childItem
                    DisplayItem headerDisplayItem = createHeaderDisplayItem(category);
                    childrenList.add(headerDisplayItem);

                    preChildDisplayItem = createLineDisplayItem(category);
                    childrenList.add(preChildDisplayItem);

                    preFirstCharacter = currentCharacter;
                    colum = 0;
                } else {
                    //当前item与前一个item首字母相同，当前行已满时新开一个childItem
                    if (colum > DEFAULT_COLUM_NUM - 1) {
                        preChildDisplayItem = createLineDisplayItem(category);
                        childrenList.add(preChildDisplayItem);
                        preFirstCharacter = currentCharacter;
                        colum = 0;
                    }
                }
                //如果获取的章节类列表为空，则直接跳过本次循环
                if (preChildDisplayItem == null || preChildDisplayItem.children == null) {
                    continue;
                }
                preChildDisplayItem.children.add(displayItem);
                colum++;
            }
            return childrenList;
        }

        private DisplayItem createHeaderDisplayItem(String category) {
            DisplayItem headerDisplayItem = new DisplayItem();
            headerDisplayItem.title = category;
            headerDisplayItem.uiType = new UIType();
            headerDisplayItem.uiType.type = "header_list";
            return headerDisplayItem;
        }

        private DisplayItem createLineDisplayItem(String category) {
            DisplayItem lineDisplayItem = new DisplayItem();
            lineDisplayItem.uiType = new UIType();
            lineDisplayItem.uiType.type = "grid_static_without_title";
            lineDisplayItem.uiType.extra = new ArrayMap<>();
            lineDisplayItem.uiType.extra.put("column_num", String.valueOf(DEFAULT_COLUM_NUM));
            lineDisplayItem.children = new ArrayList<>();
            lineDisplayItem.title = category;
            return lineDisplayItem;
        }

        @SuppressWarnings("unused")
        private void addRecentArtist(List<DisplayItem> childrenList, List<DisplayItem> artists) {
            final String name = ApplicationHelper.instance().getContext().getResources().getString(R.string.recently_played);
            final IQuery<Result<List<Song>>> query = SongQuery.createHistoryQuery();

            //选出来的artist的id
            List<String> selectedArtistIds = new ArrayList<String>();
            //总的显示多少个？这个数字是3的倍数
            int countNeedSelect = 6;

            Result<List<Song>> songs = query.query();
            if (songs == null
                    || songs.mErrorCode != OnlineErrorCode.OK
                    || songs.mData == null
                    || songs.mData.isEmpty()) {
                childrenList.clear();
                return;
            }

            DisplayItem headerDisplayItem = createHeaderDisplayItem(name);
            headerDisplayItem.uiType.setParamString("index", "\u0001");
            childrenList.add(headerDisplayItem);

            DisplayItem currentGridItem = createLineDisplayItem(name);
            currentGridItem.uiType.setParamString("index", "\u0001");
            childrenList.add(currentGridItem);


            for (int i = 0; countNeedSelect > 0 && i < songs.mData.size(); i++) {

                Song song = songs.mData.get(i);
                String artistId = song.mArtistId;
                if (selectedArtistIds.contains(artistId)) {
                    continue;
                }
                DisplayItem artist = findFrom(artists, artistId);
                if (artist != null) {
                    if (currentGridItem.children.size() >= DEFAULT_COLUM_NUM) {
                        //如果该界面已经有3个了，则开启一个同样的，只是名字一样
                        currentGridItem = createLineDisplayItem(name);
                        currentGridItem.uiType.setParamString("index", "\u0001");
                        childrenList.add(currentGridItem);
                    }
                    countNeedSelect--;
                    //找到已经产生的DISPLAY ITEM
                    currentGridItem.children.add(artist.getCopy());
                    selectedArtistIds.add(artistId);
                }

            }

            if (selectedArtistIds.size() == 0) {
                //移除标题和行标
                childrenList.clear();
            }
        }

        private DisplayItem findFrom(List<DisplayItem> artists, String artistId) {
            for (int i = 0; i < artists.size(); i++) {
                DisplayItem artist = artists.get(i);
                if (artist.data == null
                        || artist.data.toArtist() == null
                        || !TextUtils.equals(artistId, artist.data.toArtist().artist_id)) {
                    continue;
                }
                return artist;
            }
            return null;
        }

        /**
         * 排序DisplayItem类型的歌手列表
         *
         * @param artist 要排序的歌手
         */
        public void sortArtistDisplayItem(List<DisplayItem> artist) {

            Collections.sort(artist, new Comparator<DisplayItem>() {

                @Override
                public int compare(DisplayItem album1, DisplayItem album2) {

                    String pinyin1 = LocaleSortUtils.getSortKey(album1.title);
                    String pinyin2 = LocaleSortUtils.getSortKey(album2.title);
                    return pinyin1.compareTo(pinyin2);
                }
            });
        }
    }

    static class ArtistToItem implements Parser<DisplayItem, Pair<Artist, Uri>> {
        protected final String mTypePath;
        private final boolean mIsOnline;

        private ArtistToItem(String typePath) {
            mTypePath = typePath;
            mIsOnline = "online".equals(mTypePath);
        }

        @Override
        public DisplayItem parse(Pair<Artist, Uri> artistUriPair) throws Throwable {
            Artist artist = artistUriPair.first;
            Context context = ApplicationHelper.instance().getContext();

            DisplayItem displayItem = new DisplayItem();
            displayItem.uiType = getUIType();
            DisplayItem.Image img = new DisplayItem.Image();
            img.strategy = 1;
            displayItem.img = img;

            displayItem.id = artist.artist_id;
            displayItem.title = UIHelper.getLocaleArtistName(context, artist.artist_name);
            if(!mIsOnline){
                displayItem.subtitle = context.getResources()
                        .getQuantityString(R.plurals.Ntracks_count, artist.song_count, artist.song_count);
            }
            displayItem.data = new MediaData();
            displayItem.data.type = "artist";
            displayItem.data.setObject(artist);
            Subscription.Target target = new Subscription.Target();
            target.action = "view";
            target.pkg = "self";
            target.method = "activity";
            target.uri = getTargetUri(displayItem, artist);

            Subscription subscription = new Subscription();
            subscription.subscribe("click", target);
            displayItem.subscription = subscription;


            return displayItem;
        }

        protected UIType getUIType() {
            UIType uiType = new UIType();
            uiType.type = "cell_listitem_artist";
            return uiType;
        }

        protected Uri getTargetUri(DisplayItem displayItem, Artist artist) {
            String artistName = artist.artist_name;
            if (TextUtils.isEmpty(artistName)) {
                artistName = "<unknown>";
            }

            Uri uri;
            Uri.Builder builder = Pools.getUriBuilderPool().acquire();
            if (mIsOnline) {
                uri = builder.scheme("miui-music")
                        .authority("display")
                        .appendPath("artist")
                        .appendPath(artist.artist_id)
                        .appendQueryParameter("anim", "overlap").build();
            } else {
                builder
                        // 地址
                        .scheme("miui-music").authority("display")
                                // 一级类型
                        .appendPath(mTypePath).appendPath("artist")
                                // 二级类型
                        .appendPath(NetworkUtil.encode(artistName))
                                // 动画类型
                        .appendQueryParameter("anim", "overlap")
                                // 标题
                        .appendQueryParameter("title", displayItem.title);
                // a scanned artist opens its page of songs and albums (the albums are looked up
                // by the artist parameter), others the list of their songs
                if ("scanned".equals(mTypePath)) {
                    builder.appendQueryParameter("artist", artistName);
                } else {
                    // 二级list类型
                    builder.appendPath("music");
                }
                uri = builder.build();
            }


            Pools.getUriBuilderPool().release(builder);

            return uri;
        }


    }
    static class LocalSearchInstantArtistToItem extends ArtistToItem{
        private LocalSearchInstantArtistToItem(String typePath) {
            super(typePath);
        }

        @Override
        public DisplayItem parse(Pair<Artist, Uri> artistUriPair) throws Throwable {
            DisplayItem displayItem = super.parse(artistUriPair);
            Context context = ApplicationHelper.instance().getContext();
            Artist artist = artistUriPair.first;
            Uri uri = artistUriPair.second;
            String filterJson = uri.getQueryParameter("keyword");

            displayItem.uiType.type = "cell_listitem_searchinstantartist";
            if(displayItem.uiType.extra==null){
                displayItem.uiType.extra = new ArrayMap<String, String>();
            }else{
                displayItem.uiType.extra.clear();
            }
            displayItem.uiType.extra.put("html_tag_in_title",String.valueOf(1));
            displayItem.uiType.extra.put("column_num", String.valueOf(2));
            displayItem.title = DisplayItemUtils.addSearchHighlight(displayItem.title, filterJson);

            return displayItem;
        }
    }
    static class ScannedArtistToItem extends ArtistToItem{

        private ScannedArtistToItem(String typePath) {
            super(typePath);
        }

        @Override
        protected UIType getUIType() {
            UIType uiType = new UIType();
            uiType.type = "cell_griditem_artist_local";
            return uiType;
        }
    }

    static final class LocalUriToRoot implements Parser<DisplayItem, Uri> {
        @Override
        public DisplayItem parse(Uri uri) {

            DisplayItem displayItem = new DisplayItem();
            displayItem.children = new ArrayList<>();
            displayItem.uiType = new UIType();
            displayItem.uiType.type = "list_dynamic_indexable";
            displayItem.uiType.extra = new ArrayMap<>();
            displayItem.uiType.extra.put("has_alphabetindexer", "1");


            //开启曝光统计
            JSONObject dataInfo = new JSONObject();
            dataInfo.put("group_name","我的_歌曲");
            dataInfo.put("stat_to",MusicTrackEvent.TO_ALL);
            dataInfo.put("id",displayItem.id);
            dataInfo.put("stat_category","运营数据");
            dataInfo.put("name","我的_歌曲");
            dataInfo.put("stat_type",1);
            dataInfo.put("stat_version",1);
            dataInfo.put("ref_type","normal");
            dataInfo.put("view_combination","按歌手");


            JSONObject jsonObject = new JSONObject();
            {
                //放入消息的JSON
                jsonObject.put("extra", dataInfo);
            }
            displayItem.stat_info = jsonObject;


            Subscription.Target startStatTarget = new Subscription.Target();
            startStatTarget.item = displayItem;
            startStatTarget.uri = new Uri.Builder()
                    .scheme("miui-music")
                    .authority("call")
                    .appendPath("stat")
                    .appendPath("exposure")
                    .build();
            startStatTarget.pkg = "self";
            startStatTarget.method = "call";

            displayItem.subscription = new Subscription();
            displayItem.subscription.subscribe("exposure", startStatTarget);



            return displayItem;
        }
    }

    static final class UriToRoot implements Parser<DisplayItem, Uri> {
        @Override
        public DisplayItem parse(Uri uri) {
            DisplayItem displayItem = new DisplayItem();
            displayItem.children = new ArrayList<>();
            displayItem.uiType = new UIType();
            displayItem.uiType.type = "list_dynamic_indexable";
            displayItem.uiType.extra = new ArrayMap<>();
            displayItem.uiType.extra.put("has_alphabetindexer", "1");

            return displayItem;
        }
    }
    static class EmptyParser implements Parser<DisplayItem, Result<Uri>> {

        @Override
        public DisplayItem parse(Result<Uri> result) throws Throwable {
            int type = URI_MATCHER.get(result.mData);
            Context context = ApplicationHelper.instance().getContext();

            DisplayItem displayItem = new DisplayItem();
            displayItem.uiType = new UIType();
            displayItem.uiType.type = "emptyview";
            if(type == TYPE_ONLINE){
                if(NetworkUtil.isActive(context)){
                    displayItem.title = context.getString(R.string.network_error_and_retry);
                }else{
                    displayItem.title = context.getString(R.string.network_settings_error);
                }
            }else{
                displayItem.title = context.getString(R.string.empty_page_no_artist);
            }

            displayItem.img = new DisplayItem.Image();
            displayItem.img.url = UIHelper.getUriByResourceId(context.getResources(), R.drawable.empty_page_no_artist).toString();
            return displayItem;
        }
    }

    static final class ScannedEmptyParser extends EmptyParser {
        @Override
        public DisplayItem parse(Result<Uri> result) throws Throwable {
            DisplayItem displayItem = super.parse(result);
            Context context = ApplicationHelper.instance().getContext();

            //设置padding top
            {
                int dimensionPixelSize = context.getResources().
                        getDimensionPixelSize(R.dimen.scanned_empty_view_padding_top);
                displayItem.uiType.setClientSideLoadViewPaddingTop(dimensionPixelSize);
            }
            //修改文案和图片
            {
                displayItem.img = null;
                displayItem.title = context.getString(R.string.no_scanned_songs);
                String uri = UIHelper.getUriByResourceId(context.getResources(), R.drawable.no_padding_content_empty_icon).toString();
                displayItem.uiType.setParamString("clientside_empty_view_image_url", uri);
            }
            return displayItem;
        }
    }
    static final class OnlineArtistListQuery implements Parser<IQuery<Result<List<Artist>>>, Uri> {

        @Override
        public IQuery<Result<List<Artist>>> parse(final Uri uri) {
            return new IQuery<Result<List<Artist>>>() {
                @Override
                public Result<List<Artist>> query() {
                    String queryType = uri.getPathSegments().get(1);
                    String region = uri.getPathSegments().get(2);
                    Context context = ApplicationHelper.instance().getContext();
                    OnlineListEngine onlineListEngine = EngineHelper.get(context).getOnlineListEngine();
                    String cacheUrl = onlineListEngine.getArtistListUrl(queryType, region);
                    int page = 1;
                    int order = -1;
                    final int COUNT_MAX = 500;
                    int count = COUNT_MAX;
                    Result<ArtistList> result = onlineListEngine.requestBatch(cacheUrl,
                            page, order, count, Parsers.stringToObj(ArtistList.class),false);
                    if(result.mErrorCode == OnlineErrorCode.OK && result.mData != null){
                        List<Artist> artists = new ArrayList<Artist>(result.mData.size());
                        artists.addAll(result.mData.getContent());
                        Collections.sort(artists, new Comparator<Artist>() {
                            @Override
                            public int compare(Artist lhs, Artist rhs) {
                                String pinyin1 = LocaleSortUtils.getSortKey(lhs.artist_name);
                                String pinyin2 = LocaleSortUtils.getSortKey(rhs.artist_name);
                                return pinyin1.compareTo(pinyin2);
                            }
                        });
                        return Result.create(result.mErrorCode, artists);
                    }
                    return Result.create(result.mErrorCode);
                }

                @Override
                public Uri[] getObserverUris() {
                    return new Uri[0];
                }

            };
        }
    }
}
