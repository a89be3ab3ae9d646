/*
 * Binder stub that implements IMediaPlaybackService by forwarding each incoming call straight to a
 * MediaPlaybackService, so bound clients drive playback, the queue, the equalizer and the sleep
 * timer through it. The service is held only by a weak reference, so the stub does not keep the
 * service reachable by itself. Every method reads the reference afresh and needs the service to
 * still be alive. The stub keeps no state of its own between calls.
 */
package com.miui.player.service;

import android.content.Intent;
import android.os.IBinder;

import com.xiaomi.music.online.model.Song;

import java.lang.ref.WeakReference;

class ServiceStub extends IMediaPlaybackService.Stub {

	/**
	 * Weak because clients holding this binder can outlive the service, and the stub should not be
	 * the thing that keeps the service reachable.
	 */
	private final WeakReference<MediaPlaybackService> mServiceRef;

	/**
	 * The field is final, so one stub always forwards to the service it was created with.
	 */
	public ServiceStub(MediaPlaybackService service) {
		mServiceRef = new WeakReference<MediaPlaybackService>(service);
	}

	@Override
	public int getUpdateVersion() {
	    return mServiceRef.get().getUpdateVersion();
	}

	/**
	 * Maps the AIDL open call onto openList with the fixed trailing arguments null, true and null,
	 * so binder clients choose only the files and the queue detail.
	 */
	public boolean open(String[] files, QueueDetail queueDetail) {
	    return mServiceRef.get().openList(files, queueDetail, null, true, null);
	}

	public void setQueuePosition(int index) {
	    mServiceRef.get().setQueuePosition(index);
	}

	public int removeTracks(String[] files) {
	    return mServiceRef.get().removeTracks(files);
	}

	public void moveQueueItem(int from, int to) {
	    mServiceRef.get().moveQueueItem(from, to);
	}

	/**
	 * Returns the queue as an array of strings, the same form that open and removeTracks take.
	 */
	public String[] getQueue() {
	    return mServiceRef.get().getQueue();
	}

	public int getQueuePosition() {
	    return mServiceRef.get().getQueuePosition();
	}

	public int getQueueSize() {
	    return mServiceRef.get().getQueueSize();
	}

	public void backward() {
	    mServiceRef.get().backward();
	}

	public void forward() {
	    mServiceRef.get().forward();
	}

	public long duration() {
	    return mServiceRef.get().duration();
	}

	public String getAbsolutePath() {
	    return mServiceRef.get().getAbsolutePath();
	}

	public String getAlbumId() {
	    return mServiceRef.get().getAlbumId();
	}

	public String getAlbumName() {
	    return mServiceRef.get().getAlbumName();
	}

	public int getAlbumNO() {
	    return mServiceRef.get().getAlbumNO();
	}

	public String getArtistId() {
	    return mServiceRef.get().getArtistId();
	}

	public String getArtistName() {
	    return mServiceRef.get().getArtistName();
	}

	public String getAudioId() {
	    return mServiceRef.get().getAudioId();
	}

	public float getBufferedPercent() {
	    return mServiceRef.get().getBufferedPercent();
	}

	public long getBufferedPosition() {
	    return mServiceRef.get().getBufferedPosition();
	}

	public int getSource() {
	    return mServiceRef.get().getSource();
	}

	public String getTrackName() {
	    return mServiceRef.get().getTrackName();
	}

	public boolean isBlocking() {
	    return mServiceRef.get().isBlocking();
	}

	public boolean isBuffering() {
	    return mServiceRef.get().isBuffering();
	}

	public boolean isPlaying() {
	    return mServiceRef.get().isPlaying();
	}

	public void next() {
	    mServiceRef.get().next();
	}

	public void pause() {
	    mServiceRef.get().pause();
	}

	public void play() {
	    mServiceRef.get().play();
	}

	public long position() {
	    return mServiceRef.get().position();
	}

	public void prev() {
	    mServiceRef.get().prev();
	}

	public void quit() {
	    mServiceRef.get().quit();
	}

	public void seek(long pos) {
	    mServiceRef.get().seek(pos);
	}

	public void stop() {
	    mServiceRef.get().stop();
	}

	public void scanFiles(String[] files, String[] rootDirs) {
	    mServiceRef.get().scanFiles(files, rootDirs);
	}

	public void updateEqualizerBands(int[] bands) {
	    mServiceRef.get().updateEqualizerBands(bands);
	}

	public int getAudioSessionId() {
	    return mServiceRef.get().getAudioSessionId();
	}

	/**
	 * Shuffle and repeat modes travel in one call, so the service receives both together rather
	 * than in two separate binder transactions.
	 */
	public void setPlayMode(int shuffleMode, int repeatMode) {
	    mServiceRef.get().setPlayMode(shuffleMode, repeatMode);
	}

	public int getRepeatMode() {
	    return mServiceRef.get().getRepeatMode();
	}

	public int getShuffleMode() {
	    return mServiceRef.get().getShuffleMode();
	}

	public String getGlobalId() {
	    return mServiceRef.get().getGlobalId();
	}

	public int getQueueType() {
	    return mServiceRef.get().getQueueType();
	}

	public String getQueueId() {
	    return mServiceRef.get().getQueueId();
	}

	public String getQueueName() {
	    return mServiceRef.get().getQueueName();
	}

	@Deprecated
	public String getQueueTraceId() {
	    return mServiceRef.get().getQueueTraceId();
	}

	public String getShowLink() {
	    return mServiceRef.get().getShowLink();
	}

	public void reload() {
	    mServiceRef.get().reload();
	}

	public String getBitRates() {
	    return mServiceRef.get().getBitRates();
	}

	public void setSleepInMinutes(long sleepAfterMinutes) {
	    mServiceRef.get().setSleepInMinutes(sleepAfterMinutes);
	}

	public long getSleepRemainTime() {
	    return mServiceRef.get().getSleepRemainTime();
	}

	@Override
	public boolean isSleepModeEnabled() {
		return mServiceRef.get().isSleepModeEnabled();
	}

	@Override
    public boolean isSongFromNext() {
	    return mServiceRef.get().isSongFromNext();
    }

	@Override
	public void markEndUI(IBinder binder) {
		mServiceRef.get().markEndUI(binder);
	}

	@Override
	public void markStartUI(IBinder binder) {
		mServiceRef.get().markStartUI(binder);
	}

	/**
	 * The Song crosses the binder as a return value, so it must stay a type that the AIDL
	 * interface can marshal.
	 */
	@Override
	public Song getSong() {
	    return mServiceRef.get().getSong();
	}

	/**
	 * Passes both strings through unchanged; the service alone decides which Intent comes back.
	 */
	@Override
    public Intent getIntent(String method, String action) {
	    return mServiceRef.get().getIntent(method, action);
    }

}
