/*
 * Gates startup behind a disclaimer dialog before the base permission check. While the stored
 * "agree_music_user_term" flag is true, checkPrivacy posts the dialog. Otherwise it calls
 * permissionCheck, whose override forwards to the base class only when the flag is false or
 * mIgnorePrivacy is set. Accepting the dialog sets mIgnorePrivacy and runs the base check after a
 * short delay. Declining or cancelling finishes the activity, and teardown clears several static
 * helpers.
 */
package com.miui.player.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;

import com.miui.player.R;
import com.miui.player.component.MusicBaseActivity;
import com.miui.player.component.dialog.ConfirmDialog;
import com.miui.player.content.HybridUriNotifyHistory;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.display.view.ArtistScrollHeaderCard;
import com.miui.player.util.MusicShareController;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;

public class MusicBrowserActivity extends MusicBaseActivity {

    private static final int sDelayTimeAfterCTA = 200;
    private static final String TAG = "MusicBrowserActivity";
    /**
     * Set only after the positive click, so a later permissionCheck call passes even when the flag
     * was left true.
     */
    private boolean mIgnorePrivacy = false;

    @Override
    protected void onPermissionCheckSuccess() {
        MusicTrace.beginTrace(TAG, "dispatch");
        dispatch(getIntent(), false);
        MusicTrace.endTrace();
        // Sent only after the launch intent has been dispatched.
        mHandler.sendEmptyMessage(2);
    }

    @Override
    protected void checkPrivacy() {
        if (PreferenceCache.getBoolean(this, "agree_music_user_term")) {
            // Posting queues the dialog on the handler instead of showing it inside this callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showPrivacyDialog();
                }
            });
        } else {
            permissionCheck();
        }
    }

    @Override
    protected void permissionCheck() {
        //首先判断是否需要给用户弹免责声明，需要弹则不去检查权限，免责声明结束后再去检查
        if (!PreferenceCache.getBoolean(this, "agree_music_user_term") || mIgnorePrivacy) {
            super.permissionCheck();
        }
    }

    private void showPrivacyDialog() {
        ConfirmDialog.DialogArgs diaArgs = new ConfirmDialog.DialogArgs();
        diaArgs.cancelable = false;
        diaArgs.message = getResources().getString(R.string.impunity_declaration_content);
        diaArgs.isSpannableMessage = true;
        diaArgs.negativeText = getString(R.string.impunity_declaration_negative_text);
        diaArgs.positiveText = getString(R.string.impunity_declaration_positive_text);
        diaArgs.title = getString(R.string.impunity_declaration_title);
        diaArgs.checkhint = getString(R.string.impunity_declaration_ignore);
        // The checkbox starts ticked, so a plain accept clears the flag and later launches skip
        // the dialog.
        diaArgs.checkDefaultValue = true;
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setDialogArgs(diaArgs);
        dialog.setOnClickListenerEx(new ConfirmDialog.OnClickListenerEx() {
            @Override
            public void onPositiveClick(DialogInterface dialog, boolean checked) {
                // With the box unticked the flag stays true, so the dialog returns on the next
                // launch.
                if (checked) {
                    PreferenceCache.get(getApplication()).edit()
                            .putBoolean("agree_music_user_term", false).apply();
                }
                //等待隐私协议框消除完毕再出现权限框
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may be destroyed during the delay, and then no check is
                        // started.
                        if (isDestroyed()) {
                            return;
                        }
                        mIgnorePrivacy = true;
                        // Calls the base class directly, skipping this class's flag test.
                        MusicBrowserActivity.super.permissionCheck();
                    }
                }, sDelayTimeAfterCTA);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, boolean checked) {
                // Declining closes the activity without ever checking permissions.
                finish();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        dialog.show(getSupportFragmentManager());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MusicLog.i(TAG, "config changed, config=" + newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result on, so share logins started here can finish.
        MusicShareController.handleAuthResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        HybridUriNotifyHistory.clear();
        ArtistScrollHeaderCard.clearFilter();
        // These static helpers are reset before the base teardown runs.
        MusicShareController.clean(this);
        super.onDestroy();
    }
}
