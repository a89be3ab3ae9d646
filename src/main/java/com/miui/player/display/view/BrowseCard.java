/*
 * Card that lays out one child view per child item inside a line-wrapping container, reusing the
 * views it already has. Existing views are rebound in place and surplus views are removed. Missing
 * views are created through DisplayFactory, after a background colour picked at random from COLORS
 * and a corner radius are set on the child item.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.view.LineWrapLayout;

import java.util.Random;

public class BrowseCard extends BaseFrameLayoutCard {
  @BindView(R.id.line_wrap)
  LineWrapLayout mLineWrap;

  private static final String[] COLORS = new String[] {
          "#FFF9F5FF",
          "#FFF4FCE8",
          "#FFFFF7D7",
          "#FFE9EFFF",
          "#FFF5F5F5"
  };

  public BrowseCard(Context context) {
    super(context);
  }

  public BrowseCard(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BrowseCard(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onBindItem(DisplayItem item, int position, Bundle params) {
    super.onBindItem(item, position, params);

    // A null item or a null children list counts as zero and empties the container.
    int newCount = item != null ? (item.children != null ? item.children.size() : 0) : 0;
    if (newCount == 0) {
      mLineWrap.removeAllViews();
      return;
    }

    int oldCount = mLineWrap.getChildCount();

    // In the reuse pass only the first min(old, new) views are rebound, each cast to IDisplay.
    for (int i = 0, count = Math.min(oldCount, newCount); i < count; i++) {
      View child = mLineWrap.getChildAt(i);
      DisplayItem childItem = item.children.get(i);
          ((IDisplay) child).bindItem(childItem, i, params);
    }

    // For example, 5 views and 3 items rebinds views 0 to 2 and then removes 4 and 3, working from
    // the end so the indices stay valid. With 2 views and 4 items, views 0 and 1 are rebound and
    // views 2 and 3 are created.
    if (newCount < oldCount) {
      for (int i = oldCount - 1; i >= newCount; i--) {
        mLineWrap.removeViewAt(i);
      }
    } else {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      // The generator is seeded from the clock, so the colour choice differs between binds.
      Random r = new Random(System.currentTimeMillis());
      for (int i = oldCount; i < newCount; i++) {
        DisplayItem childItem = item.children.get(i);
        int randomIndex = r.nextInt(COLORS.length);
        // The params are written into the child item's ui type first, so they are already in place
        // when the view is created and bound.
        childItem.uiType.setParamString("text_background_color", COLORS[randomIndex]);
        childItem.uiType.setParamInt("corner_radius", 14);
        View child = DisplayFactory.create(inflater, mLineWrap, childItem.uiType.getTypeId(), getDisplayContext());
        ((IDisplay) child).bindItem(childItem, i, params);
        mLineWrap.addView(child);
      }
    }
  }
}
