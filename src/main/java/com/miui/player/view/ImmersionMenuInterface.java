package com.miui.player.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A pop-up list menu.
 */
public interface ImmersionMenuInterface {
    void setAdapter(ListAdapter adapter);

    void setOnItemClickListener(AdapterView.OnItemClickListener listener);

    void setOnAlertWindowDismissListener(OnDismissListener listener);

    /**
     * @param anchor the view the menu is shown over
     * @param content a view of the caller's screen; may be null
     */
    void show(View anchor, View content);

    void dismiss();

    boolean isShowing();

    interface OnDismissListener {
        void onDissmiss();
    }
}
