/*
 * Opens the create-playlist name dialog on the calling activity and returns success at once,
 * without waiting for anything the user enters.
 */
package com.miui.player.hybrid.feature;

import android.support.v4.app.FragmentActivity;

import com.miui.player.component.dialog.NameInputDialog;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.hybrid.Response;

@JsFeature(APILevel = 1, mode = 1)
public final class AlertCreatePlaylistDialog extends AbsHybridFeature {
    @Override
    protected Response invokeSync(Request request) {
        FragmentActivity activity = request.getNativeInterface().getActivity();
        NameInputDialog.showCreatePlaylistDialog(activity, activity.getSupportFragmentManager());
        // Success here means only that the dialog was shown.
        return RESPONSE_SUCCESS;
    }
}
