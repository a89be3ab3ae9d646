/*
 * Answers a "newplaylist" call target by opening the dialog for naming a new playlist, without
 * reading the target itself.
 */
package com.miui.player.display.handler;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.miui.player.component.dialog.NameInputDialog;
import com.miui.player.display.handler.EventBus.EventHandler;
import com.miui.player.display.model.Subscription;

public class NewPlaylistHandler implements EventHandler {
    @Override
    public boolean handle(Activity activity, Subscription.Target target) {
        // The cast needs a FragmentActivity; any other activity fails here, and
        // DefaultEventHandler only logs the exception.
        NameInputDialog.showCreatePlaylistDialog(
                activity.getApplicationContext(), ((FragmentActivity)activity).getSupportFragmentManager());
        return true;
    }
}
