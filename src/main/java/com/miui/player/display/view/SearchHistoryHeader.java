/*
 * A search-history header card. Its clear-all button empties the search history and records a
 * count event. On resume it fetches a DisplayItem from the bound item's next_url, and if that
 * item's type should show, it inserts a popular-keyword card above its other content. That child
 * card follows this card's resume, pause and recycle. A fetch still running is stopped on pause;
 * since mHasFetched is set only on a response or an empty URL, an interrupted fetch starts again
 * on the next resume.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.BindView;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.miui.player.R;
import com.miui.player.display.loader.DisplayItemFetcher;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.UIType;
import com.miui.player.stat.TrackEventHelper;
import com.miui.player.util.SearchHistory;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;

public class SearchHistoryHeader extends BaseLinearLayoutCard {
    private static final String TAG = "SearchHistoryHeader";
    @BindView(R.id.search_history_clear_all)
    View mClearAll;
    DisplayItemFetcher mItemFetcher;
    /**
     * Set once a response arrives, whether or not it failed, or when there is no URL; after that,
     * resume no longer fetches.
     */
    boolean mHasFetched = false;

    /**
     * The child card built from the fetched item; it is null until a showable response arrives and
     * again after recycle.
     */
    private IDisplay mPopularKeyCard;

    public SearchHistoryHeader(Context context) {
        this(context, null);
    }

    public SearchHistoryHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchHistoryHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle savedStates) {
        super.onBindItem(item, position, savedStates);
        // The listener is set again on every bind; setOnClickListener replaces the previous one.
        mClearAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchHistory.get().clear();
                JSONObject extras = TrackEventHelper.createBasicStat(null, 0, "search_history", "搜索历史");
                MusicTrackEvent.buildCount("clear_search_history", MusicTrackEvent.TO_ALL)
                        .setCategory("运营数据")
                        .putAll(extras).apply();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        if (!mHasFetched) {
            startFetch();
        }
        if (mPopularKeyCard != null) {
            mPopularKeyCard.resume();
        }
    }

    @Override
    public void onPause() {
        // Stopping the fetch here, before mHasFetched is set, means the next onResume starts it
        // again.
        stopFetch();
        if (mPopularKeyCard != null) {
            mPopularKeyCard.pause();
        }
        super.onPause();
    }

    @Override
    public void onRecycle() {
        removePopularKeyCard();
        super.onRecycle();
    }

    private void removePopularKeyCard() {
        if (mPopularKeyCard != null) {
            // The child is paused only if this card is resumed; it is recycled either way.
            if (isResumed()) {
                mPopularKeyCard.pause();
            }
            mPopularKeyCard.recycle();
            removeView((View) mPopularKeyCard);
            mPopularKeyCard = null;
        }
    }

    private void startFetch() {
        // An empty or null next_url marks the fetch as done, so it is never tried again for this
        // card.
        if (TextUtils.isEmpty(getDisplayItem().next_url)) {
            mHasFetched = true;
            MusicLog.i(TAG, "startFetch  do not load hot words because next_url is empty");
            return;
        }
        mItemFetcher = new DisplayItemFetcher(getDisplayItem().next_url);
        mItemFetcher.setCallback(new DisplayItemFetcher.DisplayItemFetcherCallback() {
            @Override
            public void onResponse(DisplayItem item, VolleyError error, DisplayItemFetcher imp) {
                // Set before the null check, so a failed fetch is not retried on later resumes.
                mHasFetched = true;
                if (item == null) {
                    MusicLog.e(TAG, "onResponse error");
                    return;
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

    private void update(DisplayItem item) {
        // Item types that should not show are ignored, leaving any existing card in place.
        // Otherwise, the old card is removed first, so there is never more than one. The title is
        // cleared before binding, and the new card goes in at index 0, above the clear-all
        // content. It is resumed only if this card is resumed, so the child's state matches its
        // parent.
        if (UIType.shouldShow(item.uiType)) {
            removePopularKeyCard();
            mPopularKeyCard = (IDisplay) DisplayFactory.create(LayoutInflater.from(getContext()), this, UIType.getTypeId(item.uiType.type), getDisplayContext());
            item.title = null;
            mPopularKeyCard.bindItem(item, 0, null);
            addView((View) mPopularKeyCard, 0);
            if (isResumed()) {
                mPopularKeyCard.resume();
            }
        }
    }
}
