/*
 * Records a count statistic for a display item when a stat call target fires, taking the action
 * name from the URI path.
 */
package com.miui.player.display.handler;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.miui.player.display.handler.EventBus.EventHandler;
import com.miui.player.display.model.Subscription.Target;
import com.miui.player.stat.TrackEventHelper;
import com.miui.player.stat.TrackEventHelper.DisplayItemStatInfo;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;

final class StatHandler implements EventHandler {
    static final String TAG = "StatHandler";

    @Override
    public boolean handle(Activity activity, Target target) {
        // Example: path segments [stat, click] give the action click, while a path with only one
        // segment gives null and nothing is recorded. target.uri is non-null here because
        // DefaultEventHandler dispatches only URIs it could match.
        String action = target.uri.getPathSegments().size() > 1 ? target.uri.getPathSegments().get(1) : null;
        if (target.item.stat_info != null && !TextUtils.isEmpty(action)) {
            try {
                DisplayItemStatInfo info = TrackEventHelper.getDisplayItemStatInfo(target.item);
                if (info != null) {
                    // Nothing is sent when TrackEventHelper returns no info; a JSONException is
                    // logged, and the handler still returns true.
                    MusicTrackEvent.buildCount(action, info.statTo).setCategory(info.category).putAll(info.json).apply();
                }
            } catch (JSONException e) {
                MusicLog.w(TAG, "handle fail", e);
            }
        }
        return true;
    }

}
