/*
 * Base for one share target, identified by its flag and carrying a configuration bundle.
 * ShareDelegateManager sets the activity before each use, and the default availability, icon and
 * title all query that activity through ShareUtils, using the subclass's package name.
 */
package com.miui.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

public abstract class ShareDelegate {

    protected int mShareFlag;
    protected Activity mActivity;
    protected Bundle mShareConfiguration;

    public ShareDelegate(int shareFlag, Bundle shareConfiguration) {
        mShareFlag = shareFlag;
        mShareConfiguration = shareConfiguration;
    }

    /**
     * Replaced on every manager lookup, so the delegate always works against its latest caller's
     * activity.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public boolean isShareAvailable() {
        return ShareUtils.isApplicationInstalled(mActivity, getPackageName());
    }

    /**
     * The default of true makes ShareDelegateManager.share finish an AuthActivity right after
     * sharing; returning false leaves it open to receive a result.
     */
    public boolean isAuthResultReady() {
        return true;
    }

    public Drawable getIcon(Intent shareIntent) {
        return ShareUtils.getApplicationIcon(mActivity, getPackageName());
    }

    public CharSequence getTitle() {
        return ShareUtils.getApplicationName(mActivity, getPackageName());
    }

    public int getShareFlag() {
        return mShareFlag;
    }

    protected abstract String getPackageName();

    public abstract boolean share(Intent shareIntent);

    public abstract void clean();

}
