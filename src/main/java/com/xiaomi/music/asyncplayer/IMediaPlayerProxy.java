/*
 * Adapts a single Android MediaPlayer to the PlayerProxy.IPlayerProxy interface, mostly by
 * forwarding each call. setDataSource only records the context and Uri, and prepare later hands
 * them to the player. Remote http/https sources are prepared asynchronously, so readiness arrives
 * through the OnPreparedListener; local ones are prepared synchronously. Buffering progress is
 * written by the player's buffering callback and read back by getBufferedPercentage. Every failure
 * during preparation reaches the caller as an IOException.
 */
package com.xiaomi.music.asyncplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.xiaomi.music.util.MusicLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class IMediaPlayerProxy implements PlayerProxy.IPlayerProxy {

	private static final String TAG = "IMediaPlayerProxy";
	
	private final MediaPlayer mMediaPlayer;
	
	private Context mContext;
	
	private Uri mUri;
	
	/**
	 * Written on the MediaPlayer callback thread, so volatile lets callers on other threads see
	 * the latest percentage.
	 */
	private volatile int mBufferPercent;
	
	IMediaPlayerProxy() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> mBufferPercent = percent);
	}
	
	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	public int getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}

	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	public int getDuration() {
		return mMediaPlayer.getDuration();
	}

	public int getBufferedPercentage() {
        return mBufferPercent;
	}

	public void setVolume(float volume) {
		mMediaPlayer.setVolume(volume, volume);
	}

	public void setAudioStreamType(int audiostreamtype) {
		mMediaPlayer.setAudioStreamType(audiostreamtype);
	}

	/**
	 * MediaPlayer.seekTo takes int milliseconds, so the long position is narrowed here.
	 */
	public void seekTo(long position) {
		mMediaPlayer.seekTo((int) position);
	}

	public void setDataSource(Context context, Uri uri) {
		mContext = context;
		mUri = uri;
	}

	/**
	 * Must follow setDataSource, because that method only stores the context and Uri read here.
	 */
	public void prepare() throws IOException {
        boolean remote = PlayerProxy.isRemoteUri(mUri);
        // Cleared first so a value left over from the previous source is not reported while the
        // new one loads.
        mBufferPercent = 0;

        IOException e = tryMediaPlayer(mContext, mUri, remote);
        if (e != null) {
            throw e;
        }
        // A local source is fully available once prepared, so it reports 100; a remote one keeps
        // rising through the buffering callback.
        if (!remote) {
            mBufferPercent = 100;
        }
	}

    /**
     * Returns null on success, or the failure as an IOException instead of throwing it, so prepare
     * decides whether to throw.
     */
    private IOException tryMediaPlayer(Context context, Uri uri, boolean remote) {
        try {
            mMediaPlayer.setDataSource(context, uri);

            if (remote) {
                mMediaPlayer.prepareAsync();
            } else {
                mMediaPlayer.prepare();
            }

            MusicLog.v(TAG, "use system MediaPlayer");
            return null;
        } catch (IOException e) {
            MusicLog.e(TAG, "", e);
            return e;
        } catch (IllegalArgumentException e) {
            MusicLog.e(TAG, "", e);
            return new IOException(e);
        } catch (RuntimeException e) {
            // Other runtime failures, such as MediaPlayer's IllegalStateException in a wrong
            // state, report the URL-decoded Uri to Crashlytics before being wrapped; a decoding
            // failure is only logged.
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                try {
                    String url = URLDecoder.decode(uri.toString(), "UTF-8");
                    RuntimeException exception = new RuntimeException(url);
                    Crashlytics.logException(exception);
                } catch (UnsupportedEncodingException e1) {
                    MusicLog.e(TAG, "", e1);
                }
            }

            return new IOException(e);
        }
    }

	public void start() {
		mMediaPlayer.start();
	}

	public void pause() {
		// Pauses only while playing, so a call before start or after completion does nothing.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
	}

	public void stop() {
		mMediaPlayer.stop();
	}

	public void reset() {
		mMediaPlayer.reset();
	}

	public void release() {
		mMediaPlayer.release();
	}

	public void setOnCompletionListener(final PlayerProxy.OnCompletionListener listener) {
		if (listener != null) {
			// A null listener clears the player's callback rather than installing a wrapper around
			// null.
			mMediaPlayer.setOnCompletionListener(mp -> listener.onCompletion());
		} else {
			mMediaPlayer.setOnCompletionListener(null);
		}
	}

	public void setOnErrorListener(final PlayerProxy.OnErrorListener listener) {
		if (listener != null) {
			// Returning true tells MediaPlayer the error was handled, so it does not also call the
			// completion listener.
			mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
                listener.onError(what, extra);
                return true;
			});
		} else {
			mMediaPlayer.setOnErrorListener(null);
		}
	}

	public void setOnPreparedListener(final PlayerProxy.OnPreparedListener listener) {
		if (listener != null) {
			mMediaPlayer.setOnPreparedListener(mp -> listener.onPrepared());
		} else {
			mMediaPlayer.setOnPreparedListener(null);
		}
	}

	public void setOnSeekCompleteListener(final PlayerProxy.OnSeekCompleteListener listener) {
		if (listener != null) {
			mMediaPlayer.setOnSeekCompleteListener(mp -> listener.onSeekComplete());
		} else {
			mMediaPlayer.setOnSeekCompleteListener(null);
		}
	}

}
