/*
 * A folder list cell. It runs the base list bind, registers itself on the display context's event
 * bus for "click" with the item's subscription, and shows the item's thridtitle in the third title
 * view. The menu view is bound by its binding class alongside the third title.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;

public final class FolderListItemCell extends ListItemCell {
    private static final String TAG = "FolderListItemCell";
    @BindView(R.id.thirdtitle) protected TextView mThirdTitle;
    @BindView(R.id.item_menu) protected ImageView mItemMenu;

    public FolderListItemCell(Context context) {
        this(context, null);
    }

    public FolderListItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderListItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);
        // Registration happens on every bind, so clicks carry the subscription of the item
        // currently shown.
        getDisplayContext().getEventBus().register("click", this, item.subscription);
        mThirdTitle.setText(item.thridtitle);
    }
}
