/*
 * Share target that sends a URL to the Facebook app. It always reports itself available and uses a
 * bundled drawable as its icon. share copies the intent's URL extra into a plain-text ACTION_SEND
 * intent limited to the Facebook package. If starting that activity throws, it logs, shows a toast
 * and returns false instead of propagating the error.
 */
package com.miui.share.facebook;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.miui.player.R;
import com.miui.player.util.UIHelper;
import com.miui.share.ShareDelegate;
import com.xiaomi.music.util.MusicLog;

public class FacebookShareDelegate extends ShareDelegate {

    public FacebookShareDelegate(Bundle shareConfig) {
        super(65537, shareConfig);
    }

    private String TAG = "FacebookShareDelegate";

    @Override
    protected String getPackageName() {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return "Facebook";
    }

    @Override
    public Drawable getIcon(Intent shareIntent) {
        return mActivity.getDrawable(R.drawable.share_facebook);
    }

    @Override
    public boolean isShareAvailable() {
        // Because availability is always true, the entry is listed even when the app is missing.
        // That case is handled in share.
        return true;
    }

    @Override
    public boolean share(Intent shareIntent) {
        // If the URL extra is absent, EXTRA_TEXT is sent as null.
        String share = shareIntent.getStringExtra("com.miui.share.extra.url");
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage("com.facebook.katana");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, share);
            intent.putExtra("com.facebook.platform,extra.APPLICATION_ID", mActivity.getString(R.string.facebook_app_id));
            // When no installed activity matches the package, startActivity throws
            // ActivityNotFoundException, which the catch below turns into the not-installed toast.
            mActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            MusicLog.e(TAG, "Share failed", e);
            UIHelper.toastSafe(mActivity.getString(R.string.facebook_not_installed));
            return false;
        }
    }

    @Override
        public void clean() {
    }
}
