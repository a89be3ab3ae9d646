/*
 * A DialogFragment base class that carries a typed argument object across creation and recreation.
 * setDialogArgs stores the object as the fragment's arguments Bundle, onCreateDialog parses it
 * back into the class from getDialogArgsClass, and subclasses build the dialog from it in
 * onObtainDialog. Dismiss and cancel are forwarded to optional listeners after the fragment's own
 * handling, and the show overloads log failures instead of throwing. Helpers let subclasses
 * inflate views with an optional theme and add a message plus an optional checkbox to an
 * AlertDialogBuilder.
 */
package com.miui.player.component.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.miui.player.R;
import com.xiaomi.music.parser.BundleObjectParser;
import com.xiaomi.music.util.MusicLog;

public abstract class BaseDialog extends DialogFragment {
    protected static final String TAG = "BaseDialog";

    private static final String EXTRA_ARGS = "dialog_args";

    protected DialogInterface.OnDismissListener mDismissListener;
    protected DialogInterface.OnCancelListener mCancelListener;
    /**
     * 0 means no override: inflate uses the activity's own theme.
     */
    private int mTheme;

    protected CheckBox mCheckBox;
    private Object mArgs;

    public void setTheme(int style) {
        mTheme = style;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mCancelListener = listener;
    }

    /**
     * True only when both listeners are set; one listener alone does not count.
     */
    protected boolean hasAction() {
        return mCancelListener != null && mDismissListener != null;
    }

    protected Object getDialogArgs() {
        return mArgs;
    }

    protected View inflate(int resId, ViewGroup root, boolean attachToRoot) {
        LayoutInflater inflater;
        if (mTheme != 0) {
            final Context context = new ContextThemeWrapper(getActivity(), mTheme);
            inflater = LayoutInflater.from(context);
        } else {
            inflater = LayoutInflater.from(getActivity());
        }

        return inflater.inflate(resId, root, attachToRoot);
    }

    protected abstract Class<?> getDialogArgsClass();

    protected abstract Dialog onObtainDialog(Object args);

    public void setDialogArgs(Object args) {
        // A Bundle is used as is, any other object is converted through BundleObjectParser, and
        // null clears the arguments.
        if (args instanceof Bundle) {
            setArguments((Bundle) args);
        } else if (args != null) {
            setArguments(BundleObjectParser.toBundle(args));
        } else {
            setArguments(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the parsed object under EXTRA_ARGS lets onCreateDialog rebuild it from saved
        // state after recreation instead of from the original arguments.
        if (mArgs != null) {
            outState.putBundle(EXTRA_ARGS, BundleObjectParser.toBundle(mArgs));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reset first, so a subclass that returns no args class always receives null.
        mArgs = null;
        Class<?> cls = getDialogArgsClass();
        if (cls != null) {
            Bundle args;
            if (savedInstanceState == null) {
                args = getArguments();
            } else {
                args = savedInstanceState.getBundle(EXTRA_ARGS);
            }

            mArgs = BundleObjectParser.parse(args, cls);
        }

        return onObtainDialog(mArgs);
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    protected void installCheckBoxAndMessage(AlertDialogBuilder builder, boolean checked,
                                             CharSequence checkBoxText, CharSequence message) {
        // Returns only when both texts are empty. If only checkBoxText is given, the message is
        // still set, even though it is empty.
        if (TextUtils.isEmpty(checkBoxText) && TextUtils.isEmpty(message)) {
            return;
        }

        builder.setMessage(message);
        if (!TextUtils.isEmpty(checkBoxText)) {
            // The checkbox goes into the builder's view container via setView, and mCheckBox is
            // kept so subclasses can read its checked state later.
            View content = inflate(R.layout.dialog_content_with_checkbox, null, false);
            mCheckBox = (CheckBox) content.findViewById(R.id.checkbox);
            mCheckBox.setText(checkBoxText);
            mCheckBox.setChecked(checked);
            builder.setView(content);
        }
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public void show(FragmentManager manager, String tag){
        // super.show can throw, for example when it is called after the activity has saved its
        // state; the error is logged and the dialog is simply not shown.
        try {
            super.show(manager, tag);
        }catch (Throwable t){
            MusicLog.e(TAG, "tag=" + tag, t);
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag){
        // Returns 0 when showing fails; otherwise it returns the id from committing the
        // transaction.
        int id = 0;
        try {
            id = super.show(transaction, tag);
        }catch (Throwable t){
            MusicLog.e(TAG, "tag=" + tag, t);
        }

        return id;
    }
}
