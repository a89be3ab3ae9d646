package com.xiaomi.music.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.miui.player.util.FirebaseRemoteConfigWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * Once registered, the remote config answers every key RemoteConfigHelper reads; with no server its
 * answers are the defaults XML, which must keep the built-in defaults (ads off and the rest).
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseRemoteConfigDefaultsTest {

    @Test
    public void defaultsXmlKeepsTheBuiltInDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setApplicationId("1:1:android:1").build());
        RemoteConfigHelper.IRemoteConfig remote = new FirebaseRemoteConfigWrapper(context);
        for (Map.Entry<String, Object> e : RemoteConfigHelper.DEFAULT_VALUES.entrySet()) {
            String key = e.getKey();
            Object builtIn = e.getValue();
            if (builtIn instanceof Boolean) {
                assertEquals(key, builtIn, remote.getBoolean(key));
            } else if (builtIn instanceof Number) {
                assertEquals(key, ((Number) builtIn).longValue(), remote.getLong(key));
            } else {
                assertEquals(key, builtIn, remote.getString(key));
            }
        }
    }
}
