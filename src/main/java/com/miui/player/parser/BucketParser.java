/*
 * Converts one server bucket into a DisplayItem tree for the display layer, choosing a layout by
 * the bucket's content type. parse first drops buckets with an unsupported type or no content,
 * then sends each bucket to one builder per type. Most builders wrap cells parsed by
 * BucketCellParser in a titled container. The carousel path also splices in banner ads and one
 * operation banner, placed at positions read from remote config. The class holds only constants,
 * and parseVideoWithCategory is a separate public entry that caps how many cells a video category
 * grid shows.
 */
package com.miui.player.parser;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.crashlytics.android.Crashlytics;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.Subscription;
import com.miui.player.recommend.GlobalAdLoader;
import com.xiaomi.music.online.model.Operation;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.RemoteConfigHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BucketParser implements Parser<DisplayItem, Bucket> {
    /**
     * Shared stateless instance, used by callers such as IndividuationParser.
     */
    public static final BucketParser PARSER = new BucketParser();

    /**
     * Values compared against Bucket.content_type; parse accepts only the ones listed in
     * SUPPORTED_TYPE.
     */
    private static final String TYPE_CAROUSEL = "carousel";
    public static final String TYPE_PLAYLIST = "playlist";
    public static final String TYPE_VIDEO = "22";
    public static final String TYPE_ALBUM = "1";
    public static final String TYPE_LIVE_RADIO = "live_radio";
    public static final String TYPE_ERA_RADIO = "era_radio";
    public static final String TYPE_MOOD_RADIO = "mood_radio";
    public static final String TYPE_VIDEO_PLAYLIST = "video_pl";
    public static final String TYPE_ARTIST = "artist";
    public static final String TYPE_ARTIST_RADIO = "artist_radio";
    public static final String TYPE_GENRE = "genreBucketList";
    public static final String TYPE_BROWSE = "browseBucketList";
    public static final String TYPE_INDIVIDUATION = "rec_user";

    private static final String TAG = "BucketParser";

    /**
     * Whitelist checked first in parse; a bucket whose content_type is missing from it, including
     * a null type, yields null before the switch is reached.
     */
    private static final List<String> SUPPORTED_TYPE = Arrays.asList(
            TYPE_CAROUSEL,
            TYPE_PLAYLIST,
            TYPE_ALBUM,
            TYPE_LIVE_RADIO,
            TYPE_VIDEO,
            TYPE_GENRE,
            TYPE_BROWSE,
            TYPE_ARTIST,
            TYPE_ERA_RADIO,
            TYPE_MOOD_RADIO,
            TYPE_INDIVIDUATION,
            TYPE_VIDEO_PLAYLIST,
            TYPE_ARTIST_RADIO
    );

    @Override
    public DisplayItem parse(Bucket bucket) {
        if (!SUPPORTED_TYPE.contains(bucket.content_type)) {
            return null;
        }

        // The individuation type skips the empty-content check because parseIndividuation builds
        // only a header with a link and never reads content; every other builder iterates content.
        if (!TYPE_INDIVIDUATION.equals(bucket.content_type)) {
            if (bucket.content == null || bucket.content.isEmpty()) {
                return null;
            }
        }

        // Any exception from a builder, such as a resource lookup or a remote config read, is
        // logged and turned into a null result, the same outcome as an unsupported bucket.
        try {
            switch (bucket.content_type) {
                case TYPE_CAROUSEL:
                    return parseCarousel(bucket);
                case TYPE_BROWSE:
                    return parseBrowse(bucket);
                case TYPE_INDIVIDUATION:
                    return parseIndividuation(bucket);
                default:
                    return parseDefault(bucket);
            }
        } catch (Throwable throwable) {
            MusicLog.e(TAG, "", throwable);
        }

        return null;
    }

    /**
     * Builds a titled static bucket holding one gallery. Album and playlist galleries use the
     * album gap dimension, artist galleries use the artist gap, and other types keep the gallery
     * default. Cells the cell parser rejects are skipped, so the gallery can end up empty.
     */
    private DisplayItem parseDefault(Bucket bucket) {
        DisplayItem root = DisplayItem.createDisplayItem("list_static_bucket");
        root.children = new ArrayList<>(1);
        root.title = bucket.bucket_name;
        root.uiType.setParamInt("hide_header_divider", 1);
        root.uiType.setParamInt("list_item_without_padding", 1);

        DisplayItem gallery = DisplayItem.createDisplayItem("gallery");
        gallery.children = new ArrayList<>();

        if (TextUtils.equals(TYPE_ALBUM, bucket.content_type)
                || TextUtils.equals(TYPE_PLAYLIST, bucket.content_type)) {
            Context context = ApplicationHelper.instance().getContext();
            gallery.uiType.setParamInt("grid_item_space", context.getResources().getDimensionPixelSize(R.dimen.horizontal_gap_album));
        } else if (TextUtils.equals(TYPE_ARTIST, bucket.content_type)) {
            Context context = ApplicationHelper.instance().getContext();
            gallery.uiType.setParamInt("grid_item_space", context.getResources().getDimensionPixelSize(R.dimen.horizontal_gap_artist));
        }

        root.children.add(gallery);

        boolean isArtistRadio = TextUtils.equals(bucket.content_type, TYPE_ARTIST_RADIO);

        for (BucketCell cell : bucket.content) {

            // Artist radio buckets stamp each cell's typeid before parsing, so the cell parser
            // sees an artist radio id; this writes into the caller's BucketCell objects.
            if (isArtistRadio) {
                cell.typeid = TYPE_ARTIST_RADIO;
            }

            DisplayItem go = BucketCellParser.PARSER.parse(cell);
            if (go != null) {
                gallery.children.add(go);
            }
        }

        return root;
    }

    /**
     * Each accepted cell is retyped as a banner item, and addDisplayItem then splices ads and an
     * operation banner into the same children list.
     */
    private DisplayItem parseCarousel(Bucket bucket) {
        DisplayItem go = DisplayItem.createDisplayItem("banner");
        go.children = new ArrayList<>();

        for (BucketCell cell : bucket.content) {
            DisplayItem c = BucketCellParser.PARSER.parse(cell);
            if (c != null) {
                c.uiType.type = "cell_banneritem";
                go.children.add(c);
            }
        }

        addDisplayItem(go);
        return go;
    }

    /**
     * Adds up to two ads and one operation banner to a carousel. Ad positions come from the
     * banner_ad_param config and the operation position from banner_op_param. Each later insertion
     * is shifted by one for every earlier ad at or before its index, because inserting an item
     * pushes the following items right.
     */
    private void addDisplayItem(DisplayItem go) {
        // An empty carousel gets no ads and no operation banner.
        if (go.children.isEmpty()) {
            return;
        }

        BannerAdConfig config = RemoteConfigHelper.getObject("banner_ad_param", BannerAdConfig.class);
        if (config != null) {
            insertAd("1.310.1.8", config.firstPos, go);
            // Example with five content cells, firstPos 1 and secondPos 3: the first ad goes to
            // index 1, which moves the cell that was at index 3 to index 4. The second ad is
            // therefore inserted at 4, still in front of that same content cell.
            boolean isFirstAdInsertSuccess = config.firstPos <= config.secondPos
                    && ! GlobalAdLoader.getInstance().isNativeAdBlocked("1.310.1.8");
            if (isFirstAdInsertSuccess) {
                insertAd("1.310.1.9", config.secondPos + 1, go);
            } else {
                insertAd("1.310.1.9", config.secondPos, go);
            }
        }

        BannerOpConfig opConfig = RemoteConfigHelper.getObject("banner_op_param", BannerOpConfig.class);

        // The operation banner needs both an image URL and a link URL; if either is empty it is
        // skipped.
        if (opConfig != null && ! TextUtils.isEmpty(opConfig.imageUrl) && ! TextUtils.isEmpty(opConfig.linkUrl)) {
            // Example: with firstPos 1, secondPos 3, opPos 3 and neither ad blocked, pos becomes
            // 5, one step for each ad at or before index 3. This keeps the banner in front of the
            // content cell that started at index 3.
            int pos = opConfig.opPos;
            if (config != null &&
                    config.firstPos <= opConfig.opPos &&
                    !GlobalAdLoader.getInstance().isNativeAdBlocked("1.310.1.8")) {
                // 插到第一个广告的下一位
                // 如果之前第一个广告插入成功
                pos += 1;
            }
            if (config != null &&
                    config.secondPos <= opConfig.opPos &&
                    !GlobalAdLoader.getInstance().isNativeAdBlocked("1.310.1.9")) {
                // 插到第二个广告的下一位
                pos += 1;
            }

            insertOp(opConfig, pos, go);
        }
    }

    /**
     * Inserts one ad placeholder cell tagged with its ad tag id. Nothing is inserted when that tag
     * is blocked or already present; a duplicate is reported to Crashlytics and logged as a
     * warning instead. The list is non-empty here because addDisplayItem returns early on an empty
     * carousel.
     */
    private void insertAd(String adTagId, int insertPos, DisplayItem go) {
        if (GlobalAdLoader.getInstance().isNativeAdBlocked(adTagId)) {
            return;
        }

        for (DisplayItem cell : go.children) {
            if (TextUtils.equals(cell.mAdTagId, adTagId)) {
                String errorPrint = "BucketParser Insert BannerAd, displayItem.children already has ad item:" + adTagId;
                Crashlytics.logException(new Throwable(errorPrint));
                MusicLog.w(TAG, errorPrint);
                return;
            }
        }

        // Index 0 is kept for content, so a zero or negative position becomes 1 and an ad never
        // leads the carousel.
        if (insertPos <= 0) {
            insertPos = 1;
        }

        // A position past the end appends; for example, position 9 in a four-cell list becomes 4.
        if (insertPos > go.children.size()) {
            insertPos = go.children.size();
        }

        DisplayItem goItem = DisplayItem.createDisplayItem("cell_banneritem_ad");
        goItem.mAdTagId = adTagId;
        MusicLog.i(TAG, "BannerAdItemCell  addDisplayItem pos = " + insertPos + "; mAdTagId = " + adTagId);
        go.children.add(insertPos, goItem);
    }

    /**
     * Builds the operation banner and inserts it at pos clamped to 0..size; unlike an ad, it may
     * take index 0. A click opens the configured link and also fires a click statistics call. An
     * exposure statistics call is subscribed too, and both statistics targets carry this cell.
     */
    private void insertOp(BannerOpConfig config, int pos, DisplayItem go) {
        if (pos < 0) {
            pos = 0;
        }

        if (pos > go.children.size()) {
            pos = go.children.size();
        }

        DisplayItem op = DisplayItem.createDisplayItem("cell_banneritem");
        op.img = new DisplayItem.Image();
        op.img.url = config.imageUrl;

        Operation operation = new Operation();
        operation.link_url = config.linkUrl;
        operation.target_package = config.targetPackage;

        op.data = new MediaData();
        op.data.type = "operation";
        op.data.setObject(operation);

        Subscription.Target target = new Subscription.Target();
        target.action = "view";
        target.pkg = "self";
        target.method = "activity";
        // With a target package, the link goes through the out_browser URI carrying the url and
        // the package. Without one, it opens through the webview URI with a slide animation, a
        // localized title and full-activity mode.
        if (!TextUtils.isEmpty(config.targetPackage)) {
            Uri uri = new Uri.Builder().scheme("miui-music")
                    .authority("out_browser")
                    .appendQueryParameter("url", config.linkUrl)
                    .appendQueryParameter("package", config.targetPackage)
                    .build();
            target.uri = uri;
        } else {
            Uri uri = new Uri.Builder().scheme("miui-music")
                    .authority("webview")
                    .appendQueryParameter("anim", "slide")
                    .appendQueryParameter("url", config.linkUrl)
                    .appendQueryParameter("title", ApplicationHelper.instance().getContext().getString(R.string.banner_op))
                    .appendQueryParameter("fullActivity", String.valueOf(true))
                    .build();
            target.uri = uri;
        }
        op.subscription = new Subscription();
        // Two targets are subscribed to the same click event: this navigation target and the
        // statistics target added below.
        op.subscription.subscribe("click", target);

        JSONObject extra = new JSONObject();
        extra.put("stat_to", Integer.valueOf(MusicTrackEvent.TO_FIREBASE));
        op.stat_info = new JSONObject();
        op.stat_info.put("extra", extra);

        Subscription.Target target_exposure = new Subscription.Target();
        target_exposure.method = "call";
        target_exposure.uri = new Uri.Builder().scheme("miui-music").authority("call").appendPath("stat").appendPath("banner_op_exposure").build();
        target_exposure.item = op;
        op.subscription.subscribe("exposure", target_exposure);

        Subscription.Target target_click = new Subscription.Target();
        target_click.method = "call";
        target_click.uri = new Uri.Builder().scheme("miui-music").authority("call").appendPath("stat").appendPath("banner_op_click").build();
        target_click.item = op;
        op.subscription.subscribe("click", target_click);

        go.children.add(pos, op);
    }

    /**
     * Ad positions read from remote config; fastjson maps first_pos and second_pos, and a missing
     * field stays 0, which insertAd raises to 1.
     */
    @JSONType()
    public static class BannerAdConfig {
        @JSONField(name = "first_pos")
        public int firstPos;

        @JSONField(name = "second_pos")
        public int secondPos;
    }

    /**
     * Operation banner settings from remote config. op_pos is the index before ad shifting, and
     * image_url and link_url must both be non-empty. When target_package is set, the link is sent
     * through out_browser with that package.
     */
    @JSONType()
    public static class BannerOpConfig {
        @JSONField(name = "op_pos")
        public int opPos;

        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "link_url")
        public String linkUrl;

        @JSONField(name = "target_package")
        public String targetPackage;
    }

    /**
     * Builds a titled static bucket holding a three-column browse grid. Grid settings are stored
     * as strings in uiType.extra rather than through setParamInt, and rejected cells are dropped.
     */
    private DisplayItem parseBrowse(Bucket bucket) {
        DisplayItem root = DisplayItem.createDisplayItem("list_static_bucket");
        root.children = new ArrayList<>(1);
        root.title = bucket.bucket_name;

        DisplayItem browseRoot = DisplayItem.createDisplayItem("root_browse");
        browseRoot.uiType.extra = new ArrayMap<>();
        browseRoot.uiType.extra.put("column_num", "3");
        browseRoot.uiType.extra.put("grid_item_space", "-1");
        browseRoot.children = new ArrayList<>();

        for (BucketCell cell : bucket.content) {
            DisplayItem go = BucketCellParser.PARSER.parse(cell);

            if (go != null) {
                browseRoot.children.add(go);
            }
        }

        root.children.add(browseRoot);

        return root;
    }

    /**
     * Returns only a titled header whose next_url points to the individuation display page; the
     * bucket's content is ignored.
     */
    private DisplayItem parseIndividuation(Bucket bucket) {
        DisplayItem root = DisplayItem.createDisplayItem("root_individuation");
        root.children = new ArrayList<>(1);
        root.title = bucket.bucket_name;
        root.next_url = new Uri.Builder().scheme("miui-music").authority("display").appendPath("individuation").build().toString();

        return root;
    }

    /**
     * Builds a two-column video category grid with a capped number of cells. Video buckets round
     * the count down to 1, 3 or 5 and get one horizontal item; other types round down to 2 or 4,
     * and a single cell stays 1. For example, seven video cells show five, and three non-video
     * cells show two. A null or empty content returns the titled root before any children are
     * added.
     */
    public DisplayItem parseVideoWithCategory(Bucket bucket) {
        DisplayItem root = DisplayItem.createDisplayItem("grid_static_video_category");
        root.title = bucket.bucket_name;
        root.uiType.setParamInt("header_divider_not_reach_edge", 1);

        if (bucket.content == null || bucket.content.isEmpty()) {
            return root;
        }
        int itemCnt = bucket.content.size();
        if (TextUtils.equals(bucket.content_type, TYPE_VIDEO)) {
            root.uiType.setParamInt("grid_horizontal_item_num", 1);
            if (itemCnt < 3) {
                itemCnt = 1;
            } else if (itemCnt < 5) {
                itemCnt = 3;
            } else {
                itemCnt = 5;
            }
        } else {
            if (itemCnt >= 2) {
                if (itemCnt < 4)
                    itemCnt = 2;
                else itemCnt = 4;
            }
        }

        root.uiType.setParamInt("column_num", 2);
        root.children = new ArrayList<>(itemCnt);
        // The loop also stops at the content size, and rejected cells are skipped rather than
        // replaced, so fewer than itemCnt children can result.
        for (int i = 0; i < itemCnt && i < bucket.content.size(); i++) {
            BucketCell cell = bucket.content.get(i);
            DisplayItem go = BucketCellParser.PARSER.parse(cell);
            if (go != null) {
                root.children.add(go);
            }
        }

        return root;
    }
}
