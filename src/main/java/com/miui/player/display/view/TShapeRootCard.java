/*
 * Scroll-header card whose detail area is a view pager with one page per child of its item,
 * optionally tied to a tab group in the header decor. buildDetail makes a page config for each
 * child, installs the adapter and selects the page whose display URI path matches the item's
 * next_url. Page changes are counted as a tab_select stat event and saved as the child's last
 * time, and pausing saves the current index. As an event-bus handler, it switches pages for view
 * intents aimed at this package with a matching miui-music URI.
 */
package com.miui.player.display.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.miui.player.R;
import com.miui.player.component.HybridUriCompact;
import com.miui.player.component.HybridUriParser;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemPreference;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.Subscription;
import com.miui.player.stat.TrackEventHelper;
import com.miui.player.view.TabGroup;
import com.miui.player.view.core.DisplayViewPager;
import com.miui.player.view.core.PageConfigAdapter;
import com.miui.player.view.core.ScrollHeaderCard;
import com.miui.player.view.core.ViewPager;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;

import java.util.Collections;
import java.util.List;

public class TShapeRootCard extends ScrollHeaderCard implements EventBus.EventHandler {

	private static final String TAG = "TShapeRootCard";

	private TabGroup mTabGroup;
	protected ViewPager.OnPageChangeListener mOnPageChangeListener;
	private PageConfigAdapter mAdapter;
	protected PageConfigAdapter.PageConfigAdapterListener mPageConfigAdapterListener;
	/**
	 * When true, onPause saves the current page index through DisplayItemPreference.
	 */
	protected boolean mSaveLastSelectedChild = true;
	protected ViewPager mViewPager;
	/**
	 * Optional cache of page views. When it is set, buildDetail installs a listener that fills and
	 * clears its slots as the adapter obtains and destroys page views, so its length must cover
	 * every page index.
	 */
	protected View[] mChildView;

	public TShapeRootCard(Context context) {
		this(context, null);
	}

