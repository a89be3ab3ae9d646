/*
 * Receiver that turns each broadcast it gets into one onSomePackagesChanged call; register and
 * unregister must alternate, since registering twice or unregistering while not registered throws
 * IllegalStateException.
 */
package com.miui.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/**
 * Calls onSomePackagesChanged on the given looper whenever an app is installed, removed or
 * changed, and, when asked, when apps on external storage come or go.
 */
public abstract class PackageMonitor extends BroadcastReceiver {
    private Context mRegisteredContext;

    public void register(Context context, Looper looper, boolean externalStorage) {
        if (mRegisteredContext != null) {
            throw new IllegalStateException("Already registered");
        }
        mRegisteredContext = context;
        Handler handler = new Handler(looper);
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would not
        // match them.
        packageFilter.addDataScheme("package");
        // The handler makes onReceive run on the given looper's thread.
        context.registerReceiver(this, packageFilter, null, handler);
        if (externalStorage) {
            // A separate filter with no data scheme, since these broadcasts carry no URI and would
            // not match a filter that has one.
            IntentFilter storageFilter = new IntentFilter();
            storageFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            storageFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
            context.registerReceiver(this, storageFilter, null, handler);
        }
    }

    public void unregister() {
        if (mRegisteredContext == null) {
            throw new IllegalStateException("Not registered");
        }
        // One call removes both filters registered with this receiver.
        mRegisteredContext.unregisterReceiver(this);
        mRegisteredContext = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not read, so every action gives the same call.
        onSomePackagesChanged();
    }

    public abstract void onSomePackagesChanged();
}
