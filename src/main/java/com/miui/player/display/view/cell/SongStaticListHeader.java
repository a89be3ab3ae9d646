/*
 * A list header whose play-all view plays the whole bound item through DisplayItemUtils.playAll,
 * with that view's touch area widened to the right on each layout pass.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.view.BaseLinearLayoutCard;

public class SongStaticListHeader extends BaseLinearLayoutCard {

    @BindView(R.id.play_all)
    View mPlayAll;

    /**
     * Kept across layout passes so the hit rectangle is refilled rather than reallocated.
     */
    private Rect mTouchRect;

    private TouchDelegate mTouchDelegate;

    public SongStaticListHeader(Context context) {
        super(context);
    }

    public SongStaticListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SongStaticListHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Widens only the right edge by display_padding, e.g. a hit rect spanning 0 to 100 px with
        // a 16 px padding accepts touches up to 116 px.
        int expandTouchWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.display_padding);
        if (mTouchRect == null) {
            mTouchRect = new Rect();
        }
        mPlayAll.getHitRect(mTouchRect);
        mTouchRect.right += expandTouchWidth;
        // The delegate is made once over mTouchRect and mPlayAll, and set on this view again after
        // every layout.
        if (mTouchDelegate == null) {
            mTouchDelegate = new TouchDelegate(mTouchRect, mPlayAll);
        }
        setTouchDelegate(mTouchDelegate);
    }

    @Override
    public void onBindItem(final DisplayItem item, final int position, final Bundle savedInstanceState) {
        super.onBindItem(item, position, savedInstanceState);

        // Replaced on each bind so the click plays the item bound most recently.
        mPlayAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayItemUtils.playAll(getDisplayContext().getActivity(), item);
            }
        });
    }

}
