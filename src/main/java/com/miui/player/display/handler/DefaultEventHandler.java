/*
 * Last handler that every EventBus holds: it acts on a target by its method field, starting an
 * activity or a service, sending a broadcast, or, for "call" targets, passing the target to a
 * sub-handler picked by URI. The constructor registers the call handlers in a UriObjectMatcher,
 * and call() looks one up only for URIs with the scheme it checks.
 */
package com.miui.player.display.handler;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.miui.player.display.handler.EventBus.EventHandler;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.DisplayUriConstants;
import com.miui.player.display.model.Subscription;
import com.miui.player.util.Configuration;
import com.miui.player.util.OnlineServiceHelper;
import com.miui.player.util.UriObjectMatcher;
import com.xiaomi.music.util.MusicLog;

public final class DefaultEventHandler implements EventHandler, DisplayUriConstants {
    static final String TAG = "DefaultEventHandler";
    private final UriObjectMatcher<EventHandler> mMatcher;
    DefaultEventHandler() {
        mMatcher = new UriObjectMatcher<EventHandler>();
        mMatcher.add(new FavoriteHandler(), "call", "favorite");
        mMatcher.add(new DownloadHandler(), "call", "download");
        mMatcher.add(new FollowHandler(), "call", "follow");
        // The extra "*" element leaves room for the action segment that StatHandler reads from the
        // path.
        mMatcher.add(new StatHandler(), "call", "stat", "*");
        mMatcher.add(new NewPlaylistHandler(), "call", "newplaylist");
    }

    @Override
    public boolean handle(Activity activity, Subscription.Target target) {
        try {
            // While the online switch is off, a target whose URI asks for an online check is
            // consumed here, and only the dialog for turning on the online service is shown.
            if (target.uri != null && target.uri.getBooleanQueryParameter("check_online_service", false)){
                if (!Configuration.isOnlineSwitchOpened(activity)) {
                    OnlineServiceHelper.showOpenOnlineServiceDialog((FragmentActivity) activity);
                    return true;
                }
            }
            MusicLog.d(TAG, "ref= " + DisplayItemUtils.ref(target.item));
            if (TextUtils.equals("activity", target.method)) {
                activity.startActivity(target.intent());
            } else if (TextUtils.equals("service", target.method)) {
                activity.startService(target.intent());
            } else if (TextUtils.equals("broadcast", target.method)) {
                activity.sendBroadcast(target.intent());
            } else if (TextUtils.equals("call", target.method)) {
                if (!call(activity, target)) {
                    throw new IllegalArgumentException("no handler to receive the target, target="
                            + target.uri);
                }
            } else {
                throw new IllegalArgumentException("bad method, method=" + target.method);
            }
        } catch (Throwable e) {
            MusicLog.i(TAG, "handle error, this=" + this, e);
        }
        return true;
    }

    /**
     * Returns false for a null URI, another scheme or no matching entry, which handle turns into a
     * logged IllegalArgumentException; otherwise it returns the sub-handler's own result.
     */
    private final boolean call(Activity activity, Subscription.Target target) {
        if (target.uri != null) {
            if ("miui-music".equals(target.uri.getScheme())) {
                final EventHandler handler = mMatcher.get(target.uri);
                if (handler != null) {
                    return handler.handle(activity, target);
                }
            }
        }
        return false;
    }

}
