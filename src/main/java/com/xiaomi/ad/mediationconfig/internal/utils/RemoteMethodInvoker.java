package com.xiaomi.ad.mediationconfig.internal.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binds a service, runs innerInvoke on its binder interface off the main thread, then unbinds.
 * T must be a binder interface with a nested Stub.asInterface(IBinder), as AIDL writes it.
 */
public abstract class RemoteMethodInvoker<R, T extends IInterface> implements ServiceConnection {
    private static final String TAG = "RemoteMethodInvoker";
    private final Context mContext;
    private final Class<T> mInterfaceClass;

    public RemoteMethodInvoker(Context context, Class<T> interfaceClass) {
        mContext = context;
        mInterfaceClass = interfaceClass;
    }

    public abstract R innerInvoke(T proxy) throws RemoteException;

    /**
     * Returns at once; the call runs once the service is connected. A failed bind is only logged.
     */
    public void invokeAsync(Intent bindIntent) {
        if (!mContext.bindService(bindIntent, this, Context.BIND_AUTO_CREATE)) {
            MLog.e(TAG, "bind service failed: " + bindIntent);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, final IBinder service) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> stub = Class.forName(mInterfaceClass.getName() + "$Stub");
                    innerInvoke(mInterfaceClass.cast(stub.getMethod("asInterface", IBinder.class).invoke(null, service)));
                } catch (Exception e) {
                    MLog.e(TAG, "invoke " + name + " failed", e);
                } finally {
                    mContext.unbindService(RemoteMethodInvoker.this);
                }
            }
        }).start();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
