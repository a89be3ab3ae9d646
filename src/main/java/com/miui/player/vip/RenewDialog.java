/*
 * A themed dialog with scrollable text, a close control and one positive button, configured
 * through DialogArgs. setDialogArgs and setClickListener must both be called before the dialog is
 * created, because onCreate applies the args and both click handlers call the listener without a
 * null check. Each button notifies the listener first and then dismisses the dialog.
 */
package com.miui.player.vip;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miui.player.R;

public class RenewDialog extends Dialog {

    public RenewDialog(Context context, int theme) {
        super(context, theme);
    }

    public RenewDialog(Context context) {
        this(context, R.style.Theme_Light_Dialog_Upgrade);
    }

    private DialogArgs mDialogArgs = null;
    private OnDialogClickListener mListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_renew);
        initView(mDialogArgs);
    }

    /**
     * Needs the content view already set, since it looks up R.id.content, R.id.close and
     * R.id.button.
     */
    public void initView(DialogArgs args) {
        setCancelable(args.cancelable);
        TextView content = (TextView) findViewById(R.id.content);
        content.setText(args.content);
        // The movement method lets long content scroll inside the text view.
        content.setMovementMethod(ScrollingMovementMethod.getInstance());
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCloseClick();
                RenewDialog.this.dismiss();
            }
        });
        Button button = (Button) findViewById(R.id.button);
        button.setText(args.positiveText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPositiveClick();
                RenewDialog.this.dismiss();
            }
        });
    }

    public void setDialogArgs(DialogArgs args) {
        mDialogArgs = args;
    }

    public void setClickListener(OnDialogClickListener listener) {
        mListener = listener;
    }

    public interface OnDialogClickListener {
        public void onCloseClick();

        public void onPositiveClick();
    }

    /**
     * Plain settings read once by initView; later changes do not update a dialog already created.
     */
    public static class DialogArgs {
        public String content;
        public String positiveText;
        public boolean cancelable;
    }
}