	public TShapeRootCard(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TShapeRootCard(Context context, AttributeSet attr, int defaultStyle) {
		super(context, attr, defaultStyle);
		initView();
	}

	private void initView() {
		setOrientation(LinearLayout.VERTICAL);
		// The pager is created in code, so it already exists when onFinishInflate and
		// initChildView add listeners to it.
		mViewPager = new DisplayViewPager(getContext());
		mViewPager.setId(R.id.tshape_pager);
		mViewPager.setBackgroundColor(getResources().getColor(R.color.music_background_color));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The position is looked up in the current pager items, so the adapter's pages
				// must stay in step with getPagerItems.
				DisplayItem item = getPagerItems().get(position);
				MusicTrackEvent.buildCount("tab_select", MusicTrackEvent.TO_MI_STAT)
						.setCategory("运营数据")
						.put("page_type", item.page_type)
						.put("authority", DisplayItemUtils.pageName(item))
						.put("hour", TrackEventHelper.getHourOfDay())
						.put("network_type", NetworkUtil.getActiveNetworkTypeName(getDisplayContext().getActivity()))
						.apply();
				DisplayItemPreference.markChildLastTime(getContext(), getDisplayItem(), position);
			}
		});
	}

	@Override
	public void onBindItem(DisplayItem item, int position, Bundle extraData) {
		super.onBindItem(item, position, extraData);

		// With children, the card registers as an event handler and adds the external page
		// listener, which onRecycle removes. Without children, it drops the adapter and header
		// decor and unregisters.
		if (item != null && item.children != null && !item.children.isEmpty()) {
			getDisplayContext().getEventBus().addEventHandler(this);
			if (mOnPageChangeListener != null) {
				mViewPager.addOnPageChangeListener(mOnPageChangeListener);
			}
		} else {
			setAdapter(null);
			mAdapter = null;
			setDecor(null);
			getDisplayContext().getEventBus().removeEventHandler(this);
		}
	}

	@Override
	protected View buildDetail() {
		DisplayItem item = getDisplayItem();
		List<DisplayItem> pagerItems = getPagerItems();
		DisplayPageConfig[] pageConfigs = new DisplayPageConfig[pagerItems.size()];
		for (int i = 0; i < pageConfigs.length; i++) {
			// Each page config gets its child and that child's index, matching the order of
			// adapter positions.
			pageConfigs[i] = new DisplayPageConfig(pagerItems.get(i), i, mDisplayHelper);
		}
		mAdapter = new PageConfigAdapter(DisplayItemUtils.ref(item), pageConfigs);
		if (mChildView != null) {
			mPageConfigAdapterListener = new PageConfigAdapter.PageConfigAdapterListener() {
				@Override
				public void onObtainView(int position, View view) {
					MusicLog.i(TAG, "onObtainView  position:" + position);
					mChildView[position] = view;
				}

				@Override
				public void onDestroyView(int position, View view) {
					MusicLog.i(TAG, "onDestroyView  position:" + position);
					mChildView[position] = null;
				}
			};
		} else {
			mPageConfigAdapterListener = null;
		}
		if (mPageConfigAdapterListener != null) {
			mAdapter.setListener(mPageConfigAdapterListener);
		}
		setAdapter(mAdapter);
		int select = 0;
		// The default is page 0. If next_url matches no child path, select is -1 and the pager's
		// current page is left unchanged.
		if (!TextUtils.isEmpty(item.next_url)) {
			select = getSelectedPosition(HybridUriParser.getDisplayUriFromUrl(item.next_url), pagerItems);
		}
		if (select >= 0) {
			setCurrentItem(select, false);
		}
		return mViewPager;
	}

	@Override
	protected ViewPager getDetailView() {
		return mViewPager;
	}

	@Override
	protected void dispatchScrollToChild(int newTranslationY) {
		// Header scrolling moves the pager and the tab strip by the same offset.
		mViewPager.setTranslationY(newTranslationY);
		if (mTabGroup != null) {
			mTabGroup.setTranslationY(newTranslationY);
		}

	}

	@Override
	protected void initChildView(int translationY) {
		final View view = getDecor();

		mTabGroup = (TabGroup) view.findViewById(R.id.tab_group);
		// If the decor has no tab_group view, there are no tabs and the pages still work.
		if (mTabGroup == null) return;
		if (translationY != 0) {
			mTabGroup.setTranslationY(translationY);
		}

		mTabGroup.setTabListener(new TabGroup.TabListener() {
			@Override
			public void onTabSelected(View target, int index) {
				mViewPager.setCurrentItem(index, false);
			}

			@Override
			public void onTabReset(int index) {

			}
		});
		// The tab is first synced to the page chosen in buildDetail, then follows later page
		// changes. Tab taps switch pages without animation.
		mTabGroup.selectTab(mViewPager.getCurrentItem());
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mTabGroup.selectTab(position);
			}
		});
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	public int getCurrentItem() {
		return mViewPager != null ? mViewPager.getCurrentItem() : -1;
	}

	public void setCurrentItem(int index, boolean smooth) {
		mViewPager.setCurrentItem(index, smooth);
	}

	private void setAdapter(PageConfigAdapter adapter) {
		// mAdapter is kept in step with the pager, so passing null also clears the field.
		mAdapter = adapter;
		mViewPager.setAdapter(mAdapter);
		invalidate();
	}

	protected List<DisplayItem> getPagerItems() {
		if (getDisplayItem() == null) return Collections.emptyList();
		return getDisplayItem().children;
	}

	/**
	 * Matching uses only the URI path, so scheme, authority and query are ignored. It returns the
	 * first matching child index, or -1 when nothing matches or uri is null.
	 */
	private static int getSelectedPosition(Uri uri, List<DisplayItem> children) {
		int select = -1;
		final String selectPath = uri != null ? uri.getPath() : null;
		if (selectPath != null) {
			for (int i = 0; i < children.size(); i++) {
				Uri childUri = HybridUriParser.getDisplayUriFromUrl(children.get(i).next_url);
				if (childUri != null && selectPath.equals(childUri.getPath())) {
					select = i;
					break;
				}
			}
		}
		return select;
	}

	@Override
	public void onRecycle() {
		// A card that is still resumed is paused and stopped first, so its children go through the
		// full lifecycle before the adapter is removed.
		if (mDisplayHelper.isResumed()) {
			pause();
			stop();
		}
		if (mOnPageChangeListener != null) {
			mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
		}
		// The adapter listener is detached before the adapter is removed, so page views torn down
		// afterwards no longer write to mChildView; the loop below then clears the cache.
		if (mPageConfigAdapterListener != null && mAdapter != null) {
			mAdapter.setListener(null);
		}
		super.onRecycle();
		setAdapter(null);
		if (mChildView != null) {
			for (int i = 0; i < mChildView.length; i++) {
				mChildView[i] = null;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mSaveLastSelectedChild) {
			// The saved index is the pager's current item, or -1 if there is no pager.
			DisplayItemPreference.markLastChildIndex(getContext(), getDisplayItem(), getCurrentItem());
		}
	}

	@Override
	public boolean handle(Activity activity, Subscription.Target target) {
		// The event is consumed only for an activity-method view intent aimed at this app's
		// package, with a miui-music URI whose path matches a page. In that case the pager
		// switches smoothly and the method returns true; every other case returns false.
		if (getDisplayItem() == null) {
			return false;
		}
		if ("activity".equals(target.method)) {
			if (Intent.ACTION_VIEW.equals(target.action) && activity.getPackageName().equals(target.pkg)) {
				Uri data = HybridUriCompact.fromIntent(target.intent());
				if (data == null) return false;
				if (!"miui-music".equals(data.getScheme())) return false;
				int select = getSelectedPosition(data, getPagerItems());
				if (select >= 0) {
					setCurrentItem(select, true);
					return true;
				}
			}
		}
		return false;
	}
}
