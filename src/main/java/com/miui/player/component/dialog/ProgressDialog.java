/*
 * Shows a progress dialog whose message can change while it is open. onObtainDialog reads
 * DialogArgs for the cancelable flag and the initial message, inflates the layout and keeps its
 * message view. setMessage always stores the text, but updates the view only once that view
 * exists, so text set before the dialog is built is replaced by args.message.
 */
package com.miui.player.component.dialog;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.miui.player.R;

public class ProgressDialog extends BaseDialog {
    private String mMessage;
    private TextView mMessageTv;

    @Override
    protected Class<?> getDialogArgsClass() {
        return DialogArgs.class;
    }

    @Override
    protected Dialog onObtainDialog(Object arg) {
        FragmentActivity context = getActivity();
        DialogArgs args = (DialogArgs) arg;
        setCancelable(args.cancelable);
        AlertDialogBuilder builder = new AlertDialogBuilder(context);

        View root = inflate(R.layout.progress_dialog, null, false);
        mMessageTv = ((TextView) root.findViewById(R.id.message));
        setMessage(args.message);

        builder.setView(root);
        return builder.create();
    }

    public void setMessage(String message) {
        mMessage = message;
        if (mMessageTv != null) {
            mMessageTv.setText(mMessage);
        }
    }

    public static class DialogArgs {
        public String message;
        public boolean cancelable;
    }
}
