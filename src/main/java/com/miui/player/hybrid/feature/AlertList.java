/*
 * Parses the request's raw JSON into list-dialog arguments, shows the list dialog on the calling
 * activity, and reports events through the request's JS callback rather than a returned response.
 * Positive and negative button clicks report the current selection and checkbox state. Item taps
 * report "clickitem" with the tapped index and its checked flag. Cancel and dismiss report only
 * their action. Each event builds its own JsResult and passes it through success() to callback(),
 * with no guard against several events for one request.
 */
package com.miui.player.hybrid.feature;

import android.content.DialogInterface;

import com.miui.player.component.dialog.ListDialog;
import com.xiaomi.music.hybrid.Callback;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.parser.JSON;

/**
 * Shows a list dialog and reports button clicks, item clicks, cancel and dismiss to the JS callback.
 */
@JsFeature(APILevel = 1, mode = 4)
public final class AlertList extends AbsHybridFeature {
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    final static String ACTION_CANCEL = "cancel";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    final static String ACTION_DISMISS = "dismiss";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    final static String ACTION_CLICK_ITEM = "clickitem";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    final static String ACTION_POSITIVE = "positive";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    final static String ACTION_NEGATIVE = "negative";

    @JsFeatureType
    static final class JsArgs extends ListDialog.DialogArgs {
    }

    @JsFeatureType
    static final class JsResult {
        public String action;
        public int selection;
        public boolean checked; // checkbox state
    }

    @Override
    protected void invokeCallback(final Request request) {
        // Final so the anonymous listeners can use it after this method returns.
        final Callback callback = request.getCallback();
        JsArgs args = JSON.parseObject(request.getRawParams(), JsArgs.class);

        final ListDialog dialog = new ListDialog();
        // Button clicks carry the selection and checkbox state at the moment of the press, so JS
        // gets both with the action in one result.
        dialog.setOnClickListenerEx(new ListDialog.OnClickListenerEx() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int selection, boolean checked) {
                JsResult result = new JsResult();
                result.action = ACTION_POSITIVE;
                result.checked = checked;
                result.selection = selection;
                callback(callback, success(result));
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int selection, boolean checked) {
                JsResult result = new JsResult();
                result.action = ACTION_NEGATIVE;
                result.checked = checked;
                result.selection = selection;
                callback(callback, success(result));
            }
        });

        // Item taps are reported separately from button presses. They reuse the same selection and
        // checked fields, so JS tells them apart only by the action string.
        dialog.setOnItemClickLisener(new ListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(DialogInterface dialogInterface, int selection, boolean isChecked) {
                JsResult result = new JsResult();
                result.action = ACTION_CLICK_ITEM;
                result.selection = selection;
                result.checked = isChecked;
                callback(callback, success(result));
            }
        });

        // Cancel and dismiss are separate listeners. If the dialog fires both, JS receives two
        // results.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                JsResult result = new JsResult();
                result.action = ACTION_CANCEL;
                callback(callback, success(result));
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                JsResult result = new JsResult();
                result.action = ACTION_DISMISS;
                callback(callback, success(result));
            }
        });

        // Arguments and all listeners are attached before show(), so the dialog is fully
        // configured when the activity's fragment manager takes it.
        dialog.setDialogArgs(args);
        dialog.show(request.getNativeInterface().getActivity().getSupportFragmentManager(), null);
    }
}
