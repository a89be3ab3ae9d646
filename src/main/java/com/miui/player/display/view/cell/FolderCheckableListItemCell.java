/*
 * A list cell with a checkbox. It implements Checkable by forwarding setChecked, isChecked and
 * toggle to mCheckBox, so code that manages checked state drives the box directly. Binding runs
 * the base list bind, sets the item's third title text, and lets the folder image bind using only
 * the position.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.view.FolderSwitchImage;

public final class FolderCheckableListItemCell extends ListItemCell implements Checkable {

    @BindView(android.R.id.checkbox) CheckBox mCheckBox;
    @BindView(R.id.image) FolderSwitchImage mImage;
    @BindView(R.id.thirdtitle) protected TextView mThirdTitle;

    public FolderCheckableListItemCell(Context context) {
        this(context, null);
    }

    public FolderCheckableListItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderCheckableListItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        // The three Checkable methods need the views to be bound, since mCheckBox is null before
        // binding and after unbind.
        mCheckBox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    @Override
    public void toggle() {
        mCheckBox.toggle();
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);
        mThirdTitle.setText(item.thridtitle);

        if (mImage != null) {
            // The folder image receives the list position, not the item itself.
            mImage.bindItem(position);
        }
    }
}
