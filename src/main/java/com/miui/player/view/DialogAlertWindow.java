/*
 * Shows the menu list as a dialog. A ListView with a light dialog theme is set as the builder's
 * content view at construction. The adapter and item listener go straight to that list, while the
 * dismiss listener is registered on the builder. show() ignores both views and shows a dialog from
 * the builder; dismiss and isShowing act on the last dialog shown.
 */
package com.miui.player.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miui.player.R;
import com.miui.player.component.dialog.AlertDialogBuilder;

final class DialogAlertWindow implements ImmersionMenuInterface {
    private AlertDialog mAlertDialog;
    private final ListView mListView;
    private AlertDialogBuilder mBuilder;

    public DialogAlertWindow(Context context) {
        mListView = new ListView(
                new ContextThemeWrapper(context, R.style.Theme_Light_Dialog_Alert));
        mListView.setLayoutParams(new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mBuilder = new AlertDialogBuilder(context).setView(mListView);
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
    public void setOnAlertWindowDismissListener(final OnDismissListener listener) {
        // Registered on the builder rather than on an existing dialog, so the wrapped listener is
        // called when a dialog from this builder is dismissed.
        mBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDissmiss();
            }
        });
    }

    @Override
    public void show(View anchor, View content) {
        // Both the anchor and the content view are ignored; the list was already attached through
        // the builder.
        mAlertDialog = mBuilder.show();
    }

    @Override
    public void dismiss() {
        mAlertDialog.dismiss();
    }

    @Override
    public boolean isShowing() {
        // Returns false before the first show().
        return mAlertDialog != null && mAlertDialog.isShowing();
    }

}
