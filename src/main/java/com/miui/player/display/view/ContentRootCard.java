/*
 * Root pager card that adds a now-playing circle over its pages and, when its decor is a
 * ContentTabGroupCard, reports tab selections. Each bind replaces any earlier page listener and
 * circle, so repeated binds of a recycled view do not stack them. Pause stores the current page
 * index for this item and pauses the circle, resume resumes it, and recycle drops the listener and
 * recycles the circle before the superclass. The circle exists only after the first bind, so
 * pause, resume and recycle rely on onBindItem having run.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemPreference;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.stat.TrackEventHelper;
import com.miui.player.view.NowplayingCircle;
import com.miui.player.view.core.ViewPager;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.util.MusicTrackEvent;

public class ContentRootCard extends OverlayViewPagerCard {
  private static final String TAG = "ContentRootCard";

  /**
   * Held so the same listener instance can be removed on rebind and on recycle.
   */
  private ViewPager.OnPageChangeListener mOnPageChangeListener = null;
  private NowplayingCircle mNowplayingCircle;

  public ContentRootCard(Context context) {
    this(context, null);
  }

  public ContentRootCard(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ContentRootCard(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onResume() {
    super.onResume();
	mNowplayingCircle.resume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the page shown at pause time against this item.
    DisplayItemPreference.markLastChildIndex(getContext(), getDisplayItem(), getCurrentItem());
    mNowplayingCircle.pause();
  }

  @Override
  public void onBindItem(DisplayItem item, int position, Bundle params) {
    super.onBindItem(item, position, params);

    // Removes the listener left by an earlier bind, so only one is ever registered.
    if (mOnPageChangeListener != null) {
      removeOnPageChangeListener(mOnPageChangeListener);
      mOnPageChangeListener = null;
    }

    if (getDecor() instanceof ContentTabGroupCard) {
      mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
          // The position indexes the pager items, so the tab item matches the selected page.
          DisplayItem tabItem = getPagerItems().get(position);
          // The tab_select count is sent on every selection, even one made while the pager is
          // still settling.
          MusicTrackEvent.buildCount("tab_select", MusicTrackEvent.TO_MI_STAT).setCategory("运营数据").put("page_type",
                  tabItem.page_type)
                  .put("authority", DisplayItemUtils.pageName(tabItem))
                  .put("hour", TrackEventHelper.getHourOfDay())
                  .put("network_type", NetworkUtil.getActiveNetworkTypeName(getDisplayContext().getActivity()))
                  .apply();

          int state = getScrollState();
          // Skip while the pager is still settling
          if (state == 2) {
            return;
          }
          // Page types other than local and online log a warning and leave the action name as
          // initialised.
          String actionName = "";
          if (TextUtils.equals(tabItem.page_type, "local")) {
            actionName = "page_open_offline";
          } else if (TextUtils.equals(tabItem.page_type, "online")) {
            actionName = "page_open_online";
          }else {
            MusicLog.w(TAG,"New tab content type, you should define a new action!");
          }
          MusicTrackEvent.buildCount(actionName, MusicTrackEvent.TO_FIREBASE).apply();
          // Records the selection under this item and position, but only for selections that were
          // not skipped above.
          DisplayItemPreference.markChildLastTime(getContext(), getDisplayItem(), position);
        }
      };
      // The listener is registered only for the tab-group decor; other decors get no tracking
      // listener.
      addOnPageChangeListener(mOnPageChangeListener);
    }
    addNowplayingCircle();
  }
  
  private void addNowplayingCircle() {
    MusicTrace.beginTrace(TAG, "addNowplayingCircle");
    // Any earlier circle is recycled and detached first, so a rebind leaves exactly one circle.
    if (mNowplayingCircle != null) {
      mNowplayingCircle.recycle();
      removeView(mNowplayingCircle);
      mNowplayingCircle = null;
    }
    
    MusicTrace.beginTrace(TAG, "createNowplayingCircle");
    mNowplayingCircle = new NowplayingCircle(getDisplayContext().getActivity());
    MusicTrace.endTrace();
    
    // The circle is a square sized from a dimension resource and pinned bottom centre with a
    // bottom margin.
    int size = getDisplayContext().getActivity().getResources()
        .getDimensionPixelSize(R.dimen.nowplaying_circle_invisible_size);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
    lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    lp.bottomMargin = getDisplayContext().getActivity().getResources()
            .getDimensionPixelSize(R.dimen.bottom_nowplaying_circle_margin);
    addView(mNowplayingCircle, lp);
    mNowplayingCircle.setDisplayContext(getDisplayContext());
    MusicTrace.endTrace();
  }

  @Override
  public void onRecycle() {
    if (mOnPageChangeListener != null) {
      removeOnPageChangeListener(mOnPageChangeListener);
      mOnPageChangeListener = null;
    }
    mNowplayingCircle.recycle();
    super.onRecycle();
  }
}
