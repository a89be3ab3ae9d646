/*
 * Hand-written Binder contract for one call, getCloudConfig, which sends a package name, two
 * version numbers, an array of config keys and a channel to another process and returns a string.
 * Stub is the receiving side: onTransact checks the interface token, reads the arguments and
 * writes a no-exception marker, then the result. Proxy is the calling side and writes the same
 * fields in the same order. Both sides must agree on DESCRIPTOR, the transaction code and that
 * order, or a call is refused or misread.
 */
package com.xiaomi.ad.mediationconfig.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the system service that hands out the cloud configs (bound by
 * MediationConfigRemote through RemoteMethodInvoker), written by hand in place of an AIDL file.
 */
public interface IMediationConfigProxy extends IInterface {
    String getCloudConfig(String packageName, int appVersion, int sdkVersion, String[] configKeys, String channel)
            throws RemoteException;

    abstract class Stub extends Binder implements IMediationConfigProxy {
        /**
         * Written by the proxy as the interface token and checked by the stub.
         */
        private static final String DESCRIPTOR = "com.xiaomi.ad.mediationconfig.internal.IMediationConfigProxy";
        /**
         * Code of the only call; a second method would need the next code, on both sides.
         */
        static final int TRANSACTION_getCloudConfig = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it, which is how
            // asInterface skips the Proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the local object; a remote one is wrapped in a Proxy.
         */
        public static IMediationConfigProxy asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMediationConfigProxy) {
                return (IMediationConfigProxy) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a caller asking which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getCloudConfig:
                    // Arguments are read in the order the proxy writes them.
                    data.enforceInterface(DESCRIPTOR);
                    String result = getCloudConfig(data.readString(), data.readInt(), data.readInt(),
                            data.createStringArray(), data.readString());
                    // Written before the result because the proxy calls readException before
                    // readString.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMediationConfigProxy {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getCloudConfig(String packageName, int appVersion, int sdkVersion, String[] configKeys,
                    String channel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(appVersion);
                    data.writeInt(sdkVersion);
                    data.writeStringArray(configKeys);
                    data.writeString(channel);
                    // Flags 0 makes a two-way call that waits for the reply.
                    mRemote.transact(TRANSACTION_getCloudConfig, data, reply, 0);
                    // Rethrows an exception the service side wrote in place of a result.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // In finally, so both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
