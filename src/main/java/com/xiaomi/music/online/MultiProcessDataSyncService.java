/*
 * Hosts the cross-process service: onBind hands out one stub, and the stub forwards each call to
 * this Service, where it runs under a shared lock. bindHungama asks the third-party account
 * manager to bind. A valid result is also stored in the remote-proxy singleton before it is
 * returned to the caller. clearHungamaUserInfo clears the info held by that same singleton, and
 * the lock keeps a bind and a clear from interleaving.
 */
package com.xiaomi.music.online;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.xiaomi.music.account.bindthird.ThirdAccountManager;
import com.xiaomi.music.account.bindthird.hungama.model.HungamaAccountInfo;
import com.xiaomi.music.online.impl.hungama.HungamaRemoteProxy;
import com.xiaomi.music.util.PreferenceUtil;

import java.lang.ref.WeakReference;

public class MultiProcessDataSyncService extends Service {

    /**
     * A single stub instance is created with the service and returned for every bind.
     */
    private final IMultiProcessDataSyncService.Stub mBinder = new ServiceStub(this);
    private final byte[] mTokenLock = new byte[0];

    private static final class ServiceStub extends IMultiProcessDataSyncService.Stub {
        /**
         * The stub holds the service only weakly, so a reference to the stub does not keep the
         * Service from being collected.
         */
        private final WeakReference<MultiProcessDataSyncService> mServiceRef;

        public ServiceStub(MultiProcessDataSyncService service) {
            mServiceRef = new WeakReference<>(service);
        }

        @Override
        public HungamaAccountInfo bindHungama() {
            MultiProcessDataSyncService service = mServiceRef.get();
            if (service == null) {
                // Once the service is gone, an empty info object is returned instead of null, so
                // the reply carries flag 1 and a parcel.
                return new HungamaAccountInfo();
            }
            return service.bindHungama();
        }

        @Override
        public void clearHungamaUserInfo() {
            MultiProcessDataSyncService service = mServiceRef.get();
            if (service == null) {
                return;
            }
            service.clearHungamaUserInfo();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public HungamaAccountInfo bindHungama() {
        // The same lock guards clearHungamaUserInfo, so a bind and a clear never overlap inside
        // one service instance.
        synchronized (mTokenLock) {
            HungamaAccountInfo hungamaAccountInfo = ThirdAccountManager.getInstance(this).getHungamaAccountManager().bindHungama();
            // Only non-null, valid info is pushed into the proxy; null or invalid info is still
            // returned to the caller unchanged.
            if (hungamaAccountInfo != null && hungamaAccountInfo.isValid()) {
                HungamaRemoteProxy.getInstance().setHungamaAccountInfo(hungamaAccountInfo);
            }
            return hungamaAccountInfo;
        }
    }

    private void clearHungamaUserInfo() {
        synchronized (mTokenLock) {
            HungamaAccountInfo info = HungamaRemoteProxy.getInstance().getHungamaAccountInfoMayInvalid();
            info.clear();
        }
    }

    private SharedPreferences getPreferences() {
        return PreferenceUtil.getDefault(this);
    }
}
