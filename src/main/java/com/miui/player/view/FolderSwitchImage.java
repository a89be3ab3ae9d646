package com.miui.player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import com.miui.player.R;

/**
 * Folder icon of a folder list row. Rows take the folder colours in turn, so neighbouring folders
 * look different.
 */
public class FolderSwitchImage extends SwitchImage {
    private final int[] mColors;

    public FolderSwitchImage(Context context) {
        this(context, null);
    }

    public FolderSwitchImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderSwitchImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray colors = getResources().obtainTypedArray(R.array.folder_icon_colors);
        mColors = new int[colors.length()];
        for (int i = 0; i < mColors.length; i++) {
            mColors[i] = colors.getColor(i, 0);
        }
        colors.recycle();
    }

    /**
     * Row 0 takes the first colour, row 1 the second, and so on round the list.
     */
    public void bindItem(int position) {
        switchNextDrawable(getResources().getDrawable(R.drawable.folder_icon), false);
        setColorFilter(mColors[position % mColors.length], PorterDuff.Mode.SRC_IN);
    }
}
