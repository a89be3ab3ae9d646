/*
 * Carries each playback call across a binder as one synchronous transaction. The Proxy writes the
 * interface token and then the arguments in parameter order, and blocks in transact;
 * Stub.onTransact checks the token, reads the arguments back in that order, calls the method on
 * itself and writes a no-exception header followed by any result, which the Proxy reads after
 * readException. The two sides share only DESCRIPTOR and the TRANSACTION_ codes, and each read has
 * to mirror its write in type and order, because a parcel carries no field names.
 */
package com.miui.player.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.xiaomi.music.online.model.Song;

/**
 * Binder contract between the UI-side MediaPlaybackServiceProxy and the playback service, written
 * by hand like ICallable. Stub unmarshals each call and hands it to the implementation (ServiceStub);
 * Proxy marshals the calls of a client in another process. Both sides number the transactions by
 * the order of the methods below, so a new method goes at the end of both lists.
 */
public interface IMediaPlaybackService extends IInterface {
    /**
     * Takes no arguments; the int comes back in the reply right after the no-exception header.
     */
    int getUpdateVersion() throws RemoteException;

    /**
     * files may be null on the wire; queueDetail crosses behind a 1 or 0 marker so that null
     * arrives as null, and the boolean result comes back as an int.
     */
    boolean open(String[] files, QueueDetail queueDetail) throws RemoteException;

    /**
     * The index is a plain int, and nothing comes back but the exception header.
     */
    void setQueuePosition(int index) throws RemoteException;

    /**
     * The int result is handed back exactly as the implementation returns it.
     */
    int removeTracks(String[] files) throws RemoteException;

    /**
     * Both positions are ints, from written first and to second; swapping them at one end would
     * move the item the other way with no error.
     */
    void moveQueueItem(int from, int to) throws RemoteException;

    /**
     * A null array comes back as null, because writeStringArray records it as length -1.
     */
    String[] getQueue() throws RemoteException;

    int getQueuePosition() throws RemoteException;

    int getQueueSize() throws RemoteException;

    void backward() throws RemoteException;

    void forward() throws RemoteException;

    /**
     * One of the long results; the Proxy reads it with readLong to match.
     */
    long duration() throws RemoteException;

    String getAbsolutePath() throws RemoteException;

    String getAlbumId() throws RemoteException;

    String getAlbumName() throws RemoteException;

    int getAlbumNO() throws RemoteException;

    String getArtistId() throws RemoteException;

    String getArtistName() throws RemoteException;

    String getAudioId() throws RemoteException;

    /**
     * The only float anywhere in this contract.
     */
    float getBufferedPercent() throws RemoteException;

    long getBufferedPosition() throws RemoteException;

    int getSource() throws RemoteException;

    String getTrackName() throws RemoteException;

    boolean isBlocking() throws RemoteException;

    boolean isBuffering() throws RemoteException;

    /**
     * Like every boolean here, crosses as an int that is 1 for true.
     */
    boolean isPlaying() throws RemoteException;

    void next() throws RemoteException;

    void pause() throws RemoteException;

    void play() throws RemoteException;

    long position() throws RemoteException;

    void prev() throws RemoteException;

    void quit() throws RemoteException;

    /**
     * pos crosses as a long, so values past the int range arrive intact.
     */
    void seek(long pos) throws RemoteException;

    void stop() throws RemoteException;

    /**
     * Two string arrays, files before rootDirs; either may be null.
     */
    void scanFiles(String[] files, String[] rootDirs) throws RemoteException;

    /**
     * An int array, which may be null.
     */
    void updateEqualizerBands(int[] bands) throws RemoteException;

    int getAudioSessionId() throws RemoteException;

    /**
     * shuffleMode is written and read first and repeatMode second, both as ints.
     */
    void setPlayMode(int shuffleMode, int repeatMode) throws RemoteException;

    int getRepeatMode() throws RemoteException;

