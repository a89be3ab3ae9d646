/*
 * Asks an external service for per-directory information by binding with an explicit action and
 * package, then sends it the stored directory list once connected. Results come back per path
 * through a callback binder and are collected into a map. When the query finishes, the map goes to
 * the request's callback and the service is unbound. A failed bind or an exception during binding
 * reports null. A null manager or a query exception reports whatever was collected so far. Request
 * state lives in fields, so a second request before the first finishes replaces the directories
 * and callback.
 */
package com.miui.player.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.ArrayMap;

import com.miui.optimizecenter.dirinfo.IDirInfoQueryCallBack;
import com.miui.optimizecenter.dirinfo.IDirInfoQueryManager;
import com.miui.player.app.ApplicationHelper;
import com.xiaomi.music.util.MusicLog;

import java.util.List;
import java.util.Map;

public final class CleanMasterQuery implements IDirInfoQuery {
    private static final String TAG = "CleanMasterQuery";

    private static final String ACTION_CLEAN_MASTER = "com.miui.cleanmaster.DIR_INFO_QUERY_SERVICE";
    private static final String PACKAGE_CLEAN_MASTER = "com.miui.cleanmaster";

    private List<String> mDirs;
    private IDirInfoQuery.IQueryCallback mCallback;
    private Context mContext;

    @Override
    public void request(List<String> dirs, IQueryCallback callback) {
        mDirs = dirs;
        mCallback = callback;
        mContext = ApplicationHelper.instance().getContext();
        try {
            final Intent intent = new Intent(ACTION_CLEAN_MASTER);
            intent.setPackage(PACKAGE_CLEAN_MASTER);
            // bindService returning false means no connection will come, so the caller is told at
            // once with null.
            if (mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
                MusicLog.i(TAG, "init bind service");
            } else {
                MusicLog.i(TAG, "bind service error");
                mCallback.onFinish(null);
            }
        } catch (Exception e) {
            mCallback.onFinish(null);
            MusicLog.e(TAG, "request failed", e);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicLog.i(TAG, "onServiceConnected");
            // An empty map, unlike null, tells the caller that the service connected but supplied
            // no entries.
            final Map<String, String> results = new ArrayMap<>();
            final IDirInfoQueryManager manager = IDirInfoQueryManager.Stub.asInterface(service);
            if (manager == null) {
                MusicLog.i(TAG, "IDirInfoQueryManager is null.");
                mCallback.onFinish(results);
                return;
            }

            try {
                manager.queryDirInfo(mDirs, new IDirInfoQueryCallBack.Stub() {

                    @Override
                    public void onStartQuery(int count) {

                    }

                    @Override
                    public void onQueryItemEnd(String path, String value) {
                        // Values are keyed by path, so a repeated path keeps only its last
                        // reported value.
                        results.put(path, value);
                    }

                    @Override
                    public boolean onQueryItem(String path, int count) {
                        return false;
                    }

                    @Override
                    public void onQueryFinish() {
                        MusicLog.i(TAG, "onQueryFinish");
                        mCallback.onFinish(results);
                        // Unbinding comes after the callback, so the caller has the results before
                        // the connection is released.
                        mContext.unbindService(mConnection);
                    }
                });
            } catch (Exception e) {
                mCallback.onFinish(results);
                MusicLog.i(TAG, "request error", e);
                mContext.unbindService(mConnection);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This only logs; if the service drops before onQueryFinish, the callback is never
            // invoked.
            MusicLog.i(TAG, "onServiceDisconnected");
        }
    };
}
