/*
 * Keeps one cached ShareDelegate per share flag in a static map. share looks up or creates the
 * delegate, binds it to the calling activity and runs it, then closes an AuthActivity host when no
 * result is awaited. cleanWithActivity releases and drops the delegates bound to an activity that
 * is going away.
 */
package com.miui.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.miui.share.facebook.FacebookShareDelegate;

public class ShareDelegateManager {

    private static SparseArray<ShareDelegate> mShareDelegateArray = new SparseArray<ShareDelegate>();

    /**
     * Creation happens only on the first lookup for a flag; later calls reuse the instance and
     * rebind it to the new activity.
     */
    public static ShareDelegate getShareDelegate(int shareFlag, Activity activity, Bundle shareConfiguration) {
        ShareDelegate delegate = mShareDelegateArray.get(shareFlag);
        if (delegate == null) {
            delegate = create(shareFlag, shareConfiguration);
            mShareDelegateArray.put(shareFlag, delegate);
        }
        delegate.setActivity(activity);
        return delegate;
    }

    /**
     * Only flag 0 (system share) and flag 65537 with a non-null config are built; anything else
     * throws UnsupportedOperationException, which getShareDelegate and share pass on.
     */
    public static ShareDelegate create(int shareFlag, Bundle shareConfiguration) {
        if (shareConfiguration != null) {
            if (shareFlag == 0) {
                return new SystemShareDelegate(shareConfiguration);
            }
            if (shareFlag == 65537) {
                return new FacebookShareDelegate(shareConfiguration);
            }
        }
        throw new UnsupportedOperationException("The share flag is NOT Support!");
    }

    public static boolean share(int shareFlag, Activity activity, Bundle shareConfiguration, Intent shareIntent) {
        // A null config returns false before any lookup, so create is never reached with null from
        // this path.
        if (shareConfiguration == null) {
            return false;
        }
        boolean result = false;
        ShareDelegate delegate = getShareDelegate(shareFlag, activity, shareConfiguration);
        if (delegate != null) {
            result = delegate.share(shareIntent);
        }
        // If the delegate still expects a result, the AuthActivity stays open and finishes itself
        // in onActivityResult.
        if (activity instanceof AuthActivity && delegate.isAuthResultReady()) {
            activity.finish();
        }
        return result;
    }

    public static void cleanWithActivity(Activity activity) {
        // Walking backwards keeps the remaining indices valid while entries are deleted.
        for (int i = mShareDelegateArray.size() - 1; i >= 0; i--) {
            int key = mShareDelegateArray.keyAt(i);
            ShareDelegate delegate = mShareDelegateArray.get(key);
            // Matches by reference, so only delegates bound to this exact activity instance are
            // cleaned and removed.
            if (delegate != null && delegate.mActivity == activity) {
                delegate.clean();
                mShareDelegateArray.delete(key);
            }
        }
    }

    public static Intent resolveIntent(int shareFlag, Intent shareIntent) {
        Intent intent = null;
        if (shareFlag == 0) {
            // For the system flag, an overlay intent stored in the share intent's extras takes its
            // place when present.
            intent = (Intent) shareIntent.getParcelableExtra("com.miui.share.extra.intent_overlay_more");
        }
        if (intent == null) {
            // Every other case, including a system flag without an overlay, falls back to the
            // original intent.
            intent = shareIntent;
        }
        return intent;
    }
}
