/*
 * Maps event names such as a click or an exposure to ordered lists of targets, and each target can
 * turn itself into an Android Intent. fastjson fills each Target, and its setters expand short
 * action and package names through two static tables and complete relative URIs with the app's
 * custom scheme. Values should therefore go through setUriString, setAction and setPackage rather
 * than be assigned raw. subscribe appends a target, setSubscription replaces the whole map, and
 * addClickSubscription gives a DisplayItem a navigation target followed by a click-statistics
 * target.
 */
package com.miui.player.display.model;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Subscription {
    static final String TAG = "Subscription";

    public interface Event {
        String CLICK = "click";
        String LONGCLICK = "long_click";
        String EXPOSURE = "exposure";
        String PURCHASE = "purchase";
    }

    @JSONType
    public static final class Target {
        /**
         * fastjson never reads or writes this field; code sets it so that intent() can tag the URI
         * with the source page.
         */
        @JSONField(deserialize = false, serialize = false)
        public DisplayItem item;
        /**
         * Written out as a plain field but read back only through setAction, so the abbreviation
         * table is applied on input; pkg works the same way with setPackage.
         */
        @JSONField(deserialize = false, serialize = true)
        public String action;
        @JSONField(deserialize = false, serialize = true)
        public String pkg;
        @JSONField
        public String method;
        /**
         * fastjson handles this only as the string property named uri, through setUriString and
         * getUriString.
         */
        @JSONField(deserialize = false, serialize = false)
        public Uri uri;
        @JSONField
        public int flags;
        @JSONField
        public Map<String, String> extras;

        /**
         * Builds a new Intent from action, package, flags, data URI and string extras; method is
         * not used here. An empty pkg leaves the package unset, and null extras add nothing.
         */
        public Intent intent() {
            Intent intent = new Intent();
            intent.setAction(action);
            if (!TextUtils.isEmpty(pkg)) {
                intent.setPackage(pkg);
            }
            intent.setFlags(flags);
            Uri dataUri = uri;
            // The prev parameter is appended only when an item is set and the URI has no non-empty
            // prev, so an explicit value is kept; the stored uri itself stays unchanged.
            if (item != null && uri != null
                    && TextUtils.isEmpty(uri.getQueryParameter("prev"))) {
                dataUri = uri.buildUpon()
                        .appendQueryParameter("prev", DisplayItemUtils.sourcePage(item))
                        .build();
            }
            intent.setData(dataUri);

            if (extras != null) {
                for (Map.Entry<String, String> entry : extras.entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }
            return intent;
        }

        @JSONField(name = "uri")
        public void setUriString(String uriString) {
            if (uriString == null) {
                uri = null;
            } else if (uriString.startsWith(":")) {
                uri = Uri.parse("miui-music" + uriString);
            } else if (uriString.startsWith("/")) {
                uri = Uri.parse("miui-music://display" + uriString);
            } else {
                uri = Uri.parse(uriString);
            }
        }

        @JSONField(name = "uri")
        public String getUriString() {
            return uri != null ? uri.toString() : null;
        }

        @JSONField(name = "action")
        public void setAction(String actionName) {
            // Known abbreviations are replaced, so view becomes Intent.ACTION_VIEW; unknown names
            // and null pass through unchanged.
            action = ACTION_ABBR.containsKey(actionName) ? ACTION_ABBR.get(actionName) : actionName;
        }

        @JSONField(name = "pkg")
        public void setPackage(String packageName) {
            pkg = PACKAGE_ABBR.containsKey(packageName) ? PACKAGE_ABBR.get(packageName) : packageName;
        }

    }

    public interface Method {
        String ACTIVITY = "activity";
        String BROADCAST = "broadcast";
        String SERVICE = "service";
        String CALL = "call";
    }

    public static final String ACTION_ABBR_VIEW = "view";
    public static final String PACKAGE_ABBR_SELF = "self";

    private static final Map<String, String> ACTION_ABBR = new ArrayMap<>();
    private static final Map<String, String> PACKAGE_ABBR = new ArrayMap<>();

    static {
        ACTION_ABBR.put(ACTION_ABBR_VIEW, Intent.ACTION_VIEW);

        PACKAGE_ABBR.put(PACKAGE_ABBR_SELF, "com.miui.player");
    }

    /**
     * Maps each event name to its targets in subscription order; lists stored by setSubscription
     * are the caller's own objects, not copies.
     */
    private final Map<String, List<Subscription.Target>> mSubscriptions = new ArrayMap<>();

    /**
     * Never returns null: it gives a read-only view, or an empty list for an unknown event.
     */
    public List<Subscription.Target> getTargets(String event) {
        List<Subscription.Target> targets = mSubscriptions.get(event);
        return targets != null ? Collections.unmodifiableList(targets) : Collections.<Subscription.Target>emptyList();
    }

    /**
     * Creates the list on first use; the same target may be added twice, and each call appends at
     * the end.
     */
    public void subscribe(String event, Subscription.Target target) {
        List<Subscription.Target> exists = mSubscriptions.get(event);
        if (exists == null) {
            exists = new ArrayList<>();
            mSubscriptions.put(event, exists);
        }

        exists.add(target);
    }

    public void setSubscription(Map<String, List<Subscription.Target>> subscriptions) {
        mSubscriptions.clear();
        if (subscriptions != null) {
            mSubscriptions.putAll(subscriptions);
        }
    }

    /**
     * The map is read-only, but its lists are not wrapped, so changes made through them reach this
     * subscription.
     */
    public Map<String, List<Subscription.Target>> getSubscription() {
        return Collections.unmodifiableMap(mSubscriptions);
    }

    public static Subscription create(String event, Subscription.Target target) {
        Subscription subscription = new Subscription();
        List<Subscription.Target> targets = new ArrayList<>(1);
        targets.add(target);
        Map<String, List<Subscription.Target>> map = new ArrayMap<>();
        map.put(event, targets);
        subscription.setSubscription(map);
        return subscription;
    }

    /**
     * item must be non-null. The click gets the target built from uri, action and method first,
     * then a call target for the stat/click URI; both use the package abbreviation self.
     */
    public static void addClickSubscription(DisplayItem item, String uri, String action, String method) {
        if (item.subscription == null) {
            item.subscription = new Subscription();
        }
        Subscription.Target target = new Subscription.Target();
        target.item = item;
        target.setUriString(uri);
        target.setAction(action);
        target.setPackage(PACKAGE_ABBR_SELF);
        target.method = method;
        item.subscription.subscribe(Subscription.Event.CLICK, target);

        Subscription.Target statTarget = new Subscription.Target();
        statTarget.item = item;
        statTarget.uri = new Uri.Builder().scheme("miui-music").authority("call")
                .appendPath("stat").appendPath("click").build();
        statTarget.setPackage(PACKAGE_ABBR_SELF);
        statTarget.method = Subscription.Method.CALL;
        item.subscription.subscribe(Subscription.Event.CLICK, statTarget);
    }
}
