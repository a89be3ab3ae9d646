/*
 * Phone variant of ApplicationHelper. It names the playback service and main activity classes, and
 * exposes an IDeviceCompat that maps numeric ids to fragment and activity classes. While the
 * application is alive it listens for media mount and eject broadcasts. onApplicationCreate
 * registers the receiver on the inherited mContext and onApplicationDestroy unregisters it, so the
 * two calls must be paired. Each matching broadcast triggers a change notification on the
 * scanned-audio URI so that its observers can reload.
 */
package com.miui.player.phone.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.component.DisplayFragment;
import com.miui.player.component.MusicBaseActivity;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.phone.ui.AudioPreview;
import com.miui.player.phone.ui.MusicSettings;
import com.miui.player.phone.ui.NowplayingFragment;
import com.miui.player.service.MediaPlaybackService;
import com.miui.player.ui.MusicBrowserActivity;
import com.miui.player.util.IDeviceCompat;

public class PhoneApplicationHelper extends ApplicationHelper {
    static final String TAG = "PhoneApplicationHelper";

    /**
     * Only fragment ids 2 and 10 and activity ids 1 and 2 are mapped. Any other id throws
     * IllegalArgumentException instead of returning null.
     */
    private final IDeviceCompat mDeviceCompat = new IDeviceCompat() {
        public Class<? extends Fragment> getFragmentClass(int fragmentId) {
            switch (fragmentId) {
                case 2:
                    return NowplayingFragment.class;
                case 10:
                    return DisplayFragment.class;
                default:
                    throw new IllegalArgumentException("bad key for fragment, key=" + fragmentId);
            }
        }

        public Class<? extends Activity> getActivityClass(int activityId) {
            switch (activityId) {
                case 1:
                    return MusicSettings.class;
                case 2:
                    return AudioPreview.class;
            }
            throw new IllegalArgumentException("bad key for activity, key=" + activityId);
        }

        // Playback pauses on every incoming call, whatever the number.
        public boolean shouldPauseWhenInComingCall(Context context, String incomingNumber) {
            return true;
        }
    };

    public void onApplicationCreate(Context context) {
        // The superclass runs first, and only then is the inherited mContext used to register the
        // receiver.
        super.onApplicationCreate(context);

        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_EJECT);
        f.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Mount and eject broadcasts carry a file: data URI. An IntentFilter with no data scheme
        // would not match intents that carry data, so without this line the receiver would never
        // fire.
        f.addDataScheme("file");
        mContext.registerReceiver(mReceiver, f);
    }

    public void onApplicationDestroy() {
        mContext.unregisterReceiver(mReceiver);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            handleIntent(context, intent);
        }
    };

    /**
     * The action is checked again here because this protected method can be called or overridden
     * apart from the filter. Observers of ScannedAudios.URI are notified, with no observer
     * excluded.
     */
    protected void handleIntent(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_MEDIA_EJECT.equals(action) || Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            context.getContentResolver().notifyChange(MusicStoreBase.ScannedAudios.URI, null);
        }
    }

    @Override
    public Class<?> getServiceClass() {
        return MediaPlaybackService.class;
    }

    @Override
    protected Class<? extends MusicBaseActivity> getMainActivityClass() {
        return MusicBrowserActivity.class;
    }

    public IDeviceCompat getDeviceCompat() {
        return mDeviceCompat;
    }
}
