/*
 * Base for list cells that show one native ad, which the user can close. Like the banner cell, it
 * keeps (view, ad) pairs in the fragment's AdViewModel map keyed by getAdPlaceId. When no ad is
 * ready, it registers mAdLoadListener with GlobalAdLoader. On success the listener stores the ad
 * and asks the adapter to rebind this row, and that rebind inflates the view. The close button
 * marks the item closed, removes it from the adapter's raw items and clears the ad. Subclasses
 * supply the place id, the ad view, the shown height and how that view is added and removed.
 */
package com.miui.player.display.view.cell;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseFrameLayoutCard;
import com.miui.player.display.view.DisplayRecyclerView;
import com.miui.player.display.view.LoaderRecyclerView;
import com.miui.player.recommend.AdViewModel;
import com.miui.player.recommend.GlobalAdHelper;
import com.miui.player.recommend.GlobalAdLoader;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.music.util.MusicLog;

public abstract class BaseAdListItem extends BaseFrameLayoutCard implements View.OnClickListener{
    protected static final String TAG = "BaseAdListItem";

    /**
     * Registered per place id. onSuccess replaces it with a null listener, so it fires at most
     * once per registration.
     */
    private GlobalAdLoader.NativeAdLoadListener mAdLoadListener = new GlobalAdLoader.NativeAdLoadListener() {
        @Override
        public void onSuccess(String positionId) {
            GlobalAdLoader.getInstance().addLoadAdListener(positionId, null);
            MusicLog.i(TAG, "Ad loaded success positionId = " + positionId);
            // report pv
            GlobalAdHelper.reportPV(positionId);

            // The ad is fetched with this cell's own place id, not with the positionId passed in.
            INativeAd nativeAd = GlobalAdLoader.getInstance().getNativeAd(getAdPlaceId());
            if (nativeAd == null) {
                return;
            }
            ArrayMap<String, Pair<View, INativeAd>> adMap = ViewModelProviders.of(getDisplayContext().getFragment()).get(AdViewModel.class).getAdMap();
            Pair<View, INativeAd> p = adMap.get(getAdPlaceId());
            // If there is no pair yet, (null, ad) is stored. If the pair holds a different ad, the
            // old ad's view is unregistered and the pair is replaced with (null, ad), so the next
            // bind inflates a fresh view. If it is the same ad, the pair and any cached view are
            // left alone.
            if (p == null || p.second == null){
                adMap.put( getAdPlaceId(), new Pair<View, INativeAd>(null, nativeAd));
            } else if (p.second != nativeAd) {
                p.second.unregisterView();
                adMap.remove( getAdPlaceId());
                adMap.put( getAdPlaceId(), new Pair<View, INativeAd>(null, nativeAd));
            }

            // Tells the adapter this row changed, so onBindItem runs again and now finds the ad.
            showSelfWithAnim(true);
        }

        @Override
        public void onFailed(String positionId) {
            MusicLog.i(TAG, "Ad loaded fail positionId = " + positionId);
        }
    };

    public BaseAdListItem(Context context) {
        this(context, null);
    }

    public BaseAdListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseAdListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(final DisplayItem item, int position, Bundle bundle) {
        super.onBindItem(item,position,bundle);
        // The cell is hidden first, so a reused cell never keeps a visible height while no ad is
        // ready.
        setAdViewVisible(false);
        // A closed item stays hidden and registers no load listener.
        if (item.isAdClose) {
            MusicLog.i(TAG, "Ad:" + getAdPlaceId() + " is closed, return.");
            return ;
        }

        INativeAd iNativeAd = null;
        ArrayMap<String, Pair<View, INativeAd>> adDataMap = ViewModelProviders.of(getDisplayContext().getFragment()).get(AdViewModel.class).getAdMap();
        Pair<View, INativeAd> pair = adDataMap.get(getAdPlaceId());
        if(pair == null) {
            iNativeAd = GlobalAdLoader.getInstance().getNativeAd(getAdPlaceId());
            if (iNativeAd != null) {
                pair = new Pair<View, INativeAd>(null, iNativeAd);
                adDataMap.put(getAdPlaceId(), pair);
            }
        } else {
            iNativeAd = pair.second;
        }

        // With no ad yet, the cell waits for mAdLoadListener instead of showing anything.
        if (iNativeAd == null) {
            // iNativeAd is null
            GlobalAdLoader.getInstance().addLoadAdListener(getAdPlaceId(), mAdLoadListener);
        } else {
            createAdView(adDataMap, pair);
            setAdViewVisible(true);
        }
    }

