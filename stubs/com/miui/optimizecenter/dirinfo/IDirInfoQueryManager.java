// Binder interface of a system cleaner app that isn't here (com.miui.optimizecenter.dirinfo),
// hand-written like util/ICallable. The app only calls it, so this holds the proxy side: the
// service's descriptor and transaction order are not known, and follow the order of the calls.
package com.miui.optimizecenter.dirinfo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IDirInfoQueryManager extends IInterface {
    /** Asks for information on each of the dirs; the answers come through the callback. */
    void queryDirInfo(List<String> dirs, IDirInfoQueryCallBack callBack) throws RemoteException;

    abstract class Stub extends Binder implements IDirInfoQueryManager {
        private static final String DESCRIPTOR = "com.miui.optimizecenter.dirinfo.IDirInfoQueryManager";

        static final int TRANSACTION_queryDirInfo = IBinder.FIRST_CALL_TRANSACTION;

        /** A local binder is used as it is; a remote one gets a proxy. */
        public static IDirInfoQueryManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDirInfoQueryManager) {
                return (IDirInfoQueryManager) iin;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements IDirInfoQueryManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void queryDirInfo(List<String> dirs, IDirInfoQueryCallBack callBack) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringList(dirs);
                    data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
                    mRemote.transact(TRANSACTION_queryDirInfo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
