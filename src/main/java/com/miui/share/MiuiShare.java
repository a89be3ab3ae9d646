package com.miui.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.miui.share.chooser.ShareChooserDialog;
import com.miui.share.chooser.ShareChooserManager;
import com.miui.share.chooser.ShareInfo;

import java.util.ArrayList;

/**
 * Use this class to share.
 * <pre>
 * <code>
 * MiuiShare.getSharer().setShareIntent(shareIntent);</br>
 * MiuiShare.getSharer().showShareChooser(this, this);</br>
 *
 * &#064;Override public Intent onShareSelected(int shareFlag, Intent shareIntent) {
 *      return shareIntent;
 *  }
 * </code>
 * </pre>
 *
 * Implement {@link ShareListener#onShareSelected(int, Intent)} to override {@link Intent} share.
 *
 */
public class MiuiShare {

    /**
     * One shared instance holds the intent, title and config between the setter calls and
     * showShareChooser.
     */
    @Deprecated
    private static MiuiShare mInstance;

    @Deprecated
    private Intent mShareIntent;
    @Deprecated
    private String mShareTitle;
    @Deprecated
    private Bundle mConfig;

    @Deprecated
    public interface ShareListener {
        /**
         * Called when share is selected.
         *
         * @param shareFlag
         *            the share flag
         * @param shareIntent
         *            you can override origin share intent.
         * @return the share intent
         */
        Intent onShareSelected(int shareFlag, Intent shareIntent);
    }

    /**
     * Get a MiuiShare instance.
     *
     * @return the sharer
     */
    @Deprecated
    public static MiuiShare getSharer() {
        if (mInstance == null) {
            mInstance = new MiuiShare();
        }
        return mInstance;
    }

    /**
     * Set the dialog title.
     *
     * @param title
     *            the share title
     */
    @Deprecated
    public void setShareChooserTitle(String title) {
        mShareTitle = title;
    }

    /**
     * Sets the share config.
     *
     * @param shareConfig
     *            the share config.
     */
    @Deprecated
    public void setShareConfig(Bundle shareConfig){
        mConfig = shareConfig;
    }

    /**
     * Set share intent.
     *
     * @param shareIntent
     *            the share intent
     */
    @Deprecated
    public void setShareIntent(Intent shareIntent) {
        mShareIntent = shareIntent;
    }

    /**
     * Show share chooser dialog, or the system share when no share target is available.
     *
     * @param activity
     *            use your runtime activity.
     * @param shareListener
     *            the share listener
     */
    @Deprecated
    public void showShareChooser(Activity activity, ShareListener shareListener) {
        // Returns silently when there is no usable activity to show the dialog on.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // An empty target list falls back to the system share sheet with the same intent.
        ArrayList<ShareInfo> shareInfos = ShareChooserManager.prepareShareList(activity, mShareIntent, mConfig);
        if (shareInfos.isEmpty()) {
            ShareUtils.startSystemShare(activity, mShareIntent);
            return;
        }

        ShareChooserDialog dialog = ShareChooserDialog.newInstance();
        // The title is null unless setShareChooserTitle was called first.
        dialog.setTitle(mShareTitle);
        dialog.setShareChooserListener(new ShareChooserDialog.ShareChooserListener() {

            @Override
            public void onShareChosen(ShareInfo shareInfo) {
                if (shareListener != null) {
                    // The listener's return value replaces the stored intent for later shares; a
                    // null return clears it. This callback does not start the share itself.
                    mShareIntent = shareListener.onShareSelected(shareInfo.flag, mShareIntent);
                }
            }
        });
        dialog.setShareInfos(shareInfos);
        try {
            dialog.show(activity.getFragmentManager(), "share_chooser");
        } catch (IllegalStateException e) {
            // Catch an exception when activity is finish.
            e.printStackTrace();
        }


    }

    /**
     * Prepare share list.
     *
     * @param activity
     *            use your runtime activity
     * @return the arraylist
     */
    @Deprecated
    public ArrayList<ShareInfo> prepareShareList(Activity activity) {
        // Builds the same list showShareChooser uses, from the currently stored intent and config.
        return ShareChooserManager.prepareShareList(activity, mShareIntent, mConfig);
    }


    /**
     * Should be called from your activity's onActivityResult(int, int, Intent).
     */
    @Deprecated
    public void handleAuthResult(int requestCode, int resultCode, Intent data) {
        AuthResultManager.getInstance().handleAuthResult(requestCode, resultCode, data);
    }
    
    /**
     * Cleans and drops every cached delegate bound to this activity, so the static cache stops
     * holding it. Call it when the activity goes away.
     */
    public static void cleanWithActivity(Activity activity) {
        ShareDelegateManager.cleanWithActivity(activity);
    }

}
