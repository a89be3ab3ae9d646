/*
 * Adapts Firebase Remote Config to the app's IRemoteConfig interface. The constructor initialises
 * Firebase, installs XML defaults and starts an asynchronous fetch whose values are activated only
 * on success. Until then, the getters return the defaults or earlier activated values. In test
 * mode, flagged per key in preferences, the getters read a parallel key ending in "_test" instead.
 */
package com.miui.player.util;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.miui.player.R;
import com.xiaomi.music.network.AddressConstants;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.util.PreferenceUtil;
import com.xiaomi.music.util.RemoteConfigHelper;

import java.io.File;

public class FirebaseRemoteConfigWrapper implements RemoteConfigHelper.IRemoteConfig {
    private final static String TAG = "FirebaseRemoteConfigWrapper";
    /**
     * Evaluated once at class load from whether a marker file exists in the download folder.
     * Creating or deleting the file later has no effect until the process restarts.
     */
    public static final boolean IS_TEST_MODE =
            new File(AddressConstants.DOWNLOAD_PATH + File.separator + "global_music_test").exists();
    /**
     * Cache lifetime passed to fetch: 1 second in test mode, so cached values expire almost at
     * once; otherwise 6 * 60 * 60 = 21,600 seconds.
     */
    private static final long CACHE_EXPIRATION_SECONDS = IS_TEST_MODE ? 1 : 6 * 60 * 60;
    public final static String TEST_PARAM_PREFIX = "test_remote_";
    private final FirebaseRemoteConfig mFirebaseRemoteConfig;

    public FirebaseRemoteConfigWrapper(Context context) {
        MusicTrace.beginTrace(TAG, "init FireBaseRemoteConfig");
        FirebaseApp.initializeApp(context);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaults(R.xml.firebase_remote_config_defaults);
        mFirebaseRemoteConfig.fetch(CACHE_EXPIRATION_SECONDS)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        MusicLog.i(TAG, "firebase remote config fetch success");
                        FirebaseRemoteConfig.getInstance().activateFetched();
                    } else {
                        MusicLog.i(TAG, "firebase remote config fetch failed");
                    }
                }
            });
        MusicTrace.endTrace();
    }

    private String checkTestMode(String key) {
        // Example: in test mode with the preference "test_remote_foo" set to true, key "foo" is
        // read as "foo_test"; in every other case the key is used unchanged.
        return IS_TEST_MODE
                && PreferenceUtil.getDefault().getBoolean(TEST_PARAM_PREFIX + key, false) ?
                key + "_test" :
                key;
    }

    @Override
    public boolean getBoolean(String key) {
        return mFirebaseRemoteConfig.getBoolean(checkTestMode(key));
    }

    @Override
    public long getLong(String key) {
        return mFirebaseRemoteConfig.getLong(checkTestMode(key));
    }

    @Override
    public String getString(String key) {
        return mFirebaseRemoteConfig.getString(checkTestMode(key));
    }
}
