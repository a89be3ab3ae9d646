/*
 * Hosts one child panel per child of the bound DisplayItem, stacked in a frame and shown one at a
 * time. The shown index is read from and saved to the "local_show_type" preference, and each panel
 * is created the first time its index is shown. Event-bus events switch the visible panel or
 * change the sort of the current one. Resume, pause, stop and scroll-to-header go only to the
 * current panel, while onRecycle tears down every created panel and leaves the bus.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.component.DisplayFragment;
import com.miui.player.component.MusicBaseFragment;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.Sorter;
import com.miui.player.phone.ui.StartFragmentHelper;
import com.miui.player.view.core.IScrollToHeader;

import java.util.ArrayList;
import java.util.List;

public class LocalSongRootCard extends BaseRelativeLayoutCard implements EventBus.DispatchedEventHandler, IScrollToHeader {

    @BindView(R.id.card_detail)
    protected FrameLayout mFrameContainer;
    @BindView(R.id.home)
    protected ImageView mHomeAsUp;
    @BindView(R.id.title)
    protected TextView mPanelTitle;
    @BindView(R.id.search_icon)
    protected ImageView mSearchIcon;

    /**
     * Index of the shown panel, also saved under "local_show_type" so the card reopens on the same
     * panel.
     */
    private int mCurrentShowIndex;

    /**
     * One slot per child item, null until that panel is first shown; inflateView pre-fills it so
     * showPanel can set by index.
     */
    private List<View> mChildView = new ArrayList<View>(4);

    /**
     * Sort options loaded at bind time; changeSort picks an entry by the index carried in the sort
     * event.
     */
    private List<Sorter.SortInfo> mSortInfoList;

    public LocalSongRootCard(Context context) {
        this(context, null);
    }

    public LocalSongRootCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalSongRootCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle bundle) {
        // Super binds the item first so getDisplayItem inside showPanel sees it, then the first
        // panel is built, then the card subscribes to bus events. Home and search views are
        // optional bindings, hence the null checks.
        super.onBindItem(item, position, bundle);
        inflateView(item, position);
        getDisplayContext().getEventBus().addDispatchedEventHandler(this);
        mSortInfoList = Sorter.getLocalSortInfoList(getContext());
        if (null != mHomeAsUp) {
            mHomeAsUp.setOnClickListener(mHeaderClickListener);
            // Auto-mirroring flips the home arrow in right-to-left layouts.
            mHomeAsUp.getDrawable().setAutoMirrored(true);
        }
        if(null != mSearchIcon) {
            mSearchIcon.setOnClickListener(mHeaderClickListener);
        }
    }

    private void inflateView(DisplayItem item, int position) {
        // With three children the list becomes [null, null, null]; null or empty children leave it
        // empty, and showPanel then returns at once.
        for (int i = 0; null != item.children && i < item.children.size(); ++i)
            mChildView.add(null);
        mCurrentShowIndex = PreferenceCache.get(getContext()).getInt("local_show_type", 0);
        showPanel(mCurrentShowIndex);
    }

    /**
     * An index past the last child is ignored: with 3 children, index 3 changes neither state nor
     * the preference. Otherwise the panel is created if needed, the others hidden, the title set
     * and the new index saved with apply.
     */
    private void showPanel(int index) {
        List<DisplayItem> items = getDisplayItem().children;
        if (null == items || index >= items.size())
            return;

        View panel = mChildView.get(index);
        if (null == panel) { // create child panel
            // The view type comes from the child item's uiType; the panel is bound once, here,
            // with its own index, and later shows reuse it.
            panel = DisplayFactory.create(LayoutInflater.from(getContext()), this, items.get(index).uiType.getTypeId(), getDisplayContext());
            mFrameContainer.addView(panel);
            mChildView.set(index, panel);
            if (panel instanceof IDisplay)
                ((IDisplay) panel).bindItem(items.get(index), index, null);
        }

        pauseOrResumeChildren(index);

        if (null != mPanelTitle) {
            mPanelTitle.setText(items.get(index).title);
        }

        mCurrentShowIndex = index;
        PreferenceCache.get(getContext()).edit().putInt("local_show_type", mCurrentShowIndex).apply();
    }

    /**
     * Every other created IDisplay panel is made invisible, paused and stopped, and only the
     * selected one is shown and resumed; null slots are skipped.
     */
    private void pauseOrResumeChildren(int selectedIndex) {
        for (int i = 0; i < mChildView.size(); ++i) {
            View panel = mChildView.get(i);
            if (i != selectedIndex && null != panel && panel instanceof IDisplay) {
                panel.setVisibility(View.INVISIBLE);
                ((IDisplay) panel).pause();
                ((IDisplay) panel).stop();
            }
        }

        // Only resume show panel
        View panel = mChildView.get(selectedIndex);
        if (null != panel && panel instanceof IDisplay) {
            panel.setVisibility(View.VISIBLE);
            ((IDisplay) panel).resume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bounds check covers an empty mChildView, such as after onRecycle, in which case
        // nothing is forwarded.
        View panel = mCurrentShowIndex < mChildView.size() ? mChildView.get(mCurrentShowIndex) : null;
        if (panel instanceof IDisplay)
            ((IDisplay) panel).resume();
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        // Clearing the list afterwards means a later bind pads it afresh from the new item's
        // children.
        for (View panel : mChildView) {
            if (null != panel) {
                ((IDisplay) panel).recycle();
                mFrameContainer.removeView(panel);
            }
        }
        mChildView.clear();
        getDisplayContext().getEventBus().removeDispatchedEventHandler(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        View panel = mCurrentShowIndex < mChildView.size() ? mChildView.get(mCurrentShowIndex) : null;
        if (panel instanceof IDisplay)
            ((IDisplay) panel).pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        View panel = mCurrentShowIndex < mChildView.size() ? mChildView.get(mCurrentShowIndex) : null;
        if (panel instanceof IDisplay)
            ((IDisplay) panel).stop();
    }

    /**
     * Acts only when the current panel is a LoaderContainer whose recycler view listens for sort
     * changes; which indexes mSortInfoList, and the descending flag is derived from that entry's
     * filter.
     */
    private void changeSort(int which) {
        View panel = mCurrentShowIndex < mChildView.size() ? mChildView.get(mCurrentShowIndex) : null;
        if (panel instanceof LoaderContainer) {
            LoaderRecyclerView recyclerView = ((LoaderContainer) panel).getRecyclerView();
            if (recyclerView instanceof FilterSortCard.OnSortChangedListener) {
                ((FilterSortCard.OnSortChangedListener) recyclerView).onSortChanged(mSortInfoList.get(which).filter,
                        Sorter.isSortDesc(mSortInfoList.get(which).filter));
            }
        }
    }

    @Override
    public boolean handle(String eventName, Object extra) {
        // Both events need an Integer extra, anything else is ignored; the sort event returns
        // true, while a view-type event switches panels and then returns false.
        if ("dispatched_event_change_local_sort".equals(eventName) && extra instanceof Integer) {
            changeSort((Integer) extra);
            return true;
        }
        if ("dispatched_event_change_view_type".equals(eventName) && extra instanceof Integer) {
            showPanel((int) extra);
        }
        return false;
    }

    @Override
    public void scrollToHeader() {
        View panel = mCurrentShowIndex < mChildView.size() ? mChildView.get(mCurrentShowIndex) : null;
        if (panel instanceof IScrollToHeader) {
            ((IScrollToHeader) panel).scrollToHeader();
        }
    }

    /**
     * Shared by the home and search icons and chosen by view id: home asks the hosting fragment to
     * go back, search opens the search fragment from it.
     */
    private View.OnClickListener mHeaderClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.home:
                    ((MusicBaseFragment) getDisplayContext().getFragment()).pressBack();
                    break;
                case R.id.search_icon:
                    StartFragmentHelper.startSearchFragment((DisplayFragment) getDisplayContext().getFragment(), true);
                    break;
            }
        }
    };
}
