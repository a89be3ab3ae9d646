/*
 * Shows a confirmation dialog whose message, button text, note and cancelability come from a
 * DialogArgs holder. The holder must be supplied through setDialogArgs before the dialog is first
 * created, because onCreate inflates the layout and passes mDialogArgs straight to initView, which
 * reads its fields. The close view and the main button each run their optional listener and then
 * dismiss the dialog.
 */
package com.miui.player.component.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miui.player.R;

public class InstallApkConfirmDialog extends Dialog {

    private DialogArgs mDialogArgs = null;
    private View.OnClickListener mPositiveListener = null;
    private View.OnClickListener mNegativeListener = null;

    public InstallApkConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    public InstallApkConfirmDialog(Context context) {
        this(context, R.style.Theme_Light_Dialog_Upgrade);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_install_apk_confirm);
        initView(mDialogArgs);
    }

    /**
     * Listeners are looked up at click time, so setting them after the view is built still takes
     * effect; dismiss runs after the listener in both cases.
     */
    public void initView(DialogArgs dialogArgs) {
        setCancelable(dialogArgs.cancelable);
        TextView message = (TextView) findViewById(R.id.message);
        message.setText(dialogArgs.message);
        findViewById(R.id.close).setOnClickListener(v -> {
            if (mNegativeListener != null) mNegativeListener.onClick(v);
            dismiss();
        });
        Button positive = (Button) findViewById(R.id.button);
        positive.setText(dialogArgs.positiveText);
        positive.setOnClickListener(v -> {
            if (mPositiveListener != null) mPositiveListener.onClick(v);
            dismiss();
        });
        TextView note = (TextView) findViewById(R.id.note);
        note.setText(dialogArgs.note);
    }

    public void setDialogArgs(DialogArgs dialogArgs) {
        mDialogArgs = dialogArgs;
    }

    public void setPositiveClickListener(View.OnClickListener onClickListener) {
        mPositiveListener = onClickListener;
    }

    public void setNegativeClickListener(View.OnClickListener onClickListener) {
        mNegativeListener = onClickListener;
    }

    /**
     * Plain field holder; cancelable defaults to false, so the dialog cannot be cancelled with
     * back unless it is set.
     */
    public static class DialogArgs {
        public boolean cancelable;
        public String message;
        public String positiveText;
        public String note;
    }
}
