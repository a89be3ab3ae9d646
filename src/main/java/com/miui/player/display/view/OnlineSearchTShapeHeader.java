/*
 * Shows the tab group at the top of online search results and, below it, a set of child cards
 * fetched from a search URL. onBindItem reads the keyword and the correction flag from the item's
 * next_url and builds the tabs, and the first onResume starts the fetch. The fetch callback
 * rebuilds the child cards through update, which may replace the search key with a corrected one
 * and tell the listener. changeSearchKey cancels any fetch in flight, drops the current children
 * and fetches again for the new key. Pause, resume and recycle are passed on to every fetched
 * child, and onScroll moves those children by the scroll offset.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.android.volley.VolleyError;
import com.miui.player.R;
import com.miui.player.display.loader.DisplayItemFetcher;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.UIType;
import com.miui.player.view.core.ScrollHeaderLayout;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.List;

public class OnlineSearchTShapeHeader extends BaseLinearLayoutCard implements ScrollHeaderLayout.IScrollHeader, ScrollHeaderLayout.OnScrollListener {
    private static final String TAG = "OnlineSearchTShapeHeader";

    /**
     * URL of the current fetch, taken from the bound item at first and rebuilt by changeSearchKey.
     */
    String mUrl;

    /**
     * Trimmed keyword of the current search; update may replace it with the corrected keyword from
     * the hint cell.
     */
    String mSearchKey;

    /**
     * True unless the URL's isCor parameter is "false" in any letter case; when true, update may
     * apply a corrected keyword.
     */
    boolean mNeedCorrect;

    @BindView(R.id.tab_group)
    TabGroupCard mTabGroup;

    private IOnCorrectKeyListener mOnCorrectKeyListener;

    /**
     * Set once any response arrives, even a failed one, so onResume does not fetch again; only
     * onRecycle clears it.
     */
    boolean mHasFetchBest = false;

    private int mScrollTop;
    private int mScrollInit;
    private int mScrollBottom;

    /**
     * Cards built from the fetched item, kept in the same order as they were inserted into this
     * layout.
     */
    private List<IDisplay> mChildViews;

    DisplayItemFetcher mItemFetcher;

    /**
     * The first child whose UI type is cell_listitem_hint in the latest response, or null once the
     * children are removed.
     */
    private IDisplay mSearchHint;

    public OnlineSearchTShapeHeader(Context context) {
        super(context);
    }

    public OnlineSearchTShapeHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineSearchTShapeHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnCorrectKeyListener(IOnCorrectKeyListener listener) {
        mOnCorrectKeyListener = listener;
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle args) {
        super.onBindItem(item, position, args);
        initTabGroup(item);
        mUrl = item.next_url;
        Uri uri = Uri.parse(item.next_url);
        mSearchKey = uri.getQueryParameter("keyword");
        mSearchKey = mSearchKey != null ? mSearchKey.trim() : mSearchKey;
        // A missing parameter gives null, which never equals "false", so correction is on by
        // default: no isCor gives true and isCor=FALSE gives false.
        mNeedCorrect = !String.valueOf(false).equalsIgnoreCase(uri.getQueryParameter("isCor"));
    }

    private void initTabGroup(DisplayItem item) {
        // Tabs are built only when the item has a parent; without one the tab group keeps whatever
        // it already shows.
        if (item == null || item.parent == null) {
            return;
        }

        mTabGroup.clearAllTab();
        // The tabs are cleared before binding so they are not added twice when the card is bound
        // again, and the tab at the group's current index is then selected again.
        mTabGroup.bindItem(item, 0, null);

        int position = mTabGroup.getCurrentIndex();
        mTabGroup.selectTab(position);
    }

    private View createTab(String title) {
        View tab = LayoutInflater.from(getDisplayContext().getActivity()).inflate(R.layout.artist_page_tab, mTabGroup, false);
        ((TextView) tab.findViewById(R.id.text)).setText(title);
        return tab;
    }

    private String[] getTitles(DisplayItem item) {
        DisplayItem parent = item.parent;
        String[] titles = new String[parent.children.size()];
        for (int i = 0; i < parent.children.size(); ++i) {
            titles[i] = parent.children.get(i).title;
        }
        return titles;
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec, hSpec);
        if (mChildViews == null || mChildViews.size() == 0) {
            mScrollTop = 0;
        } else {
            // Negative by the height of everything below the tab group: with a 120 px tab group in
            // a 500 px header, the top is -380. With no fetched children it stays 0.
            mScrollTop = Math.min(0, mTabGroup.getMeasuredHeight() - getMeasuredHeight());
        }
    }

    @Override
    public int getScrollInit() {
        return mScrollInit;
    }

    @Override
    public int getScrollTop() {
        return mScrollTop;
    }

    @Override
    public int getScrollBottom() {
        return mScrollBottom;
    }

    @Override
    public void onScroll(int scrollY, int oldScrollY, int headerHeight, int headerOffset) {
        if (mChildViews != null) {
            for (IDisplay child : mChildViews) {
                ((View) child).setTranslationY(scrollY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume after binding or recycling starts the fetch. Children are then resumed
        // as well, since they exist only once a response has arrived.
        if (!mHasFetchBest) {
            startFetch();
        }
        if (mChildViews != null) {
            for (IDisplay child : mChildViews) {
                child.resume();
            }
        }
    }

    public void changeSearchKey(String searchKey, boolean needCorrect) {
        // An empty key, or the same key with the same correction flag, is ignored and the current
        // results stay as they are.
        if (TextUtils.isEmpty(searchKey)) {
            MusicLog.i(TAG, "changeSearchKey  the pass-in searchKey is empty");
            return;
        }
        if (TextUtils.equals(searchKey, mSearchKey) && needCorrect == mNeedCorrect) {
            MusicLog.i(TAG, "changeSearchKey  the pass-in searchKey is the same as the current one and needCorrect is the same");
            return;
        }

        // The running fetch is stopped first so that its callback cannot add stale children after
        // the new request starts.
        stopFetch();
        removeChildViews();

        mSearchKey = searchKey;
        mNeedCorrect = needCorrect;
        mUrl = OnlineSearchTShapeCard.createSearchBestUrl(mSearchKey, mNeedCorrect);

        startFetch();
    }

    private void startFetch() {
        mItemFetcher = new DisplayItemFetcher(mUrl);
        mItemFetcher.setCallback(new DisplayItemFetcher.DisplayItemFetcherCallback() {

            @Override
            public void onResponse(DisplayItem item, VolleyError error, DisplayItemFetcher fetcher) {
                // Marked as done even on failure, and a failed fetch also removes any cards left
                // from an earlier key.
                mHasFetchBest = true;
                if (item == null) {
                    MusicLog.e(TAG, "onResponse error");
                    removeChildViews();
                } else {
                    update(item);
                }
            }
        });
        mItemFetcher.start();
    }

    private void stopFetch() {
        if (mItemFetcher != null) {
            mItemFetcher.stop();
            mItemFetcher = null;
        }
    }

    @Override
    public void onPause() {
        // The fetch is stopped before pausing, so a response cannot rebuild the children while the
        // card is paused. Because mHasFetchBest stays false in that case, the next resume fetches
        // again.
        stopFetch();
        if (mChildViews != null) {
            for (IDisplay child : mChildViews) {
                child.pause();
            }
        }
        super.onPause();
    }

    @Override
    public void onRecycle() {
        // Cleared so that the next resume after a rebind fetches fresh results.
        mHasFetchBest = false;
        if (mChildViews != null) {
            for (IDisplay child : mChildViews) {
                child.recycle();
            }
        }
        super.onRecycle();
    }

    private void removeChildViews() {
        if (mChildViews != null) {
            for (IDisplay child : mChildViews) {
                // Each child is stopped and recycled before it is detached, and the hint reference
                // is dropped together with the list.
                child.stop();
                child.recycle();
                removeView((View) child);
            }
            mChildViews.clear();
            mSearchHint = null;
        }
    }

    private void update(DisplayItem displayItem) {
        removeChildViews();
        // An item with no children, or with null children, leaves the header without any fetched
        // cards.
        int size = displayItem.children == null ? 0 : displayItem.children.size();
        if (size == 0) {
            return;
        }

        if (mChildViews == null) {
            mChildViews = new ArrayList<>();
        }

        for (int i = 0; i < size; ++i) {
            DisplayItem item = displayItem.children.get(i);
            String type = item.uiType.type;
            int typeId = UIType.getTypeId(type);
            IDisplay child = (IDisplay) DisplayFactory.create(
                    LayoutInflater.from(getContext()), this, typeId, getDisplayContext());
            child.bindItem(item, 0, null);
            // Only the first hint cell is used. Its keyword replaces mSearchKey, and the listener
            // receives the old and new keys, but only when correction is on and the keyword is not
            // empty.
            if (mSearchHint == null && TextUtils.equals(type, "cell_listitem_hint")) {
                mSearchHint = child;
                if (mNeedCorrect) {
                    String correctKey = null;
                    if (item.data != null) {
                        correctKey = item.data.detail.getString("keyword");
                    }
                    if (!TextUtils.isEmpty(correctKey)) {
                        String originKey = mSearchKey;
                        mSearchKey = correctKey;
                        if (mOnCorrectKeyListener != null) {
                            mOnCorrectKeyListener.onCorrect(originKey, correctKey);
                        }
                    }
                }
            }
            mChildViews.add(child);
            // Inserted at index i, so the fetched cards take positions 0 to size-1, ahead of the
            // views already in this layout.
            addView((View) child, i);
        }

        // Cards created after onResume has already run would otherwise never be resumed.
        if (isResumed()) {
            for (IDisplay child : mChildViews) {
                child.resume();
            }
        }
    }

    /**
     * Receives the key that was searched and the corrected key that replaced it.
     */
    public interface IOnCorrectKeyListener {
        void onCorrect(String oldSearchKey, String newSearchKey);
    }
}
