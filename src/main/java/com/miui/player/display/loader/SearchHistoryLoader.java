/*
 * Turns the stored search history into one list DisplayItem with a clickable child row per
 * keyword, and keeps it current by listening to SearchHistory. start registers the listener once
 * and reset removes it; mHasRegistered guards both, so repeated calls neither register twice nor
 * remove twice. Clear and change events only mark the loader changed. A remove event edits the
 * cached list in place and reports just the affected tail, falling back to markChanged while the
 * loader is idle or loading.
 */
package com.miui.player.display.loader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.loader.builder.AbsLocalLoader;
import com.miui.player.display.loader.builder.LoaderDef;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.Subscription;
import com.miui.player.stat.TrackEventHelper;
import com.miui.player.util.SearchHistory;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryLoader extends AbsLocalLoader {

    /**
     * The Uri argument is ignored, and the loader always gets the application context.
     */
    public static LoaderDef.LoaderBuilder sBuilder = new LoaderDef.LoaderBuilder() {
        @Override
        public Loader<DisplayItem> build(String fullPath, Uri uri) {
            Context context = ApplicationHelper.instance().getContext();
            return new SearchHistoryLoader(context, fullPath);
        }
    };

    /**
     * True while mListener is registered with SearchHistory, so each start is paired with at most
     * one removal in reset.
     */
    private boolean mHasRegistered;

    SearchHistoryLoader(Context context, String path) {
        super(context, path);
    }


    @Override
    public void start() {
        super.start();
        if (!mHasRegistered) {
            mHasRegistered = true;
            SearchHistory.get().addListener(mListener);
        }
    }

    @Override
    public void reset() {
        super.reset();
        if (mHasRegistered) {
            mHasRegistered = false;
            SearchHistory.get().removeListener(mListener);
        }
    }

    @Override
    protected DisplayItem constructResult() {

        // The whole history is read on each build. A null list yields a root with no children.
        List<String> keywords = SearchHistory.get().getAll();

        DisplayItem item = DisplayItem.createDisplayItem("list_dynamic_searchhistory");
        item.page_type = "search_history";
        item.children = new ArrayList<>();
        // Keeps the list shown even when there is no keyword at all.
        item.still_show_when_empty = true;

        if (keywords != null) {
            // Each row's stat records its own position, so the third keyword gets index 2.
            int index = 0;
            for (String keyword : keywords) {
                // 搜索历史
                DisplayItem subItem = DisplayItem.createDisplayItem("cell_listitem_searchhistory");
                subItem.title = keyword;
                // Each row opens search with the keyword as a query parameter, encoded by
                // Uri.Builder.
                String clickLink = new Uri.Builder().appendPath("search").appendQueryParameter("keyword", keyword).build().toString();
                Subscription.addClickSubscription(subItem, clickLink, "view", "activity");

                JSONObject searchSubStat = TrackEventHelper.createBasicStat(keyword,
                        index,
                        "search_history",
                        "\u641c\u7d22\u5386\u53f2");
                subItem.stat_info = new JSONObject();
                subItem.stat_info.put("extra", searchSubStat);
                index++;
                item.children.add(subItem);
            }
            // Runs only when a list was read, so the empty root built from a null history skips
            // it.
            item.buildLink(true);

        }

        return item;
    }

    /**
     * Clear and change may alter any part of the history, so they only mark the loader changed. A
     * single removal can be applied to the cache directly.
     */
    SearchHistory.ISearchHistoryChangedListener mListener = new SearchHistory.ISearchHistoryChangedListener() {
        @Override
        public void onClear() {
            markChanged();
        }

        @Override
        public void onChange() {
            markChanged();
        }

        @Override
        public void onRemove(String keyword, int position) {
            SearchHistoryLoader.this.onRemove(keyword,position);
        }

    };

    /**
     * 删除搜索历史
     * @param keyword 要删除的历史关键词
     * @param position 在搜索历史列表里的索引（如果索引对应的keyword的值不等于pass-in的值，还是尝试去删除一下）
     */
    public void onRemove(String keyword, int position) {
        if (TextUtils.isEmpty(keyword)) {
            MusicLog.e("Loader", "onRemove  the pass-in keyword is empty");
            return;
        }
        // Before a result exists, or while one is being built, the cache is not patched. The
        // loader is only marked changed, so the next result is rebuilt from the history.
        int loaderState = getState();
        // 0: idle, 1: loading
        if (loaderState == 0 || 1 == loaderState) {
            MusicLog.i("Loader", "onRemove  the loader is idle or in process, mark and return");
            markChanged();
            return;
        }
        if (mCache == null || mCache.children == null) {
            MusicLog.i("Loader", "onRemove  mCache is not ready");
            return;
        }
        int searchHistoryCnts = mCache.children.size();
        int found = -1;
        // Finds the first child whose title equals the keyword. The position is only a hint: a
        // mismatch is logged, but the found child is still the one removed.
        for (int i = 0; i < searchHistoryCnts; ++i) {
            if (keyword.equals(mCache.children.get(i).title)) {
                found = i;
                break;
            }
        }
        if (found == -1) {
            MusicLog.e("Loader", "onRemove  not found  keyword:" + keyword);
            return;
        }
        if (found != position) {
            MusicLog.e("Loader", "onRemove  the found position is not equals to the pass-in position");
        }
        // The count is taken before removal, so the notified range covers the old tail. With 5
        // rows and found = 1, this calls notifyData(mCache, 1, 4).
        searchHistoryCnts = mCache.children.size();
        mCache.children.remove(found);
        notifyData(this.mCache, found, searchHistoryCnts - found);
    }

    @Override
    public void changeUrl(String url) {
        throw new UnsupportedOperationException();
    }
}
