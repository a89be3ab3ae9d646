/*
 * Keeps one process-wide cached Hungama account record and refreshes it from a sync service bound
 * within the same package. The singleton loads the cached record for the current Mi account from
 * preferences when it is first created. Accessors named MayInvalid return that record as is, while
 * getHungamaAccountInfo re-syncs when the user id is empty or the account has changed. Syncing and
 * clearing each bind the service, block up to five seconds for the binder, call it, and unbind; a
 * sync also broadcasts success or failure.
 */
package com.xiaomi.music.online.impl.hungama;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.xiaomi.music.account.bindthird.hungama.HungamaAccountManager;
import com.xiaomi.music.account.bindthird.hungama.model.HungamaAccountInfo;
import com.xiaomi.music.online.IMultiProcessDataSyncService;
import com.xiaomi.music.online.MultiProcessDataSyncService;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.PreferenceUtil;
import com.xiaomi.music.util.RequestFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HungamaRemoteProxy {
    private final String TAG = "HungamaRemoteProxy";

    /**
     * Set to a non-null record by the constructor; later replaced by setHungamaAccountInfo or a
     * sync, and emptied in place by clearHungamaUserInfo.
     */
    private HungamaAccountInfo mHungamaAccountInfo;
    private static volatile HungamaRemoteProxy mInstance;

    public static String ACTION_BIND_HUNGAMA_SUCCESS = "action_bind_hungama_success";
    public static String ACTION_BIND_HUNGAMA_FAILURE = "action_bind_hungama_failure";
    public static String KEY_DATA_HUNGAMA_INFO = "key_hungama_info";

    /**
     * Preferences are keyed per encoded Mi account name. When parsing gives null, or the stored
     * record belongs to another account, an empty record is used instead. A null context skips the
     * lookup entirely.
     */
    private HungamaRemoteProxy(Context context) {
        if (context == null) {
            mHungamaAccountInfo = new HungamaAccountInfo();
            return;
        }

        String encodedMiAccountName = HungamaAccountManager.getEncodedMiAccountName(context);
        mHungamaAccountInfo = JSON.parseObject(PreferenceUtil.getDefault().getString("pref_hungama_info-" + encodedMiAccountName, ""), HungamaAccountInfo.class);
        if (mHungamaAccountInfo == null || !TextUtils.equals(mHungamaAccountInfo.getEncodedMiAccountName(),encodedMiAccountName)) {
            mHungamaAccountInfo = new HungamaAccountInfo();
        }
    }

    private HungamaRemoteProxy() {
        this(null);
    }

    public static HungamaRemoteProxy getInstance() {
        return getInstance(null);
    }

    /**
     * Double-checked locking on the volatile field. The context is used only by the call that
     * creates the instance, so a first call without one leaves an empty record until a sync runs.
     */
    public static HungamaRemoteProxy getInstance(Context context) {
        if (mInstance == null) {
            synchronized (HungamaRemoteProxy.class) {
                if (mInstance == null) {
                    mInstance = new HungamaRemoteProxy(context);
                }
            }
        }
        return mInstance;
    }

    public String getHungamaIdMayInvalid() {
        return getHungamaAccountInfoMayInvalid().getUserId();
    }

    /**
     * Returns the cached record without syncing and only logs when the user id is empty, so
     * callers must handle an empty id.
     */
    public HungamaAccountInfo getHungamaAccountInfoMayInvalid() {
        if (TextUtils.isEmpty(mHungamaAccountInfo.getUserId())) {
            MusicLog.w(TAG, "Hungama uid is empty");
        }
        return mHungamaAccountInfo;
    }

    public String getHungamaUserId(Context context) {
        return getHungamaAccountInfo(context).getUserId();
    }

    /**
     * Re-syncs when the cached user id is empty or was cached for a different Mi account than the
     * current one. The sync blocks the caller for up to five seconds. Service connection callbacks
     * arrive on the main thread, so calling this from the main thread waits out the full timeout.
     */
    public HungamaAccountInfo getHungamaAccountInfo(Context context) {
        String encodedMiAccountName = HungamaAccountManager.getEncodedMiAccountName(context);
        if (TextUtils.isEmpty(mHungamaAccountInfo.getUserId()) || !TextUtils.equals(encodedMiAccountName, mHungamaAccountInfo.getEncodedMiAccountName())) {
            MusicLog.w(TAG, "Hungama uid is empty, begin to sync hungama info...");
            syncHungamaAccountInfo(context);
        }

        return mHungamaAccountInfo;
    }

    public void setHungamaAccountInfo(HungamaAccountInfo hungamaAccountInfo) {
        mHungamaAccountInfo = hungamaAccountInfo;
    }

    public void syncHungamaAccountInfo(Context context) {
        Context appContext = context.getApplicationContext();
        HungamaAccountInfo info = null;
        // Bridges the asynchronous binding to this blocking method: the connection completes the
        // future with the binder, or with null on disconnect.
        final RequestFuture<IMultiProcessDataSyncService> future = RequestFuture.newFuture();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                IMultiProcessDataSyncService syncService = IMultiProcessDataSyncService.Stub.asInterface(iBinder);
                future.onResponse(syncService);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                future.onResponse(null);
            }
        };
        String packageName = appContext.getPackageName();
        appContext.bindService(new Intent(appContext, MultiProcessDataSyncService.class).setPackage(packageName), connection,
                Context.BIND_AUTO_CREATE);
        try {
            IMultiProcessDataSyncService service = future.get(5000L, TimeUnit.MILLISECONDS);
            // A null service, caused by a disconnect, replaces the cached record with an empty
            // one; a null result from bindHungama leaves the cache unchanged.
            info = service != null ? service.bindHungama() : new HungamaAccountInfo();
            if (info != null) {
                setHungamaAccountInfo(info);
            }
        } catch (InterruptedException e) {
            MusicLog.i(TAG, "Interrupted", e);
        } catch (TimeoutException e) {
            MusicLog.i(TAG, "time out", e);
        } catch (ExecutionException e) {
            MusicLog.i(TAG, "execute exception", e);
        } catch (RemoteException e) {
            MusicLog.i(TAG, "remote exception", e);
        } finally {
            // Runs on every path. An exception leaves info null, and a record that is stored but
            // invalid still counts as a failure; only the success intent carries the record, under
            // KEY_DATA_HUNGAMA_INFO.
            if (info != null && info.isValid()) {
                Intent intent = new Intent(ACTION_BIND_HUNGAMA_SUCCESS);
                intent.setPackage(context.getPackageName());
                intent.putExtra(KEY_DATA_HUNGAMA_INFO, info);
                context.sendBroadcast(intent);
            } else {
                Intent intent = new Intent(ACTION_BIND_HUNGAMA_FAILURE);
                context.sendBroadcast(intent);
            }
            // Unbinds on every path, including timeouts, so the binding made by this call never
            // outlives it.
            appContext.unbindService(connection);
        }
    }

    /**
     * Follows the same bind, wait and unbind sequence as syncHungamaAccountInfo, but asks the
     * service to clear its copy and sends no broadcast.
     */
    public void clearHungamaUserInfo(Context context) {
        final Context appContext = context.getApplicationContext();
        // The local record is emptied before the service is reached, so local state is cleared
        // even when binding or the remote call fails.
        mHungamaAccountInfo.clear();
        final RequestFuture<IMultiProcessDataSyncService> future = RequestFuture.newFuture();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                IMultiProcessDataSyncService syncService = IMultiProcessDataSyncService.Stub.asInterface(iBinder);
                future.onResponse(syncService);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                future.onResponse(null);
            }
        };
        String packageName = appContext.getPackageName();
        appContext.bindService(new Intent(appContext, MultiProcessDataSyncService.class).setPackage(packageName), connection,
                Context.BIND_AUTO_CREATE);
        try {
            IMultiProcessDataSyncService service = future.get(5000L, TimeUnit.MILLISECONDS);
            service.clearHungamaUserInfo();
        } catch (InterruptedException e) {
            MusicLog.i(TAG, "Interrupted", e);
        } catch (TimeoutException e) {
            MusicLog.i(TAG, "time out", e);
        } catch (ExecutionException e) {
            MusicLog.i(TAG, "execute exception", e);
        } catch (RemoteException e) {
            MusicLog.i(TAG, "remote exception", e);
        } finally {
            appContext.unbindService(connection);
        }
    }
}
