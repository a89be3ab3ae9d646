/*
 * Builds a single-field text input dialog from a DialogArgs object supplied through BaseDialog.
 * Each edit enables the positive button only when the trimmed text is non-empty and not in the
 * disallowed list. Both buttons pass the untrimmed text to the OnClickListenerEx, if set. Any
 * watcher set through setInputWatcher must be present before the dialog is created, since it is
 * attached then.
 */
package com.miui.player.component.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.miui.player.R;
import com.miui.player.hybrid.feature.JsFeatureType;

import java.util.Arrays;

/**
 * 输入 dialog
 */
public class InputDialog extends BaseDialog {
    private OnClickListenerEx mClickListener;
    private TextWatcher mInputWatcher;

    public void setOnClickListenerEx(OnClickListenerEx listener) {
        mClickListener = listener;
    }

    public void setInputWatcher(TextWatcher inputWatcher) {
        this.mInputWatcher = inputWatcher;
    }


    @Override
    protected boolean hasAction() {
        return mClickListener != null || super.hasAction();
    }

    @Override
    protected Class<?> getDialogArgsClass() {
        return DialogArgs.class;
    }

    @Override
    protected Dialog onObtainDialog(Object argObject) {
        DialogArgs args = (DialogArgs) argObject;
        // The args array is sorted in place, because binarySearch below needs sorted input; for
        // example, {"b","a"} becomes {"a","b"}.
        final String[] disallows = args.disallowTexts;
        if (null != disallows) {
            Arrays.sort(disallows);
        }

        setCancelable(args.cancelable);

        final View content = inflate(R.layout.dialog_content_input, null, false);
        final EditText editor = (EditText) content.findViewById(R.id.input);
        editor.setText(args.defaultText);
        editor.setHint(args.hintText);
        // Selects all of the default text, so typing replaces it.
        editor.setSelection(0, editor.length());
        editor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed text is checked. For example, "  a  " is compared as "a", and whitespace
                // alone disables the button.
                String text = editor.getText().toString().trim();
                AlertDialogBuilder.getButton(getDialog(), DialogInterface.BUTTON_POSITIVE).setEnabled(
                        !TextUtils.isEmpty(text) && (null == disallows || Arrays.binarySearch(disallows, text) < 0));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (null != mInputWatcher) {
            // Added after the validation watcher, so it runs after the button state is updated.
            editor.addTextChangedListener(mInputWatcher);
        }

        Dialog alertDialog = new AlertDialogBuilder(getActivity()).setTitle(args.title).
                setMessage(!TextUtils.isEmpty(args.message) ? args.message : getActivity().getString(R.string.input_hint_prefix, args.title)).
                setPositiveButton(args.positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != mClickListener) {
                            // The raw editor text is passed, not the trimmed form used for
                            // validation.
                            mClickListener.onPositiveClick(dialog, editor.getText().toString());
                        }
                    }
                }).setNegativeButton(args.negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != mClickListener) {
                            mClickListener.onNegativeClick(dialog, editor.getText().toString());
                        }
                    }
                }).setView(content).create();

        // showInputMethod defaults to true, so the keyboard opens with the dialog unless the args
        // turn it off.
        if (args.showInputMethod) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return alertDialog;
    }

    /**
     * Dialog parameters; disallowTexts lists values that keep the positive button disabled.
     */
    @JsFeatureType
    public static class DialogArgs {
        public String title;
        public String message;
        public String defaultText;
        public String hintText;
        public String positiveText;
        public String negativeText;
        public String[] disallowTexts;
        public boolean showInputMethod = true;
        public boolean cancelable;

    }

    /**
     * Callback receiving which button was pressed together with the current editor text.
     */
    public interface OnClickListenerEx {
        void onPositiveClick(DialogInterface dialog, String text);

        void onNegativeClick(DialogInterface dialog, String text);
    }
}
