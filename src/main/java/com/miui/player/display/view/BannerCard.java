/*
 * Shows the bound item's banner children in a cycling pager that advances itself on the
 * main-thread handler and shrinks pages next to the centre one. onBindItem filters the children
 * into mBannerItems, builds a BannerAdapter and restores the page from the static sBannerPosition.
 * It also requests native ads for two position ids, first from the fragment-scoped AdViewModel
 * cache and then from GlobalAdLoader. When an ad arrives (onAdUpdate) or a partial update replaces
 * children, the affected indexes are queued in mInsertPosition, and insertAd applies them only
 * while the pager is idle. Lifecycle calls start or stop the loop and are forwarded to child
 * displays, and registered BannerCardListeners hear about bind and recycle.
 */
package com.miui.player.display.view;

import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.parser.BucketParser;
import com.miui.player.recommend.AdViewModel;
import com.miui.player.recommend.GlobalAdHelper;
import com.miui.player.recommend.GlobalAdLoader;
import com.miui.player.stat.TrackEventHelper;
import com.miui.player.view.SeekBarIndicator;
import com.miui.player.view.core.CycleViewPager;
import com.miui.player.view.core.PagerAdapter;
import com.miui.player.view.core.ViewPager;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.RemoteConfigHelper;

import java.util.ArrayList;
import java.util.List;

public class BannerCard extends BaseFrameLayoutCard {
    private static final String TAG = "BannerCard";
    private static final int MSG_LOOP_BANNER = 0;
    /**
     * Default delay between automatic page advances, used whenever the current page's stay_time
     * parameter is 0.
     */
    private static final int LOOP_INTERVAL = 5000; // 毫秒
    /**
     * Width and height of the aspect ratio that onMeasure forces on the card's height.
     */
    private static final int HUNGAMA_BANNER_WIDTH = 924;
    private static final int HUNGAMA_BANNER_HEIGHT = 520;

    @BindView(R.id.view_pager)
    CycleViewPager mViewPager;
    @BindView(R.id.page_indicator)
    SeekBarIndicator mPagerIndicator;
    /**
     * Static, so all BannerCard instances share it. onRecycle saves the pager's real index here
     * and onBindItem restores it, so a rebound card reopens on the last page shown.
     */
    private static int sBannerPosition;
    /**
     * Indexes into the filtered banner list that are waiting to be inserted into the pager. Null
     * means nothing is pending, and insertAd resets it to null after applying it.
     */
    private List<Integer> mInsertPosition;

    private BannerAdapter mAdapter = null;
    private boolean mIsLooping = false;
    /**
     * The filtered children currently shown. The adapter, the page-change listener and the loop
     * handler all index into this list.
     */
    private List<DisplayItem> mBannerItems = new ArrayList<>();

    public BannerCard(Context context) {
        this(context, null);
    }

