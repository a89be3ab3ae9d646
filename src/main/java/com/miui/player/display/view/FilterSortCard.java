package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.Sorter;
import com.xiaomi.music.parser.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Sort bar heading a list. It shows one entry per sort order named in the list item's "sort_info"
 * param (a JSON array of Sorter.SortInfo) and marks the current one with its direction. Tapping
 * another entry picks it in its default direction (Sorter.isSortDesc); tapping the current entry
 * reverses the direction. Either way the listener is told, and it sorts the list.
 */
public class FilterSortCard extends BaseLinearLayoutCard {

    public interface OnSortChangedListener {
        void onSortChanged(int sortFilter, boolean descending);
    }

    private int mSortFilter;
    private boolean mDescending;
    private OnSortChangedListener mListener;
    private List<Sorter.SortInfo> mSortInfoList;
    private final List<TextView> mEntries = new ArrayList<>();

    private final OnClickListener mEntryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Sorter.SortInfo info = mSortInfoList.get(mEntries.indexOf(v));
            if (info.filter == mSortFilter) {
                mDescending = !mDescending;
            } else {
                mSortFilter = info.filter;
                mDescending = Sorter.isSortDesc(info.filter);
            }
            refreshEntries();
            if (mListener != null) {
                mListener.onSortChanged(mSortFilter, mDescending);
            }
        }
    };

    public FilterSortCard(Context context) {
        this(context, null);
    }

    public FilterSortCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterSortCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSortInfo(int filter, boolean descending) {
        mSortFilter = filter;
        mDescending = descending;
        refreshEntries();
    }

    public void setOnSortChangedListener(OnSortChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);
        for (TextView entry : mEntries) {
            removeView(entry);
        }
        mEntries.clear();

        String sortInfo = item.uiType.getParamString("sort_info");
        mSortInfoList = TextUtils.isEmpty(sortInfo) ? null : JSON.parseArray(sortInfo, Sorter.SortInfo.class);
        if (mSortInfoList == null) {
            return;
        }
        int padding = getResources().getDimensionPixelOffset(R.dimen.display_padding);
        for (int i = 0; i < mSortInfoList.size(); i++) {
            TextView entry = new TextView(getContext());
            entry.setGravity(Gravity.CENTER_VERTICAL);
            entry.setPaddingRelative(padding, padding / 2, padding, padding / 2);
            entry.setTextColor(getResources().getColorStateList(R.color.action_button_text_light));
            entry.setOnClickListener(mEntryClickListener);
            addView(entry);
            mEntries.add(entry);
        }
        refreshEntries();
    }

    /**
     * The current entry is selected and ends with an arrow, down for descending.
     */
    private void refreshEntries() {
        for (int i = 0; i < mEntries.size(); i++) {
            Sorter.SortInfo info = mSortInfoList.get(i);
            TextView entry = mEntries.get(i);
            boolean current = info.filter == mSortFilter;
            entry.setSelected(current);
            entry.setText(current ? info.text + (mDescending ? " \u2193" : " \u2191") : info.text);
        }
    }
}
