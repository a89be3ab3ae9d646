/*
 * Frame card that holds a pager of display pages and, optionally, a decor view pinned to the
 * bottom, built from the item's first header. Binding builds one page config per child item,
 * selects the page whose path matches the item's next_url, and registers the card on the event
 * bus. When the decor contains a tab group, tabs and pager are kept in step in both directions.
 * Incoming activity view targets that point to one of the pages switch the pager to that page
 * instead of opening it. Lifecycle calls are forwarded to the direct children that are displays.
 */
package com.miui.player.display.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miui.player.R;
import com.miui.player.component.HybridUriCompact;
import com.miui.player.component.HybridUriParser;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.Subscription;
import com.miui.player.util.Decorator;
import com.miui.player.view.TabGroup;
import com.miui.player.view.core.DisplayViewPager;
import com.miui.player.view.core.IScrollToHeader;
import com.miui.player.view.core.PageConfigAdapter;
import com.miui.player.view.core.PagerAdapter;
import com.miui.player.view.core.ViewPager;
import com.xiaomi.music.util.MusicTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OverlayViewPagerCard extends BaseFrameLayoutCard implements EventBus.EventHandler {
    private static final String TAG = "OverlayViewPagerCard";

    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    private View mDecor;
    private TabGroup mTabs;
    /**
     * Moves the tab highlight to follow the pager. It is registered only while a decor with a tab
     * group is attached.
     */
    private final ViewPager.OnPageChangeListener mTabPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            mTabs.selectTab(position);
        }
    };

    public OverlayViewPagerCard(Context context) {
        this(context, null);
    }

    public OverlayViewPagerCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayViewPagerCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        MusicTrace.beginTrace(TAG, "initView");

        MusicTrace.beginTrace(TAG, "createPager");
        mViewPager = new DisplayViewPager(getContext());
        MusicTrace.endTrace();
        mViewPager.setId(R.id.view_pager);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mViewPager, lp);
        ((DisplayViewPager) mViewPager).setPagingEnabled(false);

        MusicTrace.endTrace();
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle args) {
        MusicTrace.beginTrace(TAG, "onBindItem");

        super.onBindItem(item, position, args);
        // An empty item tears the card down: no pages, no decor, and no event handling until a
        // non-empty item is bound.
        if ((item == null) || (item.children == null) || (item.children.isEmpty())) {
            setAdapter(null);
            mAdapter = null;
            setDecor(null);
            getDisplayContext().getEventBus().removeEventHandler(this);
            MusicTrace.endTrace();
            return;
        }

        getDisplayContext().getEventBus().addEventHandler(this);

        if (item.hasHeader()) {
            // Only the first header is used, and it becomes the bottom decor.
            buildDecor(item.headers.get(0));
        }

        List<DisplayItem> pagerItems = getPagerItems();
        DisplayPageConfig[] configs = new DisplayPageConfig[pagerItems.size()];
        for (int i = 0; i < configs.length; ++i) {
            configs[i] = new DisplayPageConfig(pagerItems.get(i), i,
                    mDisplayHelper, getDecorator(pagerItems.get(i)));
        }

        mAdapter = new PageConfigAdapter(DisplayItemUtils.ref(item), configs);
        setAdapter(mAdapter);

        int selected;
        // No next_url opens the first page. A URL that cannot be parsed, or one that matches no
        // page, gives -1, and the pager stays on the page the adapter starts with.
        if (TextUtils.isEmpty(item.next_url)) {
            selected = 0;
        } else {
            Uri targetUri = HybridUriParser.getDisplayUriFromUrl(item.next_url);
            selected = (targetUri == null) ? -1 : getSelectedPosition(targetUri, pagerItems);
        }
        if (selected >= 0) {
            setCurrentItem(selected, false);
        }
        MusicTrace.endTrace();
    }

    @Override
    public void onRecycle() {
        // Pause and stop are called only when the card is resumed, so children are not paused
        // twice before they are recycled.
        if (mDisplayHelper.isResumed()) {
            pause();
            stop();
        }
        // Only direct children that implement IDisplay are recycled, such as the decor; the pages
        // inside the pager are not reached this way.
        for (IDisplay display : getAllDisplay()) {
            display.recycle();
        }
        setDecor(null);
        setAdapter(null);
        mAdapter = null;
    }

    @Override
    public void onResume() {
        for (IDisplay display : getAllDisplay()) {
            display.resume();
        }
    }

    @Override
    public void onPause() {
        for (IDisplay display : getAllDisplay()) {
            display.pause();
        }
    }

    @Override
    public void onStop() {
        for (IDisplay display : getAllDisplay()) {
            display.stop();
        }
    }

    private List<IDisplay> getAllDisplay() {
        List<IDisplay> result = new ArrayList<IDisplay>();
        int N = getChildCount();
        for (int i = 0; i < N; ++i) {
            View v = getChildAt(i);
            if (v instanceof IDisplay) {
                result.add((IDisplay) v);
            }
        }
        return result;
    }

    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        mViewPager.setAdapter(mAdapter);
        invalidate();
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        mViewPager.setCurrentItem(item, smoothScroll);
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    private void buildDecor(DisplayItem decorHeader) {
        MusicTrace.beginTrace(TAG, "buildDecor");
        View decor = DisplayFactory.create(LayoutInflater.from(getContext()), this,
                decorHeader.uiType.getTypeId(), getDisplayContext());
        IDisplay display = (IDisplay) decor;
        display.bindItem(decorHeader, 0, null);
        if (mDisplayHelper.isResumed()) {
            display.resume();
        }
        setDecor(decor);
        MusicTrace.endTrace();
    }

    public void setDecor(View decor) {
        // Setting the same view again does nothing; a different view replaces the old one, and
        // null removes it.
        if (mDecor == decor) {
            return;
        }
        if (mDecor != null) {
            removeView(mDecor);
        }
        mDecor = decor;
        if (mDecor != null) {
            initTabGroup();

            ViewGroup.LayoutParams oldLp = mDecor.getLayoutParams();
            // The decor keeps its own width if it has layout params and otherwise fills the width.
            // Its height is always the bottom tab background dimension, and it is pinned to the
            // bottom over the pager.
            int lpW = (oldLp == null) ? ViewGroup.LayoutParams.MATCH_PARENT : oldLp.width;
            int decorHeight = getDisplayContext().getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.bottom_tab_bg_height);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(lpW, decorHeight);
            lp.gravity = Gravity.BOTTOM;
            addView(mDecor, lp);
        }
        invalidate();
    }

    public View getDecor() {
        return mDecor;
    }

    private void initTabGroup() {
        // The listener is removed first, so swapping decors never adds it twice. If the new decor
        // has no tab group, it stays removed.
        mViewPager.removeOnPageChangeListener(mTabPageChangeListener);
        mTabs = (TabGroup) mDecor.findViewById(R.id.tab_group);
        if (mTabs == null) {
            return;
        }

        mTabs.setTabListener(new TabGroup.TabListener() {

            @Override
            public void onTabSelected(View view, int position) {
                mViewPager.setCurrentItem(position, false);
            }

            @Override
            public void onTabReset(int position) {
                // When the tab group reports a reset, the page at that position is scrolled back
                // to its header, if its view supports that.
                Object current = mViewPager.getCurrentItem(position);
                if (current instanceof DisplayPageConfig) {
                    DisplayPageConfig config = (DisplayPageConfig) current;
                    ViewGroup view = (ViewGroup) config.getView();
                    if (view instanceof IScrollToHeader) {
                        ((IScrollToHeader) view).scrollToHeader();
                    }
                }
            }
        });
        // The tab is synced with the current page before the listener is attached, because the
        // pager may already be away from page 0.
        mTabs.selectTab(mViewPager.getCurrentItem());

        mViewPager.addOnPageChangeListener(mTabPageChangeListener);
    }

    private static int getSelectedPosition(Uri targetUri, List<DisplayItem> pagerItems) {
        // Only the URI paths are compared, so query parameters do not matter. The first page with
        // an equal path wins, and -1 means no page matches or the target has no path.
        String path = targetUri.getPath();
        if (path != null) {
            for (int i = 0; i < pagerItems.size(); ++i) {
                Uri uri = HybridUriParser.getDisplayUriFromUrl(pagerItems.get(i).next_url);
                if ((uri != null) && (path.equals(uri.getPath()))) {
                    return i;
                }
            }
        }

        return -1;
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPager.addOnPageChangeListener(listener);
    }

    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPager.removeOnPageChangeListener(listener);
    }

    protected int getScrollState() {
        return mViewPager.getScrollState();
    }

    @Override
    public boolean handle(Activity activity, Subscription.Target target) {
        DisplayItem displayItem = getDisplayItem();
        if (displayItem == null) {
            return false;
        }

        // Only ACTION_VIEW activity targets inside this app's own package with the miui-music
        // scheme are taken. A matching page is selected and the event is consumed; everything else
        // is left to other handlers.
        if (!"activity".equals(target.method)) {
            return false;
        }

        if (Intent.ACTION_VIEW.equals(target.action)) {
            if (!activity.getPackageName().equals(target.pkg)) {
                return false;
            }
            Uri targetUri = HybridUriCompact.fromIntent(target.intent());
            if (targetUri == null) {
                return false;
            }
            if (!"miui-music".equals(targetUri.getScheme())) {
                return false;
            }
            int index = getSelectedPosition(targetUri, getPagerItems());
            if (index >= 0) {
                setCurrentItem(index, false);
                return true;
            }
        }

        return false;
    }

    protected List<DisplayItem> getPagerItems() {
        DisplayItem displayItem = getDisplayItem();
        // With no bound item this is an empty list, so position lookups return -1.
        return (displayItem == null) ? Collections.<DisplayItem>emptyList() : displayItem.children;
    }

    protected Decorator<View> getDecorator(DisplayItem item) {
        // Returns null here, so pages get no decorator unless a subclass overrides this.
        return null;
    }
}
