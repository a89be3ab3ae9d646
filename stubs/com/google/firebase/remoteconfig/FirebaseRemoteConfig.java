// Stand-in for Firebase Remote Config (firebase-config is not served). There is no config server
// here: the values are the in-app defaults that setDefaults reads from an XML resource.
package com.google.firebase.remoteconfig;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig sInstance;

    private volatile Map<String, String> mDefaults = Collections.emptyMap();

    /** Like the real one, needs the default FirebaseApp, whose context reads the resources. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp.getInstance();
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /**
     * Reads a defaults file of the form
     * {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>}
     * and replaces the defaults with its entries.
     */
    public void setDefaults(int resourceId) {
        Resources res = FirebaseApp.getInstance().getApplicationContext().getResources();
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = res.getXml(resourceId)) {
            String key = null;
            String value = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("can't read remote config defaults " + resourceId, e);
        }
        mDefaults = defaults;
    }

    /** No server to fetch from: the task fails at once and the defaults stay in force. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forException(new Exception("no remote config server"));
    }

    /** Nothing is ever fetched, so there is nothing to activate. */
    public boolean activateFetched() {
        return false;
    }

    /** "1", "true", "t", "yes", "y" and "on" (any case) are true; anything else or no value, false. */
    public boolean getBoolean(String key) {
        String v = mDefaults.get(key);
        return v != null && v.trim().toLowerCase().matches("1|true|t|yes|y|on");
    }

    /** 0 when there is no value or it isn't a whole number. */
    public long getLong(String key) {
        String v = mDefaults.get(key);
        try {
            return v != null ? Long.parseLong(v.trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** "" when there is no value. */
    public String getString(String key) {
        String v = mDefaults.get(key);
        return v != null ? v : "";
    }
}
