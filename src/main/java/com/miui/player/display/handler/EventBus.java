/*
 * Per-activity dispatcher for display events. register binds a view to subscription targets
 * through a pooled Event. When such an event fires, handleEvent offers each target to the handlers
 * newest first, ending with the shared DefaultEventHandler that the constructor adds. A separate
 * list of DispatchedEventHandler carries named in-app events, such as the DISPATCHED_EVENT_* keys,
 * with an optional payload, again newest first.
 */
package com.miui.player.display.handler;

import android.app.Activity;
import android.view.View;

import com.miui.player.display.model.Subscription;

import java.util.ArrayList;
import java.util.List;

public final class EventBus {
    public static final String DISPATCHED_EVENT_DOWNLOAD = "dispatched_event_download";
    public static final String DISPATCHED_EVENT_FOLLOW = "dispatched_event_follow";
    public static final String DISPATCHED_EVENT_UNFOLLOW = "dispatched_event_unfollow";
    public static final String DISPATCHED_EVENT_CHANGE_VIEW_TYPE = "dispatched_event_change_view_type";
    public static final String DISPATCHED_EVENT_CHANGE_LOCAL_SORT = "dispatched_event_change_local_sort";
    public static final String DISPATCHED_EVENT_PLAY = "dispatched_event_play";
    public static final String DISPATCHED_EVENT_CLICK_SIMILAR_VIDEO = "dispatched_event_similar_video";
    public static final String DISPATCHED_EVENT_CLICK_VIDEO_ITEM = "dispatched_event_video_item";
    public static final String DISPATCHED_EVENT_PUSH_AUTO_PLAY_FIRST_VIDEO = "dispatched_event_push_auto_play_first_video";
    public static final String DISPATCHED_EVENT_PRIMARY_COLOR = "dispatch_event_primary_color";
    public static final String DISPATCHED_EVENT_BACK = "dispatched_event_back";
    public static final String DISPATCHED_EVENT_LOCAL_SONG_LIST_CHANGED = "dispatched_event_local_song_list_changed";
    public static interface EventHandler {
        boolean handle(Activity activity, Subscription.Target target);
    }

    public static interface DispatchedEventHandler {
        boolean handle(String event, Object obj);
    }

    /**
     * One static default handler is shared by every bus; it keeps no per-activity state, since the
     * activity is passed to handle on each call.
     */
    private final static EventHandler INSTANCE = new DefaultEventHandler();

    private final ArrayList<EventHandler> mHandlers;
    private final ArrayList<DispatchedEventHandler> mDispatchedEventHandlers;
    private final Activity mActivity;

    public EventBus(Activity activity) {
        mHandlers = new ArrayList<EventHandler>();
        mDispatchedEventHandlers = new ArrayList<DispatchedEventHandler>();
        mActivity = activity;
        addEventHandler(INSTANCE);
    }

    public boolean handleEvent(Subscription.Target target) {
        // Walks from the end, so handlers added later run first and can claim a target. The
        // default handler sits at index 0 and, because it always returns true, ends the walk
        // unless it was removed.
        for (int i = mHandlers.size() - 1; i >= 0; i--) {
            final EventHandler handler = mHandlers.get(i);
            if (handler.handle(mActivity, target)) {
                return true;
            }
        }
        return false;
    }

    public Event obtain(String event, View view) {
        return Event.create(this, event, view);
    }

    public boolean register(String event, View view, Subscription subscription) {
        // Returns false without touching the view when there is no subscription or it lists no
        // targets for this event name; otherwise the view is bound and true is returned.
        if (subscription != null) {
            List<Subscription.Target> targets = subscription.getTargets(event);
            if (!targets.isEmpty()) {
                obtain(event, view).register(targets);
                return true;
            }
        }
        return false;
    }

    public void unregister(String event, View view) {
        // Both unregister and post take a fresh pooled Event; it reaches what register set up only
        // through the view, its listeners or its tag.
        obtain(event, view).unregister();
    }

    public void post(String event, View view) {
        obtain(event, view).post();
    }

    public void addEventHandler(EventHandler handler) {
        mHandlers.add(handler);
    }

    public void removeEventHandler(EventHandler handler) {
        // ArrayList.remove drops only the first equal entry, so a handler added twice stays in the
        // list once.
        mHandlers.remove(handler);
    }

    public boolean dispatchDispatchedEvent(String event) {
        return dispatchDispatchedEvent(event, null);
    }

    public boolean dispatchDispatchedEvent(String event, Object obj) {
        // Same newest-first order as handleEvent; false means no handler claimed the event,
        // including when none are registered.
        for (int i = mDispatchedEventHandlers.size() - 1; i >= 0; i--) {
            final DispatchedEventHandler handler = mDispatchedEventHandlers.get(i);
            if (handler.handle(event, obj)) {
                return true;
            }
        }
        return false;
    }

    public void addDispatchedEventHandler(DispatchedEventHandler handler) {
        mDispatchedEventHandlers.add(handler);
    }

    public void removeDispatchedEventHandler(DispatchedEventHandler handler) {
        mDispatchedEventHandlers.remove(handler);
    }

}
