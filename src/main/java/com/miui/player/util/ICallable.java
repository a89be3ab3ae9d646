/*
 * Follows the usual Binder stub and proxy layout. Stub is the service side: it unpacks an incoming
 * transaction and calls execute. Proxy is the client side: it packs the argument, sends the
 * transaction and unpacks the reply. Both sides write each Bundle as an int flag, 1 for present
 * and 0 for null, followed by the Bundle itself, and both must use the same descriptor and
 * transaction code.
 */
package com.miui.player.util;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with a single call that passes a {@link Bundle} in and returns a {@link Bundle},
 * so a Service can implement {@link ICallable.Stub} without its own AIDL file.
 */
public interface ICallable extends IInterface {
  public Bundle execute(Bundle arg) throws RemoteException;

  abstract class Stub extends Binder implements ICallable {
    private static final String DESCRIPTOR = "com.miui.player.util.ICallable";

    public Stub() {
      // Registering the descriptor lets queryLocalInterface return this object, so asInterface
      // skips the proxy for callers in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.miui.player.util.ICallable interface,
     * generating a proxy if needed.
     */
    public static ICallable asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && (iin instanceof ICallable)) {
        return (ICallable) iin;
      }
      // A binder from another process gets a Proxy that marshals each call.
      return new Proxy(obj);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
      }
      switch (code) {
        case TRANSACTION_execute:
          // Rejects the call unless the parcel starts with the token the Proxy writes through
          // writeInterfaceToken.
          data.enforceInterface(DESCRIPTOR);
          Bundle _arg0;
          if ((0 != data.readInt())) {
            _arg0 = Bundle.CREATOR.createFromParcel(data);
          } else {
            _arg0 = null;
          }
          Bundle _result = this.execute(_arg0);
          // Writes the no-exception header that the Proxy's readException consumes before it reads
          // the result flag.
          reply.writeNoException();
          if ((_result != null)) {
            reply.writeInt(1);
            // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, which marks the Bundle as a return value.
            _result.writeToParcel(reply, 1);
          } else {
            reply.writeInt(0);
          }
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    static final int TRANSACTION_execute = (IBinder.FIRST_CALL_TRANSACTION);

    private static class Proxy implements ICallable {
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

      @Override
      public Bundle execute(Bundle arg0) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Bundle _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((arg0 != null)) {
            _data.writeInt(1);
            arg0.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          // Flags 0 make this a blocking two-way call, so the reply is filled before transact
          // returns.
          mRemote.transact(Stub.TRANSACTION_execute, _data, _reply, 0);
          _reply.readException();
          if ((0 != _reply.readInt())) {
            _result = Bundle.CREATOR.createFromParcel(_reply);
          } else {
            _result = null;
          }
        } finally {
          // Both parcels are recycled even when the transaction or readException throws.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
  }
}
