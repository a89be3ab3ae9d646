// The platform's hidden binder callback android.content.pm.IPackageInstallObserver (the observer of
// the hidden PackageManager.installPackage), which android-all 15 no longer has; hand-written like
// util/ICallable, with the one-way call the installer makes.
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {
    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no static asInterface and no Proxy, so it can
     * only receive calls and cannot wrap a remote binder.
     */
    abstract class Stub extends Binder implements IPackageInstallObserver {
        private static final String DESCRIPTOR = "android.content.pm.IPackageInstallObserver";

        static final int TRANSACTION_packageInstalled = IBinder.FIRST_CALL_TRANSACTION;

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
                case TRANSACTION_packageInstalled:
                    // one-way: no reply
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    packageInstalled(packageName, data.readInt());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
