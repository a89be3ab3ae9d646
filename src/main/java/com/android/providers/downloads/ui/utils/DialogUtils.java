/*
 * Shows two confirmation dialogs for the download screens. One offers to open the system Wi-Fi
 * picker before a download goes over mobile data, and the other starts an account login. Each
 * builds its dialog with AlertDialogBuilder and shows it at once. The Activity passed in is
 * captured by the positive-button listener, so it must still be alive when the user taps.
 */
package com.android.providers.downloads.ui.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.miui.player.R;
import com.miui.player.component.dialog.AlertDialogBuilder;
import com.xiaomi.music.account.AccountUtils;

public class DialogUtils {

    /**
     * 显示流量下载警告对话框
     * @param activity
     * @param id 下载id
     */
    public static void showDownloadTrafficDialog(final Activity activity, final long id) {

        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(activity);

        alertDialogBuilder.setTitle(R.string.download_connect_wifi_dialog_title)
                .setMessage(R.string.download_connect_wifi_dialog_message)
                .setPositiveButton(R.string.connect_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This only opens the platform Wi-Fi picker through its raw action string.
                        // Nothing here starts or resumes the download once Wi-Fi is chosen.
                        Intent intent = new Intent();
                        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * 显示未登录警告对话框
     * @param activity
     */
    public static void showLoginDialog(final Activity activity) {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(activity);

        alertDialogBuilder.setTitle(R.string.not_login)
                .setMessage(R.string.fav_login_msg)
                .setPositiveButton(R.string.miuishare_account_login_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands the login to AccountUtils with the given account type and null as
                        // the third argument, so whatever follows the login is decided there.
                        AccountUtils.loginAccount(activity,"com.xiaomi",null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
