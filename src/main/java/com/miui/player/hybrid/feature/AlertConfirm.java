/*
 * Parses the request's raw JSON into dialog arguments, shows a confirm dialog on the calling
 * activity, and reports the user's action through the request's JS callback instead of returning a
 * response. Cancel, dismiss, positive and negative events each build a fresh JsResult with the
 * matching action string and pass it through success() to callback(). The four action strings are
 * exposed to JS as constants so the page can compare the returned action against them.
 */
package com.miui.player.hybrid.feature;

import android.content.DialogInterface;

import com.miui.player.component.dialog.ConfirmDialog;
import com.xiaomi.music.hybrid.Callback;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.parser.JSON;

/**
 * Shows a confirm dialog and reports the user's action (and checkbox state) to the JS callback.
 */
@JsFeature(APILevel = 1, mode = 4)
public final class AlertConfirm extends AbsHybridFeature {
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    final static String ACTION_CANCEL = "cancel";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    final static String ACTION_DISMISS = "dismiss";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    final static String ACTION_POSITIVE = "positive";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    final static String ACTION_NEGATIVE = "negative";

    @JsFeatureType
    static final class JsArgs extends ConfirmDialog.DialogArgs {
    }

    @JsFeatureType
    static final class JsResult {
        public String action;
        public boolean checked; // checkbox state
    }

    @Override
    protected void invokeCallback(final Request request) {
        // Final so the anonymous listeners can still reach it after this method has returned.
        final Callback callback = request.getCallback();
        String rawParams = request.getRawParams();
        JsArgs args = JSON.parseObject(rawParams, JsArgs.class);
        final ConfirmDialog dialog = new ConfirmDialog();
        // Each listener reports on its own with no guard, so one request can produce more than one
        // callback if the dialog fires several of these events.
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
        dialog.setOnClickListenerEx(new ConfirmDialog.OnClickListenerEx() {
            @Override
            public void onPositiveClick(DialogInterface dialog, boolean checked) {
                JsResult result = new JsResult();
                result.action = ACTION_POSITIVE;
                result.checked = checked;
                callback(callback, success(result));
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, boolean checked) {
                JsResult result = new JsResult();
                result.action = ACTION_NEGATIVE;
                result.checked = checked;
                callback(callback, success(result));
            }
        });
        // The arguments and every listener are attached before show(), so the dialog is fully set
        // up when it is handed to the activity's fragment manager.
        dialog.setDialogArgs(args);
        dialog.show(request.getNativeInterface().getActivity().getSupportFragmentManager(), null);
    }
}
