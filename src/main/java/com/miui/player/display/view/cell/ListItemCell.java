package com.miui.player.display.view.cell;

import android.content.Context;
import android.util.AttributeSet;

import com.miui.player.display.view.BaseRelativeLayoutCard;

/**
 * Plain list row for the cell_listitem types: the title and subtitle views of
 * BaseRelativeLayoutCard show the item's title and subtitle. Subclasses add their own views.
 */
public class ListItemCell extends BaseRelativeLayoutCard {

    public ListItemCell(Context context) {
        this(context, null);
    }

    public ListItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
