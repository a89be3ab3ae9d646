/*
 * Implements the menu with a PopupWindow whose content is a ListView, so the adapter and the item
 * click listener go straight to that list. The window is sized to its content and is focusable and
 * touchable outside.
 */
package com.miui.player.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * The menu as a pop-up list in the top end corner of the anchor.
 */
class ImmersionPopupWindow extends PopupWindow implements ImmersionMenuInterface {
    private final ListView mListView;

    public ImmersionPopupWindow(Context context) {
        super(context);
        mListView = new ListView(context);
        setContentView(mListView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set, and the PopupWindow needs one to dismiss on outside
        // touches.
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.background_light)));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    @Override
    public void setOnAlertWindowDismissListener(final ImmersionMenuInterface.OnDismissListener listener) {
        // Adapts the platform listener to the interface's; PopupWindow holds a single listener, so
        // a later call replaces the earlier one.
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listener.onDissmiss();
            }
        });
    }

    @Override
    public void show(View anchor, View content) {
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // Uses the anchor's top in window coordinates as the offset from the window's top,
        // aligning the menu's top with the anchor at the end edge; content is not used.
        showAtLocation(anchor, Gravity.TOP | Gravity.END, 0, location[1]);
    }
}
