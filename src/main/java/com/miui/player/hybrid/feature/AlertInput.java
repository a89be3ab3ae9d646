/*
 * Parses the request's raw JSON into input-dialog arguments, shows the dialog on the calling
 * activity, and reports each user action through the request's JS callback rather than a returned
 * response. Button clicks send the action together with the entered text. Cancel and dismiss send
 * only the action. Every event builds its own JsResult and passes it through success() to
 * callback().
 */
package com.miui.player.hybrid.feature;

import android.content.DialogInterface;

import com.miui.player.component.dialog.InputDialog;
import com.xiaomi.music.hybrid.Callback;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.parser.JSON;

/**
 * Shows an input dialog and reports the user's action and entered text to the JS callback.
 */
@JsFeature(APILevel = 1, mode = 4)
public final class AlertInput extends AbsHybridFeature {
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    final static String ACTION_CANCEL = "cancel";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    final static String ACTION_DISMISS = "dismiss";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    final static String ACTION_POSITIVE = "positive";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    final static String ACTION_NEGATIVE = "negative";

    @JsFeatureType
    static final class JsArgs extends InputDialog.DialogArgs {
    }

    @JsFeatureType
    static final class JsResult {
        public String action;
        public String input;
    }

    @Override
    public void invokeCallback(final Request request) {
        // Final so the anonymous listeners can use it after this method returns.
        final Callback callback = request.getCallback();
        String rawParams = request.getRawParams();
        JsArgs args = JSON.parseObject(rawParams, JsArgs.class);
        final InputDialog dialog = new InputDialog();
        // No listener checks whether another has already reported, so one request can yield
        // several callbacks if the dialog fires more than one event.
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
        // Both buttons carry the entered text, so JS receives what was typed even when the
        // negative button is pressed.
        dialog.setOnClickListenerEx(new InputDialog.OnClickListenerEx() {
            @Override
            public void onNegativeClick(DialogInterface dialog, String input) {
                JsResult result = new JsResult();
                result.action = ACTION_NEGATIVE;
                result.input = input;
                callback(callback, success(result));
            }

            @Override
            public void onPositiveClick(DialogInterface dialog, String input) {
                JsResult result = new JsResult();
                result.action = ACTION_POSITIVE;
                result.input = input;
                callback(callback, success(result));
            }
        });
        // Arguments and listeners are all attached before show(), so the dialog is fully
        // configured when the activity's fragment manager takes it.
        dialog.setDialogArgs(args);
        dialog.show(request.getNativeInterface().getActivity().getSupportFragmentManager(), null);
    }
}
