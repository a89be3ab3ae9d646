/*
 * Bottom tab bar for the content pager. It builds one tab view per module title and icon, and
 * sizes the tabs so the screen width is split evenly with an empty slot in the middle. Binding
 * computes the titles, icons and layout params and hands them to initTabItemWithParams, which
 * inflates each tab through the factory from createTabFactory. The factory also remembers the tab
 * whose icon is the featured drawable.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.view.TabGroup;
import com.xiaomi.music.util.MusicTrace;

public class ContentTabGroupCard extends TabGroupCard {
    private static final String TAG = "ContentTabGroupCard";
    private View mOnlineButtonRootView;

    public ContentTabGroupCard(Context context) {
        this(context, null);
    }

    public ContentTabGroupCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentTabGroupCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public TabGroup.TabFactory createTabFactory() {
        // The anonymous subclass only delegates to ContentTabFactory.createTab.
        return new ContentTabFactory(getContext(), R.layout.content_bottom_tab_item) {
            @Override
            public View createTab(ViewGroup parent, int i, int title, String countString,
                    int contDescId) {
                return super.createTab(parent, i, title, countString, contDescId);
            }
        };
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The top divider background is set after inflation and overrides any background set in
        // the layout.
        setBackgroundResource(R.drawable.circle_top_divider_bg);
        // 捕获触摸事件, 避免下层的点击的到穿透
        setClickable(true);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle params) {
        // Returns before touching the tabs when the item or its parent is missing, so the bar
        // keeps its previous tabs.
        if (item == null || item.parent == null) {
            return;
        }
        String[] moduleTitles = getTitles(item);
        int[] tabIconRes = getResIds(item);
        int count = moduleTitles.length;
        // The width comes from the system display metrics, so it is the full screen width in
        // pixels rather than this view's measured width.
        int orientationWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        // One extra slot is reserved: with a 1080 px screen and 4 titles, each tab is 1080 / 5 =
        // 216 px wide.
        int widthDp = orientationWidth / (count + 1);

        LinearLayout.LayoutParams[] layoutParams = new LinearLayout.LayoutParams[count];
        for (int i = 0; i < count; i++) {
            // The tab at index count/2 gets a start margin of one slot, which leaves the gap
            // before it. With 4 tabs that is index 2, so the tabs start at 0, 216, 648 and 864.
            if (i == count/2) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthDp, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.setMarginStart(widthDp);
                layoutParams[i] = lp;
            } else {
                layoutParams[i] = new LinearLayout.LayoutParams(widthDp, LinearLayout.LayoutParams.MATCH_PARENT);
            }
        }
        initTabItemWithParams(moduleTitles, tabIconRes, layoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MusicTrace.beginTrace(TAG, "onMeasure");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        MusicTrace.endTrace();
    }

    private class ContentTabFactory implements TabGroup.TabFactory {
        private int mLayoutId;
        private Context mContext;

        public ContentTabFactory(Context context, int layoutId) {
            mContext = context;
            mLayoutId = layoutId;
        }

        @Override
        public View createTab(ViewGroup parent, int index, int count, String title,
                int iconResId) {
            View inflate = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
            // The featured icon resource marks which inflated tab's root view is stored in the
            // outer card.
            if (iconResId == R.drawable.bottom_tab_featured) {
                mOnlineButtonRootView = inflate;
            }

            ImageView icon = (ImageView) inflate.findViewById(R.id.image);
            TextView subtitle = (TextView) inflate.findViewById(R.id.bottom_tab_title);
            // A non-positive icon id or an empty title leaves the layout's defaults in place.
            if (iconResId > 0) {
                icon.setImageResource(iconResId);
            }
            if (!TextUtils.isEmpty(title)) {
                subtitle.setText(title);
            }
            return inflate;
        }
    }

}
