/*
 * Wraps a player implementation, here always IMediaPlayerProxy, behind a fixed API that logs each
 * lifecycle call and clamps and remembers the volume so reset can reapply it. When the device
 * supports HiFi, a HifiHelper is built on the same MediaPlayer that plays, and release frees the
 * helper before the player. Listeners are passed straight to the implementation. isRemoteUri
 * decides which Uris the package treats as network sources.
 */
package com.xiaomi.music.asyncplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Numbers;
import com.xiaomi.music.util.Strings;

import java.io.IOException;

public class PlayerProxy {

    private static final String TAG = "PlayerProxy";

    /**
     * true: use system media player.
     */
    public static final boolean IS_USING_MEDIA_PLAYER = true;
    
    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnErrorListener {
        void onError(int frameworkError, int implError);
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete();
    }

    /**
     * The contract each player implementation fulfils; PlayerProxy forwards to it one to one,
     * apart from volume handling and logging.
     */
    interface IPlayerProxy {

        int getCurrentPosition();

        boolean isPlaying();

        int getDuration();

        int getBufferedPercentage();

        void setVolume(float volume);

        void setAudioStreamType(int streamMusic);

        void seekTo(long position);

        void setDataSource(Context context, Uri uri);

        void prepare() throws IOException;

        void start();

        void pause();

        void stop();

        void reset();

        void release();

        void setOnCompletionListener(OnCompletionListener listener);

        void setOnErrorListener(OnErrorListener listener);

        void setOnPreparedListener(OnPreparedListener listener);

        void setOnSeekCompleteListener(OnSeekCompleteListener listener);

	}
	
    private final IPlayerProxy mIPlayerProxy;
    private final MediaPlayer mMediaPlayer;
    private final HifiHelper mHifiHelper;
    /**
     * The last clamped volume, kept so reset can reapply it; it starts at full volume.
     */
    private float mVolume = 1f;

    public PlayerProxy(Context context) {
        MusicLog.i(TAG, Strings.formatStd("isUsingMediaPlayer=%b", IS_USING_MEDIA_PLAYER));
        mIPlayerProxy = new IMediaPlayerProxy();

        // With a system-player implementation, the same MediaPlayer is reused, so
        // getAudioSessionId and HifiHelper act on the instance that plays; otherwise a separate
        // MediaPlayer is created.
        if (mIPlayerProxy instanceof IMediaPlayerProxy) {
            mMediaPlayer = ((IMediaPlayerProxy)mIPlayerProxy).getMediaPlayer();
        } else {
            mMediaPlayer = new MediaPlayer();
        }

        // create hifi helper instance
        mHifiHelper = HifiHelper.isSupportHiFi() ? new HifiHelper(context, mMediaPlayer) : null;
    }

    public int getAudioSessionId(){
        return mMediaPlayer.getAudioSessionId();
    }

    public int getCurrentPosition() {
        return mIPlayerProxy.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mIPlayerProxy.isPlaying();
    }

    public int getDuration() {
        return mIPlayerProxy.getDuration();
    }

    public int getBufferedPercentage() {
        return mIPlayerProxy.getBufferedPercentage();
    }

    public void setVolume(float volume) {
        // Clamped to the range 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0, before the value is
        // stored and applied to both channels.
        volume = Numbers.clamp(volume, 0.0f, 1.0f);
        mVolume = volume;
        mIPlayerProxy.setVolume(volume);
        
        MusicLog.i(TAG, "set volume, volume=" + volume);

    }

    public float getVolume() {
        return mVolume;
    }

    public void setAudioStreamType(int audiostreamtype) {
        mIPlayerProxy.setAudioStreamType(audiostreamtype);
    }

    public void seekTo(long position) {
        mIPlayerProxy.seekTo(position);
    }

    public void setDataSource(Context context, Uri uri) {
        MusicLog.i(TAG, "setDataSource, uri=" + uri);
        mIPlayerProxy.setDataSource(context, uri);
    }

    /**
     * Remote sources only begin preparing here; the OnPreparedListener signals when they are
     * ready.
     */
    public void prepare() throws IOException, InterruptedException {
        MusicLog.i(TAG, "prepare");
        mIPlayerProxy.prepare();
    }

    public void start() {
        MusicLog.i(TAG, "start");
        mIPlayerProxy.start();
    }

    public void pause() {
        MusicLog.i(TAG, "pause");
        mIPlayerProxy.pause();
    }

    public void stop() {
        MusicLog.i(TAG, "stop");
        mIPlayerProxy.stop();
    }

    public void reset() {
        MusicLog.i(TAG, "reset");
        mIPlayerProxy.reset();
        // restore volume after reset
        setVolume(mVolume);
    }

    public void release() {
        MusicLog.i(TAG, "release");

        // The helper was built on the shared MediaPlayer, so it is released before that player.
        if (mHifiHelper != null) {
            mHifiHelper.release();
        }

        mIPlayerProxy.release();
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mIPlayerProxy.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mIPlayerProxy.setOnErrorListener(listener);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mIPlayerProxy.setOnPreparedListener(listener);
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mIPlayerProxy.setOnSeekCompleteListener(listener);
    }

    public static boolean isRemoteUri(Uri uri) {
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme)) {
            return true;
        }

        return "https".equalsIgnoreCase(scheme);
    }

}
