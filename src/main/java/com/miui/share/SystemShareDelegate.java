/*
 * Fallback "more" target for flag 0. It is always available, takes its icon and title from app
 * resources, and hands the intent to the system share through ShareUtils.
 */
package com.miui.share;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.miui.player.R;

public class SystemShareDelegate extends ShareDelegate {

    public SystemShareDelegate(Bundle shareConfiguration) {
        super(0, shareConfiguration);
    }

    @Override
    public boolean isShareAvailable() {
        return true;
    }

    @Override
    protected String getPackageName() {
        // No package is needed, because availability, icon and title are overridden and never
        // reach the base class's package lookups.
        return null;
    }

    @Override
    public Drawable getIcon(Intent shareIntent) {
        return mActivity.getResources().getDrawable(R.drawable.more);
    }

    @Override
    public CharSequence getTitle() {
        return mActivity.getResources().getString(R.string.miuishare_title_more);
    }

    @Override
    public boolean share(Intent shareIntent) {
        ShareUtils.startSystemShare(mActivity, shareIntent);
        // Reports success as soon as the system share is started, without knowing whether the user
        // completed it.
        return true;
    }

    @Override
    public void clean() {
        // Do nothing
    }

}
