/*
 * Supplies the two builders for the scanned-folder screens. Both query scanned audio rows, group
 * them by containing folder and show one item per folder. The filtered builder hides folders the
 * folder filter has unselected, attaches statistics data to the root and makes each folder
 * clickable into its song list. The picker builder keeps the unselected folders, marked as not
 * selected, under checkable items. An empty result produces the same "no scanned songs"
 * placeholder in both. Folder display names can be replaced by names looked up for the path
 * relative to its storage root.
 */
package com.miui.player.display.loader.builder;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.content.toolbox.FolderFilter;
import com.miui.player.content.toolbox.TrackFilter;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayUriConstants;
import com.miui.player.display.model.FolderData;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.Subscription;
import com.miui.player.display.model.UIType;
import com.miui.player.util.CleanMasterQuery;
import com.miui.player.util.IDirInfoQuery;
import com.miui.player.util.StorageConfig;
import com.miui.player.util.StorageUtils;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.parser.IQuery;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.FileNameUtils;
import com.xiaomi.music.util.LocaleSortUtils;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Pools;
import com.xiaomi.music.util.RequestFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class FolderLoader implements DisplayUriConstants {
    private FolderLoader() {
        // default nop
    }

    /**
     * Ignores the Result's code, so errors and empty lists get the same placeholder, with its
     * padding and image taken from app resources.
     */
    static final class EmptyParser implements Parser<DisplayItem, Result<Uri>> {

        @Override
        public DisplayItem parse(Result<Uri> result) {
            Context context = ApplicationHelper.instance().getContext();
            final DisplayItem item = new DisplayItem();
            item.uiType = new UIType();
            item.uiType.type = "emptyview";
            item.title = context.getString(R.string.no_scanned_songs);
            Resources res = context.getResources();
            item.uiType.setClientSideLoadViewPaddingTop(
                    res.getDimensionPixelSize(R.dimen.scanned_empty_view_padding_top));
            String uri = UIHelper.getUriByResourceId(context.getResources(), R.drawable.no_padding_content_empty_icon).toString();
            item.uiType.setParamString("clientside_empty_view_image_url", uri);
            return item;
        }
    }

    /**
     * Root for the filtered folder list; besides the indexable list type, it carries statistics
     * info and an exposure subscription.
     */
    static final class UriToRoot implements Parser<DisplayItem, Uri> {
        @Override
        public DisplayItem parse(Uri uri) {
            DisplayItem item = new DisplayItem();
            item.children = new ArrayList<>();
            item.uiType = new UIType();
            item.uiType.type = "list_dynamic_folder_indexable";
            if (item.uiType.extra == null) {
                item.uiType.extra = new ArrayMap<>();
            }

            // Fixed statistics labels; "id" is read from the freshly created item before anything
            // assigns it.
            com.alibaba.fastjson.JSONObject extra = new com.alibaba.fastjson.JSONObject();
            extra.put("group_name", "我的_歌曲");
            extra.put("stat_to", MusicTrackEvent.TO_ALL);
            extra.put("id", item.id);
            extra.put("stat_category", "运营数据");
            extra.put("name", "我的_歌曲");
            extra.put("stat_type", 1);
            extra.put("stat_version", 1);
            extra.put("ref_type", "normal");
            extra.put("view_combination", "按文件夹");

            item.stat_info = new com.alibaba.fastjson.JSONObject();
            item.stat_info.put("extra", extra);

            Subscription.Target t = new Subscription.Target();
            t.item = item;
            t.uri = (new Uri.Builder()).scheme("miui-music").authority("call").appendPath("stat").appendPath("exposure").build();
            t.pkg = "self";
            t.method = "call";
            item.subscription = new Subscription();
            item.subscription.subscribe("exposure", t);
            return item;
        }
    }

    /**
     * Picker root: a checkable list with no statistics or subscriptions.
     */
    static final class PickerUriToRoot implements Parser<DisplayItem, Uri> {
        @Override
        public DisplayItem parse(Uri uri) {
            DisplayItem item = new DisplayItem();
            item.children = new ArrayList<>();
            item.uiType = new UIType();
            item.uiType.type = "list_dynamic_checkable";
            return item;
        }
    }

    static final class CursorToFolder implements Parser<List<FolderData>, Cursor> {
        /**
         * True drops rows in unselected folders; false keeps them and records selected = false so
         * the picker can show them unchecked.
         */
        private final boolean mFiltered;

        CursorToFolder(boolean filtered) {
            mFiltered = filtered;
        }

        @Override
        public List<FolderData> parse(Cursor cursor) throws Throwable {
            // A null cursor gives an empty list, and the storage, filter and name lookups are all
            // skipped.
            if (cursor == null) {
                return Collections.emptyList();
            }
            Context context = ApplicationHelper.instance().getContext();
            List<String> trackPaths = StorageUtils.getAllStoragePaths(context);
            List<String> matchPaths = new ArrayList<>(); // 等待匹配的路径
            int dataIdx = cursor.getColumnIndexOrThrow("_data");
            int durIdx = cursor.getColumnIndexOrThrow("duration");
            int sizeIdx = cursor.getColumnIndexOrThrow("_size");

            List<String> blacklist = FolderFilter.get().getUnselectedFolders(context);

            Map<String, FolderData> map = new ArrayMap<>();
            while (cursor.moveToNext()) {
                String path = FileNameUtils.getFolderPath(cursor.getString(dataIdx));

                // binarySearch needs the unselected-folder list sorted in natural String order; a
                // folder counts as selected when the search misses.
                boolean selected = Collections.binarySearch(blacklist, path) < 0;
                if (!selected && mFiltered) {
                    continue;
                }

                // The empty-path check comes after the blacklist check, so rows with no folder
                // path are dropped in both modes.
                if (TextUtils.isEmpty(path)) {
                    continue;
                }

                FolderData folder = map.get(path);
                if (folder == null) {
                    folder = new FolderData();
                    folder.path = path;
                    // Drops the last character, the trailing separator, before taking the name;
                    // for "/sdcard/Music/" the name is taken from "/sdcard/Music".
                    folder.name = FileNameUtils.getName(folder.path.substring(0, path.length() - 1));
                    folder.display_name = folder.name;
                    folder.selected = selected;
                    folder.count = 0;
                    // The first storage root contained in the path is removed for the lookup key;
                    // with root "/storage/emulated/0", "/storage/emulated/0/Music/" gives
                    // "/Music/". replaceFirst treats the root as a regular expression.
                    for (String trackPath : trackPaths) {
                        if (path.contains(trackPath)) {
                            folder.match_path = path.replaceFirst(trackPath, "");
                            break;
                        }
                    }
                    if (!TextUtils.isEmpty(folder.match_path)) {
                        matchPaths.add(folder.match_path);
                    }
                    map.put(path, folder);
                }

                // Each row creates its folder, but only rows that pass both the duration and size
                // filters raise the count.
                int duration = cursor.getInt(durIdx);
                int size = cursor.getInt(sizeIdx);
                if (TrackFilter.notFilteredByDuration(context, duration) && TrackFilter.notFilteredBySize(context, size)) {
                    ++folder.count;
                }
            }

            List<FolderData> internal = new ArrayList<>();
            // Folders for the configured music directories go first, in configuration order, and
            // are removed from the map so they are not listed twice.
            for (String path : StorageConfig.getAllMp3DirForAll()) {
                FolderData folder = map.remove(path + File.separator);
                if (folder != null) {
                    internal.add(folder);
                }
            }

            List<FolderData> list = new ArrayList<>();
            list.addAll(map.values());
            // The remaining folders are ordered by the locale sort key of their display name.
            Collections.sort(list, new Comparator<FolderData>() {
                @Override
                public int compare(FolderData lhs, FolderData rhs) {
                    return LocaleSortUtils.getSortKey(lhs.display_name).compareTo(LocaleSortUtils.getSortKey(rhs.display_name));
                }
            });
            internal.addAll(list);

            // 把count不等于0的folderData加入到res中
            List<FolderData> res = new ArrayList<>();
            for (FolderData folderData : internal) {
                // Drops folders whose every row failed the duration or size filter, even though
                // they were created above.
                if (folderData != null && folderData.count > 0) {
                    res.add(folderData);
                }
            }

            // The directory-info query answers through a callback; future.get() blocks this thread
            // until onResponse supplies the map.
            if (matchPaths.size() > 0) { // 有数据才去做匹配
                final RequestFuture<Map<String, String>> future = RequestFuture.newFuture();
                new CleanMasterQuery().request(matchPaths, new IDirInfoQuery.IQueryCallback() {
                    @Override
                    public void onFinish(Map<String, String> info) {
                        future.onResponse(info);
                    }
                });
                Map<String, String> nameMap = future.get();
                if (nameMap != null && !nameMap.isEmpty()) {
                    for (FolderData data : res) {
                        String name = nameMap.get(data.match_path);
                        // Only non-empty looked-up names replace display_name; other folders keep
                        // the name taken from their path.
                        if (!TextUtils.isEmpty(name)) {
                            data.display_name = name;
                        }
                    }
                }
            }
            return res;
        }
    }

    static final class FolderQueryFactory implements Parser<IQuery<Cursor>, Uri> {
        @Override
        public IQuery<Cursor> parse(Uri model) {
            // Ignores the URI; every load queries the same table.
            return new FolderQuery();
        }
    }

    static final class FolderQuery implements IQuery<Cursor> {
        @Override
        public Cursor query() {
            Context context = ApplicationHelper.instance().getContext();
            // Reads only path, duration and size, and passes the folder filter's blacklist set to
            // SqlUtils.query along with the projection.
            return SqlUtils.query(context, MusicStoreBase.ScannedAudios.URI,
                    new String[]{
                            "_data",
                            "duration",
                            "_size"
                    }, FolderFilter.get().getBlacklistAsSet(), null, null);
        }

        @Override
        public Uri[] getObserverUris() {
            // Reports the scanned-audio table as the URI to observe for changes.
            return new Uri[] {MusicStoreBase.ScannedAudios.URI};
        }
    }

    static final class FolderToItem implements Parser<DisplayItem, Pair<FolderData, Uri>> {
        private final boolean mPicker;
        /**
         * The picker gets the checkable cell type; the filtered list gets the plain folder cell.
         */
        private final String mUIType;

        public FolderToItem(boolean picker) {
            mPicker = picker;
            mUIType = mPicker ? "cell_listitem_folder_checkable" : "cell_listitem_folder";
        }

        @Override
        public DisplayItem parse(Pair<FolderData, Uri> pair) {
            FolderData data = pair.first;
            Context context = ApplicationHelper.instance().getContext();
            DisplayItem item = new DisplayItem();
            item.uiType = new UIType();
            item.uiType.type = mUIType;
            item.id = data.path;
            item.title = data.display_name;
            // The subtitle is a plural track count; for count 3 it uses the plural form for three
            // tracks.
            item.subtitle = context.getResources().getQuantityString(R.plurals.Ntracks_count, data.count, data.count);
            item.thridtitle = data.path;

            item.data = new MediaData();
            item.data.type = "folder";
            // The whole FolderData rides along, so consumers can read the path, count and selected
            // flag.
            item.data.setObject(data);

            if (!mPicker) {
                Subscription.Target target = new Subscription.Target();
                target.action = "view";
                target.pkg = "self";
                target.method = "activity";

                Uri.Builder builder = Pools.getUriBuilderPool().acquire();
                target.uri = builder.scheme("miui-music")
                        .authority("display")
                        .appendPath("scanned")
                        .appendPath("folder")
                        .appendPath(NetworkUtil.encode(data.path))
                        .appendPath("music")
                        .appendQueryParameter("anim", "overlap")
                        .appendQueryParameter("title", item.title)
                        .build();
                Pools.getUriBuilderPool().release(builder);

                item.subscription = new Subscription();
                item.subscription.subscribe("click", target);
            }
            return item;
        }
    }

    /**
     * Filtered folder list: unselected folders are hidden and items are clickable.
     */
    public static final DBLoaderBuilder<FolderData> FILTERD = (new DBLoaderBuilder<FolderData>())
            .queryBy(new FolderQueryFactory(), new CursorToFolder(true))
            .parseRootBy(new UriToRoot())
            .parseItemBy(new FolderToItem(false))
            .parseEmptyBy(new EmptyParser());

    /**
     * Folder picker: all folders are listed, with checkable items and no click targets.
     */
    public static final DBLoaderBuilder<FolderData> PICKER = (new DBLoaderBuilder<FolderData>())
            .queryBy(new FolderQueryFactory(), new CursorToFolder(false))
            .parseRootBy(new PickerUriToRoot())
            .parseItemBy(new FolderToItem(true))
            .parseEmptyBy(new EmptyParser());
}
