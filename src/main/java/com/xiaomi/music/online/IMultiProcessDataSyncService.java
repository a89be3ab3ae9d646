/*
 * Defines a Binder IPC contract with two calls, one returning account info and one clearing user
 * info, so another process can reach them. A caller turns an IBinder into this interface through
 * Stub.asInterface. In the same process that yields the local Stub itself; in another process it
 * yields a Proxy that writes the descriptor token into a Parcel, sends a transaction code through
 * transact and reads back an exception marker and the result. On the serving side Stub.onTransact
 * checks the token, dispatches on the code to the concrete implementation and writes the reply in
 * the order the Proxy reads it, so both halves must change together.
 */
package com.xiaomi.music.online;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.xiaomi.music.account.bindthird.hungama.model.HungamaAccountInfo;

public interface IMultiProcessDataSyncService extends IInterface {
    HungamaAccountInfo bindHungama() throws RemoteException;

    void clearHungamaUserInfo() throws RemoteException;

    public static abstract class Stub extends Binder implements IMultiProcessDataSyncService {
        /**
         * Proxy writes this string as the interface token and onTransact checks it with
         * enforceInterface. It is also the key for the in-process lookup in asInterface.
         */
        private static final String DESCRIPTOR = "com.xiaomi.music.online.IMultiProcessDataSyncService";
        /**
         * Transaction codes must match between Proxy and onTransact; the first equals
         * IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_bindHungama = 1;
        static final int TRANSACTION_clearHungamaUserInfo = 2;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object when the
            // caller is in the same process, which skips parcel marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMultiProcessDataSyncService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // For a local object, calls become direct Java method calls, with no Parcel and no
            // RemoteException from transport.
            if (iin != null && iin instanceof IMultiProcessDataSyncService) {
                return (IMultiProcessDataSyncService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query so a client can learn which interface
                // this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_bindHungama:
                    data.enforceInterface(DESCRIPTOR);
                    HungamaAccountInfo _result = this.bindHungama();
                    reply.writeNoException();
                    // A leading int of 1 or 0 marks whether a parcelable follows, so a null result
                    // survives the trip; Proxy reads this flag before creating the object.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_clearHungamaUserInfo:
                    data.enforceInterface(DESCRIPTOR);
                    this.clearHungamaUserInfo();
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMultiProcessDataSyncService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public HungamaAccountInfo bindHungama() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                HungamaAccountInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a synchronous call that blocks until the remote onTransact
                    // has written the reply.
                    mRemote.transact(Stub.TRANSACTION_bindHungama, _data, _reply, 0);
                    // Rethrows an exception reported by the remote side; it must run before any
                    // result is read, because writeNoException put the marker first.
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = HungamaAccountInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // unparceling throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void clearHungamaUserInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_clearHungamaUserInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
