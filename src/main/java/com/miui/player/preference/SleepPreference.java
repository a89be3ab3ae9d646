/*
 * A combo preference whose checked state, progress and label are read from a playback service
 * proxy rather than from stored values. Until setService supplies a proxy, it reads as unchecked,
 * refreshTime does nothing and the label shows zero time. setService asks for a rebind so the row
 * rereads the service.
 */
package com.miui.player.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.UIHelper;

public class SleepPreference extends ComboPreference {
    
    public static final String KEY = "sleep_mode";
    
    private MediaPlaybackServiceProxy mService;
    
    public SleepPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public SleepPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setService(MediaPlaybackServiceProxy service) {
        mService = service;
        notifyChanged();
    }

    @Override
    public boolean isChecked() {
        return mService != null && mService.isSleepModeEnabled();
    }
    
    public void refreshTime()
    {
        if(mService == null)
            return;
        // The remaining time is a long and is narrowed to int for the progress value.
        setProgress((int) mService.getSleepRemainTime());
    }

    @Override
    protected ValueConverter createConverter(int productId, Object tag) {
        return new ComboPreference.ValueConverter() {
            
            @Override
            public CharSequence convert(Context context, int value) {
                // The value argument is ignored, so the label always shows the service's current
                // remaining sleep time.
                return UIHelper.makeTimeString(context, (int) (mService != null ? mService.getSleepRemainTime() : 0));
            }

        };
    }
    public void setSleepTimeInMinutes(long minutes) {
        if(mService == null)
            return;
        mService.setSleepInMinutes(minutes);
    }
    
}
