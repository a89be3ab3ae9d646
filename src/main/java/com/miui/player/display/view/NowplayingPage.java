/*
 * Assembles the now-playing screen from a title bar, a content frame and a play controller, all
 * looked up by id once the layout is inflated. Binding an item hands the card's display context to
 * each of the three. Resume, pause, stop and recycle are forwarded to them in the same order:
 * title bar, content, controller. While an action mode runs, the title bar is hidden, and it is
 * shown again when the mode finishes.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.phone.view.NowplayingContent;
import com.miui.player.phone.view.NowplayingPlayController;
import com.miui.player.phone.view.NowplayingTitleBar;
import com.miui.player.util.ViewInjector;

public class NowplayingPage extends BaseRelativeLayoutCard  {
    static final String TAG = "NowplayingHeader";

    @BindView(R.id.title_bar)
    NowplayingTitleBar mTitleBar;

    @BindView(R.id.content_frame)
    NowplayingContent mContent;

    @BindView(R.id.control_layout)
    NowplayingPlayController mPlayController;


    public NowplayingPage(Context context) {
        super(context);
    }

    public NowplayingPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NowplayingPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The three child fields stay null until this runs, so it must come before the title bar
        // is adjusted on the next line.
        ViewInjector.bind(this, this);
        StatusBarHelper.setViewMarginWithStatusBar(mTitleBar);

    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle args) {
        super.onBindItem(item, position, args);
        // All three children get the same display context that the base card holds after
        // super.onBindItem has run.
        mTitleBar.setDisplayContext(getDisplayContext());
        mContent.setDisplayContext(getDisplayContext());
        mPlayController.setDisplayContext(getDisplayContext());
    }

    @Override
    public void onResume() {
        mTitleBar.resume();
        mContent.resume();
        mPlayController.resume();

    }

    @Override
    public void onPause() {
        mTitleBar.pause();
        mContent.pause();
        mPlayController.pause();

    }

    @Override
    public void onStop() {
        // Children are stopped before the base card stops, while in onRecycle the base card
        // recycles first and the children follow.
        mTitleBar.stop();
        mContent.stop();
        mPlayController.stop();
        super.onStop();
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        mTitleBar.recycle();
        mContent.recycle();
        mPlayController.recycle();

    }

    public void onActionModeStart(ActionMode mode) {
        // INVISIBLE keeps the title bar's space, so the content below does not shift; the null
        // check covers a call that arrives before the views are bound.
        if (mTitleBar != null) {
            //hide title bar
            mTitleBar.setVisibility(View.INVISIBLE);
        }
    }

    public void onActionModeFinish(ActionMode mode) {
        if (mTitleBar != null) {
            //show title bar
            mTitleBar.setVisibility(View.VISIBLE);
        }
    }
}
