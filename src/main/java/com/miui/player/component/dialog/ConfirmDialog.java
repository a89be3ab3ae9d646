/*
 * Builds a yes/no dialog from a DialogArgs object, which BaseDialog supplies after
 * getDialogArgsClass names the type. Each button reads the optional checkbox's state at click time
 * and passes it to an overridable hook. By default the hook forwards to the OnClickListenerEx, if
 * one is set. When the args ask for it, the message is parsed as HTML.
 */
package com.miui.player.component.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.Html;

import com.miui.player.hybrid.feature.JsFeatureType;

/**
 * For yes ,no choose.
 */
public class ConfirmDialog extends BaseDialog {
    private OnClickListenerEx mClickListenerEx;

    /**
     * mCheckBox comes from BaseDialog; with no checkbox installed this reports false.
     */
    private boolean isChecked() {
        return mCheckBox != null && mCheckBox.isChecked();
    }

    public void setOnClickListenerEx(OnClickListenerEx listenerEx) {
        mClickListenerEx = listenerEx;
    }

    @Override
    protected boolean hasAction() {
        // A registered listener counts as an action in addition to whatever the base class already
        // treats as one.
        return mClickListenerEx != null || super.hasAction();
    }

    @Override
    protected Class<?> getDialogArgsClass() {
        return DialogArgs.class;
    }

    @Override
    public Dialog onObtainDialog(Object argObject) {
        FragmentActivity activity = getActivity();
        DialogArgs args = (DialogArgs) argObject;

        setCancelable(args.cancelable);
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(args.title);
        builder.setPositiveButton(args.positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checkbox is read when the button is pressed, so the user's latest toggle is
                // reported.
                onPositiveClick(dialog, isChecked());
            }
        });
        builder.setNegativeButton(args.negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNegativeClick(dialog, isChecked());
            }
        });
        // The message is parsed as HTML only when isSpannableMessage is set; otherwise the raw
        // string is shown.
        CharSequence message = args.isSpannableMessage ? Html.fromHtml(args.message) : args.message;
        // Adds the checkbox, with its hint and initial state, together with the message to the
        // builder.
        installCheckBoxAndMessage(builder, args.checkDefaultValue, args.checkhint, message);
        return builder.create();
    }

    /**
     * Subclasses may override these hooks; the defaults do nothing when no listener is set.
     */
    protected void onPositiveClick(DialogInterface dialog, boolean checked) {
        if (mClickListenerEx != null) {
            mClickListenerEx.onPositiveClick(dialog, checked);
        }
    }

    protected void onNegativeClick(DialogInterface dialog, boolean checked) {
        if (mClickListenerEx != null) {
            mClickListenerEx.onNegativeClick(dialog, checked);
        }
    }

    /**
     * Dialog parameters. checkhint labels the checkbox, checkDefaultValue is its initial state,
     * and cancelable is applied through setCancelable.
     */
    @JsFeatureType
    public static class DialogArgs {
        public String title;
        public String message;
        public String positiveText;
        public String negativeText;
        public String checkhint;
        public boolean checkDefaultValue;
        public boolean isSpannableMessage;
        public boolean cancelable;
    }

    /**
     * Callback receiving which button was pressed along with the checkbox state at that moment.
     */
    public interface OnClickListenerEx {
        void onPositiveClick(DialogInterface dialog, boolean checked);

        void onNegativeClick(DialogInterface dialog, boolean checked);
    }

}