    public BannerCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the height spec is replaced. For example, a width of 1080 with a spacing of 24
        // gives 1032, and 1032 * 520 / 924 gives an exact height of 580 in integer division, while
        // the width spec passes through unchanged.
        int spacing = getResources().getDimensionPixelSize(R.dimen.banner_padding);
        int width = MeasureSpec.getSize(widthMeasureSpec) - spacing * 2;
        int height = width * HUNGAMA_BANNER_HEIGHT / HUNGAMA_BANNER_WIDTH;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean isResumed() {
        return mDisplayHelper.isResumed();
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle reuseBundle) {
        // With nothing to show, pending insertions are dropped and the listeners and adapter are
        // detached, so no stale pages or callbacks remain.
        if (item == null || item.children == null || item.children.isEmpty()) {
            if (mInsertPosition != null) {
                mInsertPosition.clear();
                mInsertPosition = null;
            }
            mViewPager.clearOnPageChangeListeners();
            mViewPager.setAdapter(null);
            return;
        }

        mViewPager.setPageTransformer(false, new ScaleTransformer());
        mBannerItems = getBannerDisplayItems(item);
        // Clamps the saved page to the new list. For example, a saved 4 with 3 items becomes 2,
        // and a list that filters down to empty gives max(0, -1) = 0.
        if (sBannerPosition >= mBannerItems.size()) {
            sBannerPosition = Math.max(0, mBannerItems.size() - 1);
        }
        mAdapter = new BannerAdapter(mBannerItems);
        mViewPager.setAdapter(mAdapter, sBannerPosition);
        mPagerIndicator.setIndicatorCount(mBannerItems.size());
        mPagerIndicator.setIndicatorIndex(sBannerPosition);

        // A new listener is added on every bind. onRecycle and the empty-item branch clear the
        // listeners, which keeps them from stacking up.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mPagerIndicator.setIndicatorIndex(position);
                // Auto-advance runs with mIsLooping true, while dragging calls stopLoop first, so
                // only pages the user swipes to are counted. An out-of-range position passes a
                // null item to the stat helper.
                if (!mIsLooping) {
                    DisplayItem displayItem = (mBannerItems.size() > position ? mBannerItems.get(position) : null);
                    TrackEventHelper.DisplayItemStatInfo displayItemStatInfo = TrackEventHelper.getDisplayItemStatInfo(displayItem);
                    if (displayItemStatInfo != null) {
                        MusicTrackEvent.buildCount("swipe", displayItemStatInfo.statTo)
                            .setCategory(displayItemStatInfo.category)
                            .putAll(JSON.toJSONObject(displayItemStatInfo.json))
                            .apply();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // On idle, queued ad pages are inserted before the loop restarts, so
                    // insertions never happen in the middle of a drag.
                    case ViewPager.SCROLL_STATE_IDLE:
                        insertAd();
                        startLoop();
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                    case 3:
                        stopLoop();
                        break;
                    default:
                        break;
                }

            }
        });

        BannerCardListenerManager.dispatchOnBindItem(this);
        // Ads are requested only when the remote config "banner_ad_param" exists. Each of the two
        // position ids is requested only if no filtered child already carries a loaded ad with
        // that tag.
        BucketParser.BannerAdConfig config = RemoteConfigHelper.getObject("banner_ad_param", BucketParser.BannerAdConfig.class);
        if (config != null) {
            boolean hasAdBanner8 = false;
            boolean hasAdBanner9 = false;
            for (DisplayItem child : mBannerItems) {
                if (child.nativeAd != null && TextUtils.equals(child.mAdTagId, "1.310.1.8")) {
                    hasAdBanner8 = true;
                }

                if (child.nativeAd != null && TextUtils.equals(child.mAdTagId, "1.310.1.9")) {
                    hasAdBanner9 = true;
                }
            }

            if (!hasAdBanner8) {
                getOrLoadAd("1.310.1.8");
            }
            if (!hasAdBanner9) {
                getOrLoadAd("1.310.1.9");
            }
        }
    }

    /**
     * Looks in the AdViewModel map, which is scoped to the fragment and so outlives this card's
     * bindings. On a miss it takes the loader's ready ad and stores it with a null view. If there
     * is still no ad, mAdLoadListener is registered to wait; otherwise onAdUpdate applies the ad
     * at once.
     */
    private void getOrLoadAd(String positionId) {
        ViewModelProvider provider = ViewModelProviders.of(getDisplayContext().getFragment());
        AdViewModel viewModel = provider.get(AdViewModel.class);
        ArrayMap<String, Pair<View, INativeAd>> map = viewModel.getAdMap();
        Pair<View, INativeAd> pair = map.get(positionId);
        INativeAd nativeAd = null;
        if (pair == null) {
            nativeAd = GlobalAdLoader.getInstance().getNativeAd(positionId);
            if (nativeAd != null) {
                pair = new Pair<>(null, nativeAd);
                map.put(positionId, pair);
            }
        } else {
            nativeAd = pair.second;
        }

        if (nativeAd == null) {
            GlobalAdLoader.getInstance().addLoadAdListener(positionId, mAdLoadListener);
        } else {
            onAdUpdate(positionId, nativeAd);
        }
    }

    @Override
    public void onRecycle() {
        if (mInsertPosition != null) {
            mInsertPosition.clear();
            mInsertPosition = null;
        }
        mViewPager.clearOnPageChangeListeners();

        // Registers null in place of mAdLoadListener for both ad position ids, the same call
        // onSuccess makes once a load finishes.
        GlobalAdLoader.getInstance().addLoadAdListener("1.310.1.8", null);
        GlobalAdLoader.getInstance().addLoadAdListener("1.310.1.9", null);

        // save state
        sBannerPosition = mViewPager.getRealPosition();
        BannerCardListenerManager.dispatchOnRecycle(this);

        // A resumed card is paused and stopped first, so the loop stops and the children get pause
        // and stop before they are recycled.
        if (mDisplayHelper.isResumed()) {
            pause();
            stop();
        }

        // Only direct children of this card that implement IDisplay are recycled.
        List<IDisplay> allDisplay = getAllDisplay();
        for (IDisplay display : allDisplay) {
            display.recycle();
        }
    }

    @Override
    public void onResume() {
        List<IDisplay> allDisplay = getAllDisplay();
        for (IDisplay display : allDisplay) {
            display.resume();
        }
        // The loop starts after the children resume.
        startLoop();
    }

    @Override
    public void onPause() {
        // The loop is stopped before the children pause, so no advance fires while they are
        // paused.
        stopLoop();
        List<IDisplay> allDisplay = getAllDisplay();
        for (IDisplay display : allDisplay) {
            display.pause();
        }
    }

    @Override
    public void onStop() {
        List<IDisplay> allDisplay = getAllDisplay();
        for (IDisplay display : allDisplay) {
            display.stop();
        }
    }

    @Override
    public boolean onPartialUpdate(DisplayItem item, int position, List<DisplayPayload> payloadList) {
        // The update is accepted only when every payload is a Replace of a direct child of item.
        // Any other payload rejects the whole batch with false before anything changes.
        if (payloadList == null || payloadList.size() == 0) {
            // do not support
            return false;
        }
        for (DisplayPayload payload : payloadList) {
            if (payload.mOp != DisplayPayload.Op.Replace) {
                return false;
            }
            if (payload.mDisplayItem.parent != item) {
                return false;
            }
        }

        // Indexes are computed against the current filtered list. A replaced child that is still
        // filtered out, such as an ad banner without an ad, matches nothing and queues nothing.
        List<DisplayItem> oldItems = getBannerDisplayItems(getDisplayItem());
        for (DisplayPayload payload : payloadList) {
            DisplayItem target = payload.mDisplayItem;
            if ("stub".equals(target.uiType.type) || "invisible".equals(target.uiType.type)) {
                continue;
            }
            for (int i = 0; i < oldItems.size(); i++) {
                DisplayItem old = oldItems.get(i);
                if (old == target) {
                    if (mInsertPosition == null) {
                        mInsertPosition = new ArrayList<>();
                    }
                    mInsertPosition.add(i);
                }
            }
        }
        // An empty queue is collapsed to null, so insertAd's null check alone decides whether
        // there is work.
        if (mInsertPosition != null && mInsertPosition.isEmpty()) {
            mInsertPosition = null;
        }
        // If the pager is mid-scroll, the queue waits for the next SCROLL_STATE_IDLE in the
        // page-change listener.
        if (mViewPager.getScrollState() == ViewPager.SCROLL_STATE_IDLE) {
            insertAd();
        }

        return true;
    }

    /**
     * Fired by GlobalAdLoader for a position id. It stores the loaded ad in the shared AdViewModel
     * map and then shows it through onAdUpdate.
     */
    private GlobalAdLoader.NativeAdLoadListener mAdLoadListener =
            new GlobalAdLoader.NativeAdLoadListener() {
                @Override
                public void onSuccess(String positionId) {
                    // The listener is one-shot: it unregisters itself for this position before
                    // handling the result.
                    GlobalAdLoader.getInstance().addLoadAdListener(positionId, null);
                    MusicLog.i(TAG, " Ad loadAd success, positionId = " + positionId);
                    GlobalAdHelper.reportPV(positionId);

                    INativeAd nativeAd = GlobalAdLoader.getInstance().getNativeAd(positionId);
                    if (nativeAd == null) {
                        MusicLog.i(TAG, "ad " + positionId + " is null!");
                        return;
                    }

                    // update ad, show when it is ready.
                    ViewModelProvider provider = ViewModelProviders.of(getDisplayContext().getFragment());
                    AdViewModel viewModel = provider.get(AdViewModel.class);
                    ArrayMap<String, Pair<View, INativeAd>> arrayMap = viewModel.getAdMap();
                    Pair<View, INativeAd> pair = arrayMap.get(positionId);

                    // If the cached entry holds a different ad, the old ad's view is unregistered
                    // and replaced by the new ad with a null view. The same ad leaves the entry
                    // untouched.
                    if (pair != null && pair.second != null) {
                        if (pair.second != nativeAd) {
                            pair.second.unregisterView();
                            arrayMap.remove(positionId);
                            arrayMap.put(positionId, new Pair<View, INativeAd>(null, nativeAd));
                        }
                    } else {
                        arrayMap.put(positionId, new Pair<View, INativeAd>(null, nativeAd));
                    }
                    BannerCard.this.onAdUpdate(positionId, nativeAd);
                }

                @Override
                public void onFailed(String positionId) {
                    MusicLog.i(TAG, " Ad loadAd fail, positionId = " + positionId);
                }
            };

    /**
     * Sets the ad on the first unfiltered child with a matching tag, then recomputes the filtered
     * list, which now includes that child, and queues its index. For example, children [A, ad(no
     * ad yet), B] filter to [A, B]; once the ad is set they filter to [A, ad, B], and index 1 is
     * queued.
     */
    private void onAdUpdate(String positionId, INativeAd nativeAd) {
        MusicLog.i(TAG, "onAdUpdate, positionId: " + positionId);
        List<DisplayItem> changedItems = getDisplayItem().children;
        for (DisplayItem displayItem : changedItems) {
            if (TextUtils.equals(positionId, displayItem.mAdTagId)) {
                displayItem.nativeAd = nativeAd;
                break;
            }
        }

        changedItems = getBannerDisplayItems(getDisplayItem());
        for (int i = 0; i < changedItems.size(); i++) {
            if (TextUtils.equals(positionId, changedItems.get(i).mAdTagId)) {
                if (mInsertPosition == null) {
                    mInsertPosition = new ArrayList<>();
                }
                mInsertPosition.add(i);
                break;
            }
        }
        // If no child carries the tag, nothing is queued and the queue stays null.
        if (mInsertPosition != null && mInsertPosition.isEmpty()) {
            mInsertPosition = null;
        }

        if (mViewPager.getScrollState() == ViewPager.SCROLL_STATE_IDLE) {
            insertAd();
        }
    }

    /**
     * Points the adapter at the refreshed list, then lets the pager insert the queued indexes. The
     * page index the pager returns drives the indicator. mAdapter is the one created in
     * onBindItem.
     */
    private void insertAd() {
        if (mInsertPosition != null) {
            mBannerItems = getBannerDisplayItems(getDisplayItem());
            mAdapter.setDate(mBannerItems);
            int target = mViewPager.insertItem(mInsertPosition);
            mPagerIndicator.setIndicatorCount(mBannerItems.size());
            mPagerIndicator.setIndicatorIndex(target);
            mInsertPosition.clear();
            mInsertPosition = null;
        }
    }

    //-- util methods
    private List<IDisplay> getAllDisplay() {
        // Builds a new list on each call from the direct children that implement IDisplay.
        List<IDisplay> allDisplay = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof IDisplay) {
                allDisplay.add((IDisplay) child);
            }
        }
        return allDisplay;
    }

    //-- handler and loop start
    protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each tick advances only if the card is resumed, looping and non-empty. A detached
            // pager (no window token) skips the advance but still schedules the next tick. The
            // delay comes from the current page's stay_time; for example, 3000 gives 3000 ms and 0
            // gives LOOP_INTERVAL.
            switch (msg.what) {
                case MSG_LOOP_BANNER:
                    if (isResumed() && mIsLooping && !mBannerItems.isEmpty()) {
                        if (mViewPager.getWindowToken() != null) {
                            mViewPager.setNextItem();
                        }

                        long stayTime = mBannerItems.get(mViewPager.getRealPosition()).uiType.getParamInt("stay_time");
                        sendEmptyMessageDelayed(MSG_LOOP_BANNER, stayTime == 0 ? LOOP_INTERVAL : stayTime);
                    }
                    break;
            }
        }
    };

    /**
     * The hasMessages check keeps onResume and the idle callback, which both call this, from
     * starting two tick chains at once.
     */
    public void startLoop() {
        mIsLooping = true;
        if (!mHandler.hasMessages(MSG_LOOP_BANNER) && !mBannerItems.isEmpty()) {
            long stayTime = mBannerItems.get(mViewPager.getRealPosition()).uiType.getParamInt("stay_time");
            long loopInterval =  stayTime == 0 ? LOOP_INTERVAL : stayTime;
            mHandler.sendEmptyMessageDelayed(MSG_LOOP_BANNER, loopInterval);
        }
    }

    /**
     * Removing the pending message ends the chain, and clearing the flag stops a tick already
     * being handled from rescheduling.
     */
    public void stopLoop() {
        mHandler.removeMessages(MSG_LOOP_BANNER);
        mIsLooping = false;
    }

    private int getRealPosition(int position) {
        return position % mViewPager.getAdapter().getCount();
    }

    /**
     * Scales pages linearly from 1.0 at the centre to MIN_SCALE at one page away, and holds
     * MIN_SCALE beyond that. For example, -0.5 gives 0.975 and 0.4 gives 0.98.
     */
    class ScaleTransformer implements CycleViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.95f;

        @Override
        public void transformPage(View page, float position) {
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setScaleX(MIN_SCALE);
                page.setScaleY(MIN_SCALE);

            } else if (position <= 0) { // [-1,0]
                float factor = position * 0.05f + 1.0f;
                page.setScaleX(factor);
                page.setScaleY(factor);

            } else if (position <= 1) { // (0,1]
                float factor = 1.0f - position * 0.05f;
                page.setScaleX(factor);
                page.setScaleY(factor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setScaleX(MIN_SCALE);
                page.setScaleY(MIN_SCALE);
            }
        }
    }

    /**
     * Holds the list reference it is given. setDate only swaps that reference, so the pager must
     * be told separately, which insertAd does through insertItem.
     */
    private class BannerAdapter extends PagerAdapter {

        private List<DisplayItem> mItems;

        public BannerAdapter(List<DisplayItem> items) {
            mItems = items;
        }

        public void setDate(List<DisplayItem> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a fresh display, created by DisplayFactory from the item's type id
            // and bound with the page index.
            DisplayItem displayItem = mItems.get(position);
            View view = DisplayFactory.create(LayoutInflater.from(container.getContext()), container,
                    displayItem.uiType.getTypeId(), mDisplayHelper.getDisplayContext());
            IDisplay display = (IDisplay) view;
            display.bindItem(displayItem, position, null);

            // only the page currently shown is resumed
            if (mDisplayHelper.isResumed() && position == mViewPager.getRealPosition()) {
                display.resume();
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only removes the page view from the container.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Keeps the children in their original order but drops stub and invisible ones. For example,
     * [stub, A, ad without an ad, B] gives [A, B].
     */
    private List<DisplayItem> getBannerDisplayItems(DisplayItem displayItem) {
        List<DisplayItem> list = new ArrayList<>();
        for (DisplayItem item : displayItem.children) {
            if ("stub".equals(item.uiType.type) || "invisible".equals(item.uiType.type)) {
                continue;
            }
            // ad banners are shown only once their ad is loaded
            if ("cell_banneritem_ad".equals(item.uiType.type) && item.nativeAd == null) {
                continue;
            }
            list.add(item);
        }
        return list;
    }

    /**
     * A single process-wide listener list. Listeners stay until they are removed, are called in
     * the order they were added, and a listener added twice is called twice.
     */
    public static class BannerCardListenerManager {
        private final List<BannerCardListener> mBannerChangeListeners = new ArrayList<>();
        private static final BannerCardListenerManager sInstance = new BannerCardListenerManager();

        private BannerCardListenerManager() {
        }

        private void addListener(BannerCardListener listener) {
            mBannerChangeListeners.add(listener);
        }

        private void removeListener(BannerCardListener listener) {
            mBannerChangeListeners.remove(listener);
        }

        public static void addBannerCardListener(BannerCardListener listener) {
            sInstance.addListener(listener);
        }

        public static void removeBannerCardListener(BannerCardListener listener) {
            sInstance.removeListener(listener);
        }

        private static void dispatchOnBackgroundChange(int index) {
            for (BannerCardListener listener : sInstance.mBannerChangeListeners) {
                listener.onBackgroundChange(index);
            }
        }

        private static void dispatchOnBindItem(BannerCard bannerCard) {
            for (BannerCardListener listener : sInstance.mBannerChangeListeners) {
                listener.onBindItem(bannerCard);
            }
        }

        private static void dispatchOnRecycle(BannerCard bannerCard) {
            for (BannerCardListener listener : sInstance.mBannerChangeListeners) {
                listener.onRecycle(bannerCard);
            }
        }
    }

    public interface BannerCardListener {
        void onBackgroundChange(int index);

        void onBindItem(BannerCard bannerCard);

        void onRecycle(BannerCard bannerCard);
    }

    /**
     * Does nothing for every callback, so a subclass overrides only what it needs.
     */
    public static class SimpleBannerCardListener implements BannerCardListener {

        @Override
        public void onBackgroundChange(int index) {
        }

        @Override
        public void onBindItem(BannerCard bannerCard) {

        }

        @Override
        public void onRecycle(BannerCard bannerCard) {
        }
    }
}
