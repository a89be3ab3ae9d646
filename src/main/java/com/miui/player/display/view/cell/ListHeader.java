/*
 * Header card that shows a title and, when the item's UI type asks for it, a filter switch. On
 * bind it reads the show_filter_in_header param, inflates the switch lazily on first need, and
 * wires its click to build a filter page item for the LoaderContainer given to setUpFilter.
 * showFilter lets a caller force the switch on or off later, and needShowFilterInHeader reports
 * the last decision from either path.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.Filter;
import com.miui.player.display.model.UIType;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.display.view.FilterSwitch;
import com.miui.player.display.view.LoaderContainer;

import java.util.ArrayList;

public class ListHeader extends BaseLinearLayoutCard {

    /**
     * Null until first needed; created once by createFilterSwitch and afterwards only shown or
     * hidden.
     */
    protected FilterSwitch mFilterSwitch;
    protected boolean mNeedShowFilter = false;
    protected LoaderContainer mFilterLayoutContainer;

    public ListHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListHeader(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onBindItem(final DisplayItem item, int index, Bundle clientExtra) {
        super.onBindItem(item, index, clientExtra);
        if (mTitle != null) {
            mTitle.setText(item.title);
        }

        // Any nonzero param value enables the filter; 0 disables it.
        mNeedShowFilter = item.uiType.getParamInt("show_filter_in_header") != 0;

        final Filter filter = item.filter;
        // Both conditions are needed: with no filter on the item the switch stays hidden even if
        // the param asks for it.
        if (mNeedShowFilter && filter != null) {
            if (mFilterSwitch == null) {
                createFilterSwitch();
            }
            mFilterSwitch.setVisibility(View.VISIBLE);

            mFilterSwitch.init(filter, false);
            // Paddings are read at bind time and captured by the listener, so the filter page
            // reuses this header's top padding and its loader child the bottom padding.
            final int paddingTop = item.uiType.getClientSidePaddingTop();
            final int paddingBottom = item.uiType.getClientSidePaddingBottom();
            mFilterSwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click builds a two-level item: a "filter" page with page_type
                    // special_filter and this header's title, holding one loader_container child
                    // whose next_url is the filter's filter_url.
                    DisplayItem filterItem = DisplayItem.createDisplayItem("filter");
                    filterItem.page_type = "special_filter";
                    filterItem.filter = filter;
                    filterItem.title = item.title;
                    filterItem.uiType.setClientSidePaddingTop(paddingTop);

                    filterItem.children = new ArrayList<DisplayItem>();

                    DisplayItem loaderContainer = new DisplayItem();
                    loaderContainer.uiType = new UIType();
                    loaderContainer.uiType.type = "loader_container";
                    loaderContainer.uiType.setClientSidePaddingBottom(paddingBottom);
                    loaderContainer.next_url = filter.filter_url;
                    filterItem.children.add(loaderContainer);

                    // setUpFilter must have been called before a click arrives, otherwise
                    // mFilterLayoutContainer is still null here.
                    mFilterLayoutContainer.showFilterView(filterItem);
                }
            });
        } else if (mFilterSwitch != null){
            // INVISIBLE rather than GONE keeps the switch's space in the layout.
            mFilterSwitch.setVisibility(View.INVISIBLE);
        }
    }
    public boolean needShowFilterInHeader() {
        return mNeedShowFilter;
    }

    public void setUpFilter(LoaderContainer filterLayoutContainer) {
        mFilterLayoutContainer = filterLayoutContainer;
    }

    public void showFilter(boolean show) {
        mNeedShowFilter = show;

        // Example: showFilter(false) before any switch exists only records the flag and inflates
        // nothing, while showFilter(true) inflates on demand.
        if (show || mFilterSwitch != null) {
            if (mFilterSwitch == null) {
                createFilterSwitch();
            }
            mFilterSwitch.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void createFilterSwitch() {
        // The guard keeps addView from adding a second switch; inflating with this parent but
        // without attaching gives the view layout params for this layout before addView.
        if (mFilterSwitch == null) {
            mFilterSwitch = (FilterSwitch) LayoutInflater.from(getContext())
                    .inflate(R.layout.filter_switch, this, false);
            addView(mFilterSwitch);
        }
    }
}