    public void createAdView(ArrayMap<String, Pair<View, INativeAd>> adDataMap, Pair<View, INativeAd> pair) {
        View childView = null;
        if(pair == null || pair.second == null) {
            return;
        }
        INativeAd iNativeAd = pair.second;
        if(pair.first !=null){
            childView = pair.first;
            GlobalAdHelper.setAdImageUrl(childView,this, iNativeAd);
        }else {
            childView = getAdView(iNativeAd);
            adDataMap.put(getAdPlaceId(), new Pair<View, INativeAd>(childView, iNativeAd));
        }
        // Every layout returned by getAdView must contain R.id.close, because the listener is set
        // here without a null check.
        View closeView = childView.findViewById(R.id.close);
        closeView.setOnClickListener(this);
        // This cell's old ad views are removed before the new or reused view is attached.
        removeAdView();
        // A cached view may still belong to another cell. This is logged and the view is detached,
        // because adding a view that already has a parent throws.
        if(childView.getParent()!=null) {
            String errMsg =  AdViewModel.getAdDataInfo(adDataMap) + " adListAdView: " + getClass().getSimpleName() + ", parent:" + childView.getParent().getClass().getName();
            Crashlytics.logException(new Throwable(errMsg));
            MusicLog.w(TAG, errMsg);

            ((ViewGroup) childView.getParent()).removeView(childView);
        }
        addAdView(childView);
    }

    abstract protected void removeAdView();

    abstract protected void addAdView(View childView);

    @Override
    public void onClick( View v) {
        // The only click listener this class sets is on the ad's close button.
        if (getDisplayItem() == null) {
            MusicLog.e(TAG, "Error, try to close Ad, getDisplayItem is null!");
            return ;
        }

        // The isAdClose flag makes a second close click do nothing. onBindItem,
        // refreshAdViewVisibility and onRecycle also read this flag.
        if (getDisplayItem().isAdClose) {
            return ;
        } else {
            getDisplayItem().isAdClose = true;
        }

        // The row is removed from the adapter before the ad views are cleared.
        showSelfWithAnim(false);
        clearAd();
    }

    public void clearAd() {
        // Drops any pending load listener, so a late load cannot show this row again.
        GlobalAdLoader.getInstance().addLoadAdListener(getAdPlaceId(), null);

        View closeButton = findViewById(R.id.close);
        if(closeButton != null){
            closeButton.setOnClickListener(null);
        }
        removeAdView();
    }

    abstract protected View getAdView(INativeAd iNativeAd);
    abstract protected String getAdPlaceId();