    int getShuffleMode() throws RemoteException;

    String getGlobalId() throws RemoteException;

    int getQueueType() throws RemoteException;

    String getQueueId() throws RemoteException;

    String getQueueName() throws RemoteException;

    String getQueueTraceId() throws RemoteException;

    String getShowLink() throws RemoteException;

    void reload() throws RemoteException;

    String getBitRates() throws RemoteException;

    /**
     * minutes travels as a long on both sides.
     */
    void setSleepInMinutes(long minutes) throws RemoteException;

    long getSleepRemainTime() throws RemoteException;

    boolean isSleepModeEnabled() throws RemoteException;

    boolean isSongFromNext() throws RemoteException;

    /**
     * The binder crosses as a strong reference; from another process it arrives as a proxy for
     * that caller's object.
     */
    void markEndUI(IBinder binder) throws RemoteException;

    void markStartUI(IBinder binder) throws RemoteException;

    /**
     * Null is allowed and crosses as a single 0 marker.
     */
    Song getSong() throws RemoteException;

    /**
     * Either string argument may be null, and a null Intent comes back as null.
     */
    Intent getIntent(String method, String action) throws RemoteException;

    /**
     * Implements none of the interface methods itself: a subclass supplies them, and the object is
     * also the Binder whose onTransact serves remote clients.
     */
    abstract class Stub extends Binder implements IMediaPlaybackService {
        /**
         * Written first into every request and checked on arrival, so both processes must hold the
         * identical string.
         */
        private static final String DESCRIPTOR = "com.miui.player.service.IMediaPlaybackService";

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface, called in this same process,
            // return this object; asInterface depends on it to bypass the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives back the local object, so calls skip parceling; any other
         * binder is wrapped in a Proxy.
         */
        public static IMediaPlaybackService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // For a binder from another process this lookup returns null, which sends control to
            // the Proxy below.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMediaPlaybackService) {
                return (IMediaPlaybackService) iin;
            }
            // A new Proxy is made on each call; since it holds only the binder, several for one
            // binder behave alike.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own Binder, so handing it out gives clients exactly the object whose
            // onTransact answers them.
            return this;
        }

        /**
         * Runs for calls that come in through the binder, which from another process means a
         * binder pool thread rather than the main thread; a local client given this object by
         * asInterface calls the methods directly and never passes here.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Answered ahead of the switch and without enforceInterface, because a descriptor
            // query carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Each case keeps one shape: check the token, read the arguments in the Proxy's write
            // order, call the method, write the no-exception header, then write the result if
            // there is one.
            switch (code) {
                case TRANSACTION_getUpdateVersion: {
                    // enforceInterface reads the token the Proxy wrote first and throws
                    // SecurityException when it isn't DESCRIPTOR, so a request meant for another
                    // interface never reaches a method.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getUpdateVersion();
                    // If the method throws, control leaves before this header and the result are
                    // written.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_open: {
                    data.enforceInterface(DESCRIPTOR);
                    // The file array is read first because Proxy.open writes it before the marker.
                    String[] _arg0 = data.createStringArray();
                    // Mirrors Proxy.open: an int 1 means a QueueDetail follows and is rebuilt by
                    // its CREATOR, an int 0 means null with nothing after it.
                    QueueDetail _arg1 = data.readInt() != 0 ? QueueDetail.CREATOR.createFromParcel(data) : null;
                    boolean _result = this.open(_arg0, _arg1);
                    reply.writeNoException();
                    // Booleans cross as ints, 1 for true and 0 for false; the Proxy counts any
                    // non-zero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setQueuePosition: {
                    data.enforceInterface(DESCRIPTOR);
                    // One int, matching the single writeInt in Proxy.setQueuePosition.
                    int _arg0 = data.readInt();
                    this.setQueuePosition(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeTracks: {
                    data.enforceInterface(DESCRIPTOR);
                    // A length of -1 comes back from createStringArray as null, so a null list
                    // reaches removeTracks as null.
                    String[] _arg0 = data.createStringArray();
                    int _result = this.removeTracks(_arg0);
                    reply.writeNoException();
                    // The int from removeTracks is written unchanged, for Proxy.removeTracks to
                    // read with readInt.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_moveQueueItem: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // The second int is the target; the Proxy writes from then to, and this read
                    // order has to stay the same.
                    int _arg1 = data.readInt();
                    this.moveQueueItem(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getQueue: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] _result = this.getQueue();
                    reply.writeNoException();
                    // A null queue is recorded as length -1, which the Proxy's createStringArray
                    // turns back into null.
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_getQueuePosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getQueuePosition();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getQueueSize: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same int-result shape as getQueuePosition, under code 8.
                    int _result = this.getQueueSize();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_backward: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments and no result, yet the header is still written so the Proxy's
                    // readException has something to consume.
                    this.backward();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_forward: {
                    data.enforceInterface(DESCRIPTOR);
                    this.forward();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_duration: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.duration();
                    reply.writeNoException();
                    // A long fills eight bytes; reading it on the other side as an int would leave
                    // half behind and shift any later value.
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getAbsolutePath: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getAbsolutePath();
                    reply.writeNoException();
                    // writeString accepts null, and the Proxy's readString returns it as null.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getAlbumId: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getAlbumId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getAlbumName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getAlbumName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getAlbumNO: {
                    data.enforceInterface(DESCRIPTOR);
                    // getAlbumNO is the one int among the album and artist getters; its neighbours
                    // all return strings.
                    int _result = this.getAlbumNO();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getArtistId: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getArtistId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getArtistName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getArtistName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getAudioId: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getAudioId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getBufferedPercent: {
                    data.enforceInterface(DESCRIPTOR);
                    float _result = this.getBufferedPercent();
                    reply.writeNoException();
                    // Written with writeFloat, so the Proxy must use readFloat; an int read would
                    // take the same four bytes as a different number.
                    reply.writeFloat(_result);
                    return true;
                }
                case TRANSACTION_getBufferedPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getBufferedPosition();
                    reply.writeNoException();
                    // getBufferedPosition answers with a long, unlike getBufferedPercent just
                    // above, which answers with a float.
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getSource: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getSource();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getTrackName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getTrackName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_isBlocking: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isBlocking();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isBuffering: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isBuffering();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    // isPlaying, isBlocking and isBuffering share the 1/0 int encoding for their
                    // answers.
                    boolean _result = this.isPlaying();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_next: {
                    data.enforceInterface(DESCRIPTOR);
                    // next, pause, play, prev, quit and stop all follow this bare shape: token
                    // check, call, header.
                    this.next();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_play: {
                    data.enforceInterface(DESCRIPTOR);
                    this.play();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_position: {
                    data.enforceInterface(DESCRIPTOR);
                    // position is read back by the Proxy with readLong.
                    long _result = this.position();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_prev: {
                    data.enforceInterface(DESCRIPTOR);
                    this.prev();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_quit: {
                    data.enforceInterface(DESCRIPTOR);
                    this.quit();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_seek: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read as a long, matching Proxy.seek's writeLong.
                    long _arg0 = data.readLong();
                    this.seek(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_scanFiles: {
                    data.enforceInterface(DESCRIPTOR);
                    // files is read before rootDirs, the order Proxy.scanFiles writes them; each
                    // may arrive as null.
                    String[] _arg0 = data.createStringArray();
                    String[] _arg1 = data.createStringArray();
                    this.scanFiles(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateEqualizerBands: {
                    data.enforceInterface(DESCRIPTOR);
                    // createIntArray returns null for a null array the Proxy wrote as length -1.
                    int[] _arg0 = data.createIntArray();
                    this.updateEqualizerBands(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAudioSessionId: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getAudioSessionId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setPlayMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // The first int is the shuffle mode and the second the repeat mode; as both
                    // are plain ints, a swap at one end would go unnoticed.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    this.setPlayMode(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getRepeatMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // getRepeatMode and getShuffleMode come back separately, each as one int,
                    // though setPlayMode sets both in one call.
                    int _result = this.getRepeatMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getShuffleMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getShuffleMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getGlobalId: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getGlobalId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getQueueType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getQueueType();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getQueueId: {
                    data.enforceInterface(DESCRIPTOR);
                    // getQueueId, getQueueName and getQueueTraceId all return possibly null
                    // strings, while getQueueType above returns an int.
                    String _result = this.getQueueId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getQueueName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getQueueName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getQueueTraceId: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getQueueTraceId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getShowLink: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getShowLink();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_reload: {
                    data.enforceInterface(DESCRIPTOR);
                    // reload carries nothing either way beyond the token and the header.
                    this.reload();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getBitRates: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getBitRates();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setSleepInMinutes: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read as a long to match Proxy.setSleepInMinutes.
                    long _arg0 = data.readLong();
                    this.setSleepInMinutes(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSleepRemainTime: {
                    data.enforceInterface(DESCRIPTOR);
                    // getSleepRemainTime answers with a long, written as it comes from the
                    // implementation.
                    long _result = this.getSleepRemainTime();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_isSleepModeEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    // isSleepModeEnabled and isSongFromNext answer with the same 1/0 encoding.
                    boolean _result = this.isSleepModeEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSongFromNext: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isSongFromNext();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_markEndUI: {
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder returns null for a null binder and otherwise a local Binder
                    // or a proxy for the caller's remote one.
                    IBinder _arg0 = data.readStrongBinder();
                    this.markEndUI(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_markStartUI: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read exactly as in markEndUI; only the code differs, 53 instead of 52.
                    IBinder _arg0 = data.readStrongBinder();
                    this.markStartUI(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSong: {
                    data.enforceInterface(DESCRIPTOR);
                    // getSong is one of the two Parcelable results, getIntent being the other.
                    Song _result = this.getSong();
                    reply.writeNoException();
                    // A null Song is sent as a single 0; otherwise 1 and then the Song's own
                    // fields, which Proxy.getSong rebuilds with Song.CREATOR.
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is a
                        // return value, the case in which a Parcelable may release resources it
                        // hands over.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    // method is read before action, the order Proxy.getIntent writes them.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    Intent _result = this.getIntent(_arg0, _arg1);
                    reply.writeNoException();
                    // Same marker scheme as getSong, read on the client with Intent.CREATOR.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    // Codes not listed here go to Binder's default handling, which returns false
                    // for codes it doesn't know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * FIRST_CALL_TRANSACTION is 1, so the codes run from 1 for getUpdateVersion up to 55 for
         * getIntent; the Proxy sends these very numbers and onTransact matches them.
         */
        static final int TRANSACTION_getUpdateVersion = IBinder.FIRST_CALL_TRANSACTION + 0;
        /**
         * open is code 2; inserting a method above it would shift this and every later code by
         * one, and a client and service that disagree on the order would run the wrong method.
         */
        static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setQueuePosition = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_removeTracks = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_moveQueueItem = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getQueue = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getQueuePosition = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getQueueSize = IBinder.FIRST_CALL_TRANSACTION + 7;
        /**
         * backward and forward take codes 9 and 10.
         */
        static final int TRANSACTION_backward = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_forward = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_duration = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getAbsolutePath = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getAlbumId = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getAlbumName = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getAlbumNO = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getArtistId = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getArtistName = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_getAudioId = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_getBufferedPercent = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_getBufferedPosition = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_getSource = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_getTrackName = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_isBlocking = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_isBuffering = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_next = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_position = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_prev = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_quit = IBinder.FIRST_CALL_TRANSACTION + 30;
        /**
         * seek is code 32, the only call here with a long argument besides setSleepInMinutes at
         * 48.
         */
        static final int TRANSACTION_seek = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_scanFiles = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_updateEqualizerBands = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_getAudioSessionId = IBinder.FIRST_CALL_TRANSACTION + 35;
        /**
         * setPlayMode is code 37, one of two calls that send two ints; moveQueueItem at 5 is the
         * other.
         */
        static final int TRANSACTION_setPlayMode = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_getRepeatMode = IBinder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_getShuffleMode = IBinder.FIRST_CALL_TRANSACTION + 38;
        static final int TRANSACTION_getGlobalId = IBinder.FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_getQueueType = IBinder.FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_getQueueId = IBinder.FIRST_CALL_TRANSACTION + 41;
        static final int TRANSACTION_getQueueName = IBinder.FIRST_CALL_TRANSACTION + 42;
        static final int TRANSACTION_getQueueTraceId = IBinder.FIRST_CALL_TRANSACTION + 43;
        static final int TRANSACTION_getShowLink = IBinder.FIRST_CALL_TRANSACTION + 44;
        static final int TRANSACTION_reload = IBinder.FIRST_CALL_TRANSACTION + 45;
        static final int TRANSACTION_getBitRates = IBinder.FIRST_CALL_TRANSACTION + 46;
        static final int TRANSACTION_setSleepInMinutes = IBinder.FIRST_CALL_TRANSACTION + 47;
        static final int TRANSACTION_getSleepRemainTime = IBinder.FIRST_CALL_TRANSACTION + 48;
        static final int TRANSACTION_isSleepModeEnabled = IBinder.FIRST_CALL_TRANSACTION + 49;
        static final int TRANSACTION_isSongFromNext = IBinder.FIRST_CALL_TRANSACTION + 50;
        static final int TRANSACTION_markEndUI = IBinder.FIRST_CALL_TRANSACTION + 51;
        static final int TRANSACTION_markStartUI = IBinder.FIRST_CALL_TRANSACTION + 52;
        static final int TRANSACTION_getSong = IBinder.FIRST_CALL_TRANSACTION + 53;
        /**
         * getIntent holds the highest code, 55; codes have to stay within FIRST_CALL_TRANSACTION
         * to LAST_CALL_TRANSACTION, the range set aside for an interface's own calls.
         */
        static final int TRANSACTION_getIntent = IBinder.FIRST_CALL_TRANSACTION + 54;

        /**
         * Client half of the contract: each method packs its arguments into a fresh Parcel, makes
         * one blocking transact on the remote binder and unpacks the reply, keeping no state
         * besides the binder, so every answer is fetched from the service anew.
         */
        private static class Proxy implements IMediaPlaybackService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                // Stored as given; asInterface never passes null here, since it returns early for
                // a null binder.
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the remote binder means that passing this proxy onward hands over the
                // service's own binder, not a new one.
                return mRemote;
            }

            @Override
            public int getUpdateVersion() throws RemoteException {
                // Parcels come from a shared pool and go back in the finally block, on success and
                // on exception alike.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first because enforceInterface reads it before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call two-way and synchronous: the calling thread waits
                    // until the service's onTransact returns, and a service process that has died
                    // shows up here as a RemoteException.
                    mRemote.transact(Stub.TRANSACTION_getUpdateVersion, _data, _reply, 0);
                    // readException consumes the header from writeNoException and throws if an
                    // exception was written in its place, so it must run before the result is
                    // read.
                    _reply.readException();
                    // The value is read inside try, before the finally block recycles the reply it
                    // comes from.
                    return _reply.readInt();
                } finally {
                    // After recycle neither parcel may be used again, so the Proxy keeps no
                    // reference to either.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean open(String[] files, QueueDetail queueDetail) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the array length and then each string, or -1 for a null array.
                    _data.writeStringArray(files);
                    // The marker lets onTransact tell a missing detail from a present one: null is
                    // sent as the single int 0, a detail as 1 followed by its fields.
                    if (queueDetail != null) {
                        _data.writeInt(1);
                        // Flags 0 here, because the detail is an argument and not a return value.
                        queueDetail.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_open, _data, _reply, 0);
                    _reply.readException();
                    // The Stub writes 1 or 0, so != 0 recovers the boolean.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setQueuePosition(int index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One int is the whole request after the token, under code 3.
                    _data.writeInt(index);
                    mRemote.transact(Stub.TRANSACTION_setQueuePosition, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int removeTracks(String[] files) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(files);
                    mRemote.transact(Stub.TRANSACTION_removeTracks, _data, _reply, 0);
                    _reply.readException();
                    // The int the service returned for code 4, unchanged.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void moveQueueItem(int from, int to) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // from is written before to, the order onTransact reads them back under code
                    // 5.
                    _data.writeInt(from);
                    _data.writeInt(to);
                    mRemote.transact(Stub.TRANSACTION_moveQueueItem, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String[] getQueue() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getQueue, _data, _reply, 0);
                    _reply.readException();
                    // Null survives as null through the -1 length writeStringArray records for it.
                    return _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getQueuePosition() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getQueuePosition, _data, _reply, 0);
                    _reply.readException();
                    // getQueuePosition and getQueueSize, codes 7 and 8, each read one int from the
                    // reply.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getQueueSize() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getQueueSize, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void backward() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_backward, _data, _reply, 0);
                    // Nothing to return, but readException still runs, so a failure inside
                    // backward reaches the caller as an exception.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void forward() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // forward works like backward, under code 10.
                    mRemote.transact(Stub.TRANSACTION_forward, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long duration() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_duration, _data, _reply, 0);
                    _reply.readException();
                    // readLong matches the Stub's writeLong for duration, code 11.
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getAbsolutePath() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAbsolutePath, _data, _reply, 0);
                    _reply.readException();
                    // May be null, passed through from the Stub's writeString; getAlbumId,
                    // getAlbumName, getArtistId, getArtistName and getAudioId read their strings
                    // the same way.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getAlbumId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAlbumId, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getAlbumName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAlbumName, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getAlbumNO() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAlbumNO, _data, _reply, 0);
                    _reply.readException();
                    // getAlbumNO, code 15, reads an int where the getters around it read strings.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getArtistId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getArtistId, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getArtistName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getArtistName, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getAudioId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAudioId, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public float getBufferedPercent() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getBufferedPercent, _data, _reply, 0);
                    _reply.readException();
                    // readFloat matches the Stub's writeFloat for code 19; this is the only float
                    // read in the Proxy.
                    return _reply.readFloat();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getBufferedPosition() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getBufferedPosition, _data, _reply, 0);
                    _reply.readException();
                    // readLong for code 20, the same width as duration and position.
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getSource() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSource, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getTrackName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTrackName, _data, _reply, 0);
                    _reply.readException();
                    // getTrackName, code 22, reads a string that may be null.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isBlocking() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isBlocking, _data, _reply, 0);
                    _reply.readException();
                    // isBlocking, code 23, turns the Stub's 1 or 0 back into a boolean, as
                    // isBuffering and isPlaying do for codes 24 and 25.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isBuffering() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isBuffering, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPlaying, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void next() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // next is code 26; like pause, play, prev, quit and stop it sends only the
                    // token and reads only the header.
                    mRemote.transact(Stub.TRANSACTION_next, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pause() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void play() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long position() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_position, _data, _reply, 0);
                    _reply.readException();
                    // readLong for position, code 29; an int read here would misplace the reply's
                    // bytes.
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void prev() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_prev, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void quit() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_quit, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void seek(long pos) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // pos is written as a long, which the Stub reads back with readLong under code
                    // 32.
                    _data.writeLong(pos);
                    mRemote.transact(Stub.TRANSACTION_seek, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void scanFiles(String[] files, String[] rootDirs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // files before rootDirs, matching the two createStringArray calls in
                    // onTransact for code 34.
                    _data.writeStringArray(files);
                    _data.writeStringArray(rootDirs);
                    mRemote.transact(Stub.TRANSACTION_scanFiles, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateEqualizerBands(int[] bands) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null array is written as length -1 and comes back as null from
                    // createIntArray.
                    _data.writeIntArray(bands);
                    mRemote.transact(Stub.TRANSACTION_updateEqualizerBands, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getAudioSessionId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAudioSessionId, _data, _reply, 0);
                    _reply.readException();
                    // getAudioSessionId, code 36, reads one int.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setPlayMode(int shuffleMode, int repeatMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // shuffleMode first, then repeatMode, matching the reads for code 37.
                    _data.writeInt(shuffleMode);
                    _data.writeInt(repeatMode);
                    mRemote.transact(Stub.TRANSACTION_setPlayMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getRepeatMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRepeatMode, _data, _reply, 0);
                    _reply.readException();
                    // getRepeatMode and getShuffleMode, codes 38 and 39, each read a single int.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getShuffleMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getShuffleMode, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getGlobalId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getGlobalId, _data, _reply, 0);
                    _reply.readException();
                    // getGlobalId, code 40, reads a string that may be null.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getQueueType() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getQueueType, _data, _reply, 0);
                    _reply.readException();
                    // getQueueType, code 41, reads an int, while the queue id, name and trace id
                    // at codes 42 to 44 read strings.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getQueueId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getQueueId, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getQueueName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getQueueName, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getQueueTraceId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getQueueTraceId, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getShowLink() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getShowLink, _data, _reply, 0);
                    _reply.readException();
                    // getShowLink, code 45, reads a possibly null string.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reload() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // reload, code 46, sends nothing beyond the token.
                    mRemote.transact(Stub.TRANSACTION_reload, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getBitRates() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getBitRates, _data, _reply, 0);
                    _reply.readException();
                    // getBitRates, code 47, reads a single string, not an array.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setSleepInMinutes(long minutes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // minutes is written as a long for code 48.
                    _data.writeLong(minutes);
                    mRemote.transact(Stub.TRANSACTION_setSleepInMinutes, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getSleepRemainTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSleepRemainTime, _data, _reply, 0);
                    _reply.readException();
                    // getSleepRemainTime, code 49, reads a long.
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isSleepModeEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isSleepModeEnabled, _data, _reply, 0);
                    _reply.readException();
                    // isSleepModeEnabled, code 50, reads the 1/0 int as a boolean; isSongFromNext
                    // at 51 does the same.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isSongFromNext() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isSongFromNext, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void markEndUI(IBinder binder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStrongBinder passes the binder as a live reference, so the service
                    // receives a handle to the caller's object and not a copy; null is allowed.
                    _data.writeStrongBinder(binder);
                    mRemote.transact(Stub.TRANSACTION_markEndUI, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void markStartUI(IBinder binder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(binder);
                    // Sent under code 53, one above markEndUI at 52, with the same single binder
                    // argument.
                    mRemote.transact(Stub.TRANSACTION_markStartUI, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Song getSong() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSong, _data, _reply, 0);
                    _reply.readException();
                    // A 0 marker means the service had no Song; otherwise Song.CREATOR reads the
                    // fields that followed the 1.
                    return _reply.readInt() != 0 ? Song.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Intent getIntent(String method, String action) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // method before action, the order the Stub reads them for code 55.
                    _data.writeString(method);
                    _data.writeString(action);
                    mRemote.transact(Stub.TRANSACTION_getIntent, _data, _reply, 0);
                    _reply.readException();
                    // Same marker scheme as getSong, with Intent.CREATOR rebuilding the Intent.
                    return _reply.readInt() != 0 ? Intent.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
