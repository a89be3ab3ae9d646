package com.miui.player.display.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miui.player.display.model.Filter;

/**
 * The "filter" control of a list header. Its owner opens the filter page (loaded from the filter's
 * url) on click; the switch is disabled for a filter without a url and shows whether the page is
 * open through its selected state.
 */
public class FilterSwitch extends TextView {
    public FilterSwitch(Context context) {
        this(context, null);
    }

    public FilterSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(Filter filter, boolean opened) {
        setEnabled(!TextUtils.isEmpty(filter.filter_url));
        setSelected(opened);
    }
}