    /**
     * Assumes layout params are already set. Hiding sets the height to 1px together with GONE, and
     * showing restores the subclass's getItemHeight.
     */
    private void setAdViewVisible(boolean isShow) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (isShow) {
            lp.height = getItemHeight();
            setVisibility(View.VISIBLE);
        } else {
            lp.height = 1;
            setVisibility(View.GONE);
        }
    }

    abstract protected int getItemHeight() ;
    private void refreshAdViewVisibility() {
        // True unless the loader reports this place id as blocked.
        boolean adLoaded =  !GlobalAdLoader.getInstance().isNativeAdBlocked(getAdPlaceId());
        ArrayMap<String, Pair<View, INativeAd>> adDataMap = ViewModelProviders.of(getDisplayContext().getFragment()).get(AdViewModel.class).getAdMap();
        Pair<View, INativeAd> pair = adDataMap.get(getAdPlaceId());
        // The cell is visible only when the ad is not blocked, a view has been created for it, and
        // the user has not closed it.
        if (adLoaded && pair != null && pair.first != null && pair.second != null
                && getDisplayItem().isAdClose == false) {
            setAdViewVisible(true);
        } else {
            // blocked, missing or closed ad: collapse to 1px and hide
            setAdViewVisible(false);
        }
    }

    @Override
    public void onRecycle() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Reports a cell that has no children at recycle time although it was shown at full height
        // with an open ad.
        if(getChildCount() == 0 && getDisplayItem() != null && getDisplayItem().isAdClose == false && lp != null && lp.height == getItemHeight()) {
            ArrayMap<String, Pair<View, INativeAd>> adMap = ViewModelProviders.of(getDisplayContext().getFragment()).get(AdViewModel.class).getAdMap();
            Pair<View, INativeAd> p = adMap.get(getAdPlaceId());
            String errMsg =   "When onRecycle found: " + this + " blank; adPlaceId:" + getDisplayItem().mAdTagId  + "; pair in ViewModel:" + p;
            Crashlytics.logException(new Throwable(errMsg));
            MusicLog.w(TAG, errMsg);
        }
        super.onRecycle();
        // Runs after super.onRecycle. It releases the listener and the ad views but keeps the map
        // pair for the next bind.
        clearAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visibility is checked again on resume, since the blocked state or the close flag may
        // have changed in the meantime.
        refreshAdViewVisibility();
    }

    private void showSelfWithAnim(boolean isShowAdCard) {
        DisplayRecyclerView.DisplayAdapter adapter = getAdapter();
        if(adapter == null) {
            return ;
        }

        // The result is -1 when the adapter has no raw items or this item is not among their
        // children, and in that case nothing is notified.
        int position = getCurrPosition(adapter);
        if (position == -1) {
            return;
        }

        if (isShowAdCard == true) {
            MusicLog.i(TAG, "addSelfWithAnim " + " position = " +position);
            adapter.notifyRawItemChanged( position);
        } else {
            MusicLog.i(TAG, "removeSelfWithAnim " + " position = " +position);
            // Remove the item from the data and notify its removal, then refresh from its old
            // position to the end, since later items move up by one.
            DisplayItem parentDisplayItem = adapter.getRawItems();
            parentDisplayItem.children.remove(getDisplayItem());
            adapter.notifyRawItemRemoved(position);
            // For example, removing position 3 from 10 children: if getItemCount then returns 9,
            // items 3 through 8 (a count of 6) are refreshed.
            if (position < adapter.getItemCount()) {
                adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position);
            }
        }
    }

    private DisplayRecyclerView.DisplayAdapter getAdapter() {
        DisplayRecyclerView.DisplayAdapter adapter = null;
        // An adapter is returned only when the parent is a LoaderRecyclerView, and otherwise it is
        // null, so no notification happens.
        if(getParent() != null && ((getParent()) instanceof LoaderRecyclerView)){
            LoaderRecyclerView recyclerView = ((LoaderRecyclerView) getParent());
            adapter = recyclerView.getAdapter();
        }
        return adapter;
    }

    private int getCurrPosition(DisplayRecyclerView.DisplayAdapter adapter) {
        if (adapter == null) {
            return -1;
        }
        DisplayItem parentDisplayItem = adapter.getRawItems();
        if(parentDisplayItem == null || parentDisplayItem.children == null) {
            return -1;
        }

        int position = -1;
        // A linear search using equals. The index is into the raw children list and is passed
        // straight to the adapter's notifyRaw methods.
        for (int index = 0;index < parentDisplayItem.children.size();index ++){
            DisplayItem child = parentDisplayItem.children.get(index);
            if (getDisplayItem().equals(child)) {
                position = index;
                break;
            }
        }
        return position;
    }

}
