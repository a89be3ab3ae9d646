package com.android.providers.downloads.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView with an edit mode; EditableListViewWrapper gives a plain ListView the same mode.
 */
public class EditableListView extends ListView {

    /**
     * Tells the edit mode which rows may be checked; positions are the adapter's.
     */
    public interface ItemCheckFilter {
        boolean isItemCheckable(int position);

        int getCheckableItemCount();
    }

    public EditableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
