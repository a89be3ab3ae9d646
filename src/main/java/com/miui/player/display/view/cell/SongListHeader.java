/*
 * Header card for a song list whose play_all view, assigned by the matching view binding, starts
 * playback of the whole bound item when tapped.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.view.BaseRelativeLayoutCard;

public class SongListHeader extends BaseRelativeLayoutCard {
  @BindView(R.id.play_all)
  protected View mPlayAll;

  public SongListHeader(Context context) {
    this(context, null);
  }

  public SongListHeader(Context context, AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  public SongListHeader(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
  }

  @Override
  public void onBindItem(final DisplayItem item, int position, Bundle params) {
    super.onBindItem(item, position, params);

    // A new listener is set on every bind so that the closure captures the current item, and a
    // recycled header never plays the list it showed before.
    mPlayAll.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The activity is looked up at click time rather than at bind time.
        DisplayItemUtils.playAll(getDisplayContext().getActivity(), item);
      }
    });
  }
}
