/*
 * Header card for the online list that opens search when tapped and carries a red badge for the
 * sliding menu. Its fields and click handler are wired by OnlineListHeader_ViewBinding. The badge
 * gets its key and hide state once after inflation. It is refreshed and starts listening on
 * resume, and stops listening on pause, so each registration is paired with an unregistration.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.miui.player.R;
import com.miui.player.component.DisplayFragment;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.phone.ui.StartFragmentHelper;
import com.miui.player.view.RedNewIconView;

public class OnlineListHeader extends BaseLinearLayoutCard implements IImageLoaderRoot {

    private final String TAG = "OnlineListHeader";

    @BindView(R.id.sliding_menu_red_new_icon)
    RedNewIconView mSlidingMenuRedNewIcon;

    @BindView(R.id.activity_icon)
    ImageView mActivityIcon;

    @BindView(R.id.activity_red_new_icon)
    RedNewIconView mActivityRedNewIcon;

    public OnlineListHeader(Context context) {
        super(context);
    }

    public OnlineListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineListHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The key and hide state must be set here, before the first onResume refresh relies on
        // them.
        mSlidingMenuRedNewIcon.setKey("home_page_sliding_menu");
        mSlidingMenuRedNewIcon.setHideState(View.GONE);
        StatusBarHelper.setViewPaddingWithStatusBar(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visibility is refreshed before listening starts, so the badge reflects any change made
        // while the card was paused.
        mSlidingMenuRedNewIcon.refreshVisibility();
        mSlidingMenuRedNewIcon.registerListener();
    }

    @Override
    public void onPause() {
        // The listener is removed before the base pause, mirroring onResume, where the base
        // resumes first.
        mSlidingMenuRedNewIcon.unregisterListener();
        super.onPause();
    }

    @OnClick({R.id.search, R.id.online_header})
    void startSearch(View view) {
        // Both the search box and the whole header lead to the same search fragment; any other id
        // falls through and does nothing.
        switch (view.getId()) {
            case R.id.online_header:
            case R.id.search:
                StartFragmentHelper.startSearchFragment(((DisplayFragment) getDisplayContext().getFragment()), true);
                break;
        }
    }
}
