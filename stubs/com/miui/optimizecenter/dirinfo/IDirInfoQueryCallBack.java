// Binder callback of a system cleaner app that isn't here (com.miui.optimizecenter.dirinfo),
// hand-written like util/ICallable. The app implements Stub and the service calls it; the
// descriptor and transaction order are not known, and follow the order of the methods.
package com.miui.optimizecenter.dirinfo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDirInfoQueryCallBack extends IInterface {
    void onStartQuery(int count) throws RemoteException;

    void onQueryItemEnd(String path, String value) throws RemoteException;

    boolean onQueryItem(String path, int count) throws RemoteException;

    void onQueryFinish() throws RemoteException;

    abstract class Stub extends Binder implements IDirInfoQueryCallBack {
        private static final String DESCRIPTOR = "com.miui.optimizecenter.dirinfo.IDirInfoQueryCallBack";

        static final int TRANSACTION_onStartQuery = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onQueryItemEnd = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onQueryItem = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onQueryFinish = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStartQuery:
                    data.enforceInterface(DESCRIPTOR);
                    onStartQuery(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onQueryItemEnd:
                    data.enforceInterface(DESCRIPTOR);
                    onQueryItemEnd(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onQueryItem: {
                    data.enforceInterface(DESCRIPTOR);
                    String path = data.readString();
                    boolean result = onQueryItem(path, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onQueryFinish:
                    data.enforceInterface(DESCRIPTOR);
                    onQueryFinish();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
