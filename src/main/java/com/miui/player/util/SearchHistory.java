/*
 * Keeps a most-recent-first list of up to ten search keywords in a lazily created singleton,
 * loaded from a JSON array stored in a preference. add, remove and clear change the in-memory list
 * and notify listeners. Only clear writes the preference itself, so other edits reach storage only
 * when persist or persistIfNeeded is called. Every instance method is synchronized on the
 * instance.
 */
package com.miui.player.util;

import com.google.common.collect.Lists;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchHistory {

    public static interface ISearchHistoryChangedListener {
        void onClear();

        void onChange();

        void onRemove(String name, int position);
    }

    private static final String TAG = "SearchHistory";

    private static final String PREF_SEARHC_HISTORY = "search_history";

    private static final int HISTORY_SIZE = 10;

    private static SearchHistory sInstance;

    private final List<String> mKeywords = Lists.newLinkedList();

    /**
     * Set by every edit and checked by persist; it is never set back to false, so after the first
     * edit every persist call writes the list again.
     */
    private boolean mModified = false;

    private List<ISearchHistoryChangedListener> mListeners;

    /**
     * A missing preference or a null parse result leaves the list empty. Stored entries are taken
     * as they are, without trimming, capping or removing duplicates.
     */
    @SuppressWarnings("unchecked")
    private SearchHistory() {
        String value = PreferenceCache.getString(ApplicationHelper.instance().getContext(), PREF_SEARHC_HISTORY);
        if (value == null) {
            return;
        }
        List<String> keywords = JSON.parseArray(value, String.class);
        if (keywords != null) {
            mKeywords.addAll(keywords);
        }
    }

    /**
     * Creates the single instance lazily under the class lock, so the preference is first read on
     * first use.
     */
    public static synchronized SearchHistory get() {
        if (sInstance == null) {
            sInstance = new SearchHistory();
        }
        return sInstance;
    }

    /**
     * Does nothing if the history was never loaded.
     */
    public static synchronized void persistIfNeeded() {
        if (sInstance != null) {
            sInstance.persist();
        }
    }

    /**
     * Returns a read-only view of the live list, so it shows later edits rather than a snapshot.
     */
    public synchronized List<String> getAll() {
        return Collections.unmodifiableList(mKeywords);
    }

    /**
     * Trims the keyword, ignores it if empty, removes every existing copy, cuts the list from the
     * tail to at most nine entries and inserts the keyword at the front. For example, with ten
     * entries and no "jazz", the oldest entry is dropped and "jazz" becomes the first of ten. If
     * "jazz" was at position 5, it simply moves to the front.
     */
    public synchronized void add(String keyword) {
        if (keyword == null) {
            return;
        }
        keyword = keyword.trim();
        if (keyword.isEmpty()) {
            return;
        }

        // The list is marked dirty before the edits. remove(Object) drops one match per call, so
        // the loop below repeats until no copy remains.
        mModified = true;
        while (mKeywords.remove(keyword));
        while (mKeywords.size() >= HISTORY_SIZE) {
            mKeywords.remove(mKeywords.size() - 1);
        }
        mKeywords.add(0, keyword);
        if (mListeners != null) {
            for (ISearchHistoryChangedListener listener : mListeners) {
                listener.onChange();
            }
        }
    }

    /**
     * Unlike add and remove, clear persists at once, before the listeners are told.
     */
    public synchronized void clear() {
        mKeywords.clear();
        mModified = true;
        persist();
        if (mListeners != null) {
            for (ISearchHistoryChangedListener listener : mListeners) {
                listener.onClear();
            }
        }
    }

    public synchronized void persist() {
        if (!mModified) {
            return;
        }
        PreferenceCache.get(ApplicationHelper.instance().getContext()).edit()
                .putString(PREF_SEARHC_HISTORY, JSON.stringify(mKeywords)).apply();
    }

    public synchronized void addListener(ISearchHistoryChangedListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<SearchHistory.ISearchHistoryChangedListener>();
        }
        mListeners.add(listener);
    }

    /**
     * An empty list is kept here rather than reset to null.
     */
    public synchronized void removeListener(ISearchHistoryChangedListener listener) {
        if (mListeners == null) {
            MusicLog.e(TAG, "removeListener  mListeners is null");
            return;
        }
        boolean removeResult = mListeners.remove(listener);
        if (!removeResult) {
            MusicLog.e(TAG, "removeListener  fail to remove");
            return;
        }
    }

    /**
     * Looks up the position before removing, so listeners get the index the keyword had. Only the
     * first copy is removed, and the name must match exactly because it is not trimmed.
     */
    public synchronized void remove(String name) {
        int position = mKeywords.indexOf(name);
        if (position == -1) {
            MusicLog.e(TAG, "remove  the pass-in keyword invalid");
            return;
        }
        mKeywords.remove(name);
        mModified = true;
        if (mListeners != null) {
            for (ISearchHistoryChangedListener listener : mListeners) {
                listener.onRemove(name, position);
            }
        }
    }
}
