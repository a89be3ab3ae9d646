package com.miui.player.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.miui.player.R;
import com.miui.player.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The song the user plays gives way to other sounds: another player taking the audio focus
 * for a while (it plays on after) or for good (it stays paused), a call (it plays on after) and
 * the headset pulled out.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoPauseManagerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final Device mDevice = new Device();

    @Test
    public void pausesForOtherSoundsAndPlaysOnAfterPassingOnes() throws Exception {
        mDevice.addSong("Pop", "Title", "Artist", "Album", 3600);
        mDevice.launch();
        mDevice.click(mDevice.find("Title"));
        MediaPlaybackService service = mDevice.service(MediaPlaybackService.class);
        assertTrue(service.isPlaying());
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        mDevice.settle();
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        mDevice.settle();
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        mDevice.settle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        mDevice.settle();
        assertFalse(service.isPlaying());

        // the user plays again: a call comes in, is taken and ends
        mDevice.click(mDevice.activity().findViewById(R.id.play_controller_pause));
        assertTrue(service.isPlaying());
        TelephonyManager phone = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        mDevice.settle();
        assertFalse(service.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "123");
        mDevice.settle();
        assertFalse(service.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        mDevice.settle();
        assertTrue(service.isPlaying());

        mApp.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        mDevice.settle();
        assertFalse(service.isPlaying());

        // a call pauses it, another player takes the focus for good, the call ends: it stays paused
        mDevice.click(mDevice.activity().findViewById(R.id.play_controller_pause));
        assertTrue(service.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        mDevice.settle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        mDevice.settle();
        assertFalse(service.isPlaying());
    }
}
