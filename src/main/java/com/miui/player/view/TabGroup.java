/*
 * Runs a row of tab views built by a TabFactory. init asks the factory for one view per title, and
 * addTab makes this group the click listener of each added view. onClick maps the clicked child to
 * its index and passes it to selectTab, which moves the selected state and fake-bold text from the
 * old child to the new one and records the index. The TabListener then gets onTabSelected for a
 * new tab or onTabReset when the tab was already selected. initTabItemWithParams rebuilds all tabs
 * through SimpleTabFactory and reselects the previous index if it still exists.
 */
package com.miui.player.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.player.R;

public class TabGroup extends LinearLayout implements View.OnClickListener {
    /**
     * Layout that SimpleTabFactory inflates for each tab, reached through getTabLayoutId so a
     * subclass can supply another one.
     */
    private int mTabLayout = R.layout.tab_text_primary;
    /**
     * Both flags are read only inside selectTab, so changing them affects the next selection, not
     * the tab already selected.
     */
    private boolean mMarkSelectd = true;
    private boolean mBoldSelectd = false;
    /**
     * Compared by identity in selectTab; after clearAllTab it still refers to a removed view until
     * the next selection.
     */
    private View mSelected;

    private TabListener mTabListener;
    private String[] mTitles;
    private int[] mResId;

    private TabFactory mTabFactory;
    /**
     * Stays 0 until a tab is selected, so getCurrentIndex reports 0 even when nothing is selected.
     */
    private int mSelectedIndex;

    public TabGroup(Context context) {
        this(context, null);
    }

    public TabGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Leaves mSelected and mSelectedIndex as they are, which lets initTabItemWithParams read the
     * old index around a rebuild.
     */
    public void clearAllTab() {
        mTitles = null;
        mResId = null;
        mTabFactory = null;
        removeAllViews();
    }

    /**
     * Appends to existing children, so callers clear first; titles and tabFactory must be
     * non-null, while resId may be null or short, and missing entries are passed as -1. Layout
     * params are used only when there is exactly one per title: 3 titles with 2 params adds all
     * three with default params. A null view from the factory skips that title, so later child
     * indices no longer match title indices.
     */
    public void init(String[] titles, int[] resId, TabFactory tabFactory, ViewGroup.LayoutParams[] lps) {
        mTitles = titles;
        mResId = resId;
        mTabFactory = tabFactory;
        for (int i = 0; i < mTitles.length; i++) {
            int reid = -1;
            if (mResId != null && mResId.length > i) {
                reid = mResId[i];
            }
            View view = mTabFactory.createTab(this, i, mTitles.length, mTitles[i], reid);
            if (view != null) {
                if (lps == null || lps.length != mTitles.length) {
                    addTab(view, null);
                } else {
                    addTab(view, lps[i]);
                }
            }
        }
    }

    public void setTabListener(TabListener tabListener) {
        mTabListener = tabListener;
    }

    public void addTab(View view, ViewGroup.LayoutParams lps) {
        // Replaces any click listener the view already had, because the group needs every click to
        // find the tab index.
        view.setOnClickListener(this);
        if (lps == null) {
            addView(view);
        } else {
            addView(view, lps);
        }
    }

    /**
     * An out-of-range index gives a null child from getChildAt.
     */
    public boolean selectTab(int index) {
        View view = getChildAt(index);
        // Reselecting the current child changes nothing and returns false, which onClick turns
        // into onTabReset.
        if (view == mSelected) {
            return false;
        }
        if (mSelected != null) {
            if (mMarkSelectd) {
                mSelected.setSelected(false);
            }
            if (mBoldSelectd) {
                // Bolding needs a TextView with id R.id.text inside the tab; tabs without one are
                // only marked selected.
                TextView textView = (TextView) mSelected.findViewById(R.id.text);
                if (textView != null) {
                    textView.getPaint().setFakeBoldText(false);
                }
            }
        }
        mSelected = view;
        if (mMarkSelectd) {
            mSelected.setSelected(true);
        }
        if (mBoldSelectd) {
            TextView textView = (TextView) mSelected.findViewById(R.id.text);
            if (textView != null) {
                textView.getPaint().setFakeBoldText(true);
            }
        }
        mSelectedIndex = index;
        return true;
    }

