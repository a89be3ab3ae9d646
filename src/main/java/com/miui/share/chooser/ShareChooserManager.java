/*
 * Builds share entries from a config bundle and decides how the chooser is presented.
 * prepareShareList reads an int array of target types, asks ShareDelegateManager for a delegate
 * and a resolved intent per type, and keeps the available ones. If anything was kept, it appends
 * the delegate for type 0 using the unresolved intent. showShareChooserDialog falls back to the
 * system share sheet when no entries result, and otherwise shows ShareChooserDialog with a
 * configurable title. Each entry's click runs its delegate and may finish the chooser host
 * activity.
 */
package com.miui.share.chooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miui.player.R;
import com.miui.share.ShareDelegate;
import com.miui.share.ShareDelegateManager;
import com.miui.share.ShareUtils;

import java.util.ArrayList;

public class ShareChooserManager {

    static boolean addShareInfo(final Activity activity, final ArrayList<ShareInfo> list,
            final Intent shareIntent, final ShareDelegate shareDelegate) {
        // Unavailable delegates add nothing. The boolean result is ignored by the callers here.
        if (!shareDelegate.isShareAvailable()) {
            return false;
        }

        list.add(ShareInfo.create(shareDelegate.getShareFlag(),
                shareDelegate.getIcon(shareIntent), shareDelegate.getTitle(),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        shareDelegate.share(shareIntent);
                        // The host is finished only when the delegate reports its auth result
                        // ready. Otherwise it stays alive so ShareChooserActivity.onActivityResult
                        // can receive and forward the result.
                        if (shareDelegate.isAuthResultReady()) {
                            finishShareChooserActivity(activity);
                        }
                    }
                }));
        return true;
    }

    public static ArrayList<ShareInfo> prepareShareList(Activity activity, Intent intent,
            Bundle shareConfig) {
        ArrayList<ShareInfo> shareInfoList = new ArrayList<ShareInfo>();
        int[] types = shareConfig.getIntArray("share_component_list");
        if (types == null || types.length == 0) {
            return shareInfoList;
        }

        for (Integer type : types) {
            ShareDelegate shareDelegate =
                    ShareDelegateManager.getShareDelegate(type, activity, shareConfig);
            // Types with no delegate are skipped instead of producing an entry.
            if (shareDelegate == null) {
                continue;
            }
            Intent resolvedIntent = ShareDelegateManager.resolveIntent(type, intent);
            addShareInfo(activity, shareInfoList, resolvedIntent, shareDelegate);
        }

        // The type 0 entry is appended only after at least one configured target was added. For
        // example, types {a, b} with both available yield three entries, while an empty result
        // stays empty and leads to the system share fallback.
        if (!shareInfoList.isEmpty()) {
            addShareInfo(activity, shareInfoList, intent,
                    ShareDelegateManager.getShareDelegate(0,
                            activity, shareConfig));
        }

        return shareInfoList;
    }

    public static void finishShareChooserActivity(Activity activity) {
        if (activity instanceof ShareChooserActivity) {
            activity.finish();
        }
    }

    static void showShareChooserDialog(Activity activity, Intent intent, Bundle shareConfig) {
        // The dialog is never shown on a missing or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ArrayList<ShareInfo> infos = prepareShareList(activity, intent, shareConfig);
        if (infos == null || infos.isEmpty()){
            ShareUtils.startSystemShare(activity, intent);
            finishShareChooserActivity(activity);
            return;
        }
        ShareChooserDialog dialog = ShareChooserDialog.newInstance();
        // The title comes from the config key when present, and otherwise from the default share
        // title resource.
        dialog.setTitle(shareConfig.getString("share_chooser_title", activity.getResources().getString(R.string.miuishare_title_share)));
        dialog.setShareInfos(infos);
        dialog.show(activity.getFragmentManager(), "share_chooser");
    }

}