    public int getTabCount() {
        return getChildCount();
    }

    public void setMarkSelectd(boolean markSelectd) {
        this.mMarkSelectd = markSelectd;
    }

    public void setBoldSelected(boolean boldSelectd) {
        this.mBoldSelectd = boldSelectd;
    }

    /**
     * Selection happens only when a TabListener is set; without one, a click is found but ignored.
     */
    public void onClick(View v) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View childAt = getChildAt(i);
            if (childAt != v) {
                continue;
            }
            if (mTabListener != null) {
                // For example, tapping child 2 while child 1 is selected moves the marks and calls
                // onTabSelected(child 2, 2); tapping child 2 again calls onTabReset(2).
                if (selectTab(i)) {
                    mTabListener.onTabSelected(mSelected, i);
                } else {
                    mTabListener.onTabReset(i);
                }
            }
            return;
        }
    }

    public interface TabListener {
        void onTabSelected(View tab, int postion);

        void onTabReset(int position);
    }

    public View getTabView(int index) {
        return getChildAt(index);
    }

    public int getCurrentIndex() {
        return mSelectedIndex;
    }

    public void initTabItem(String[] mTabItem, int[] mTabItemImgId) {
        // Null params make every tab use default layout params.
        initTabItemWithParams(mTabItem, mTabItemImgId, null);
    }

    /**
     * reInit tabitems with params
     * 
     * @param mTabItem text
     * @param mTabItemImgId drawable, if null ignore image
     * @param lps layoutParams
     */
    public void initTabItemWithParams(String[] mTabItem, int[] mTabItemImgId, ViewGroup.LayoutParams[] lps) {
        // Read before clearAllTab. Because mSelected still points at a removed view, selectTab
        // always treats the rebuilt child as new and marks it. With 4 tabs, index 3 selected, and
        // a rebuild to 3 tabs, 3 is not below 3, so the else branch runs.
        final int oldIndex = getCurrentIndex();
        clearAllTab();
        init(mTabItem, mTabItemImgId, createTabFactory(), lps);
        if (oldIndex < getTabCount()) {
            selectTab(oldIndex);
        } else {
            // The old tab is gone: forget the removed view and its index.
            mSelected = null;
            mSelectedIndex = 0;
        }
    }

    public TabFactory createTabFactory() {
        // Built fresh on each call, so it picks up the current context and layout id.
        return new SimpleTabFactory(getContext(), getTabLayoutId());
    }

    protected int getTabLayoutId() {
        return mTabLayout;
    }

    public interface TabFactory {
        View createTab(ViewGroup parent, int index, int count, String label, int imgId);
    }

    public static class SimpleTabFactory implements TabFactory {
        private final Context mContext;
        private final int mLayoutId;

        public SimpleTabFactory(Context context, int layoutId) {
            mContext = context;
            mLayoutId = layoutId;
        }

        /**
         * Inflates without attaching, because addTab adds the view. The layout must contain a
         * TextView with id R.id.text. Only a positive imgId is drawn, as a top compound drawable,
         * so the -1 from init means no image; index and count are not used.
         */
        public View createTab(ViewGroup parent, int index, int count, String label, int imgId) {
            final View tabView = LayoutInflater.from(mContext).inflate(
                    mLayoutId, parent, false);
            final TextView textView = (TextView) tabView.findViewById(R.id.text);
            textView.setText(label);

            if (imgId > 0) {
                final Drawable drawable = mContext.getResources().getDrawable(imgId);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
            return tabView;
        }
    }
}
