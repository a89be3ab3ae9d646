/*
 * Makes an activity hold both external-storage permissions before its subclass may go on.
 * permissionCheck asks the platform only for the permissions not yet held, and it calls
 * onPermissionCheckSuccess at once when none are missing. Otherwise the platform's answer arrives
 * in onRequestPermissionsResult. That method calls the same hook if every result is granted, or
 * else shows a dialog whose buttons either launch the LICENSE_MANAGER action or close the
 * activity. The check runs again on each new intent delivered to the activity.
 */
package com.miui.player.component;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

import com.miui.player.R;
import com.miui.player.component.dialog.ConfirmDialog;
import com.miui.player.util.PermissionUtil;
import com.xiaomi.music.util.MusicLog;

public abstract class AbsPermissionActivity extends AppCompatActivity {
    private static final String TAG = "AbsPermissionActivity";
    private static final String[] PERMISSION_ARRAY = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int PERMISSION_REQUEST = 1;

    /**
     * Stops a second dialog from being stacked on one that is showing; it is set when the dialog
     * is built and cleared only by the dismiss listener.
     */
    private boolean mPermissionSetting = false;

    /**
     * Called when every permission in PERMISSION_ARRAY is held, either straight from
     * permissionCheck or after the user grants the request.
     */
    protected abstract void onPermissionCheckSuccess();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        permissionCheck();
    }

    protected void permissionCheck() {
        int permissionIndex = 0;
        // Missing permissions go under consecutive keys 0, 1, ... so the copy below can read them
        // back by index. For example, with only WRITE missing, key 0 holds it and the request
        // array has length 1.
        SparseArray<String> permissionRequest = new SparseArray<>();
        for (final String permission : PERMISSION_ARRAY) {
            if (!PermissionUtil.checkSelfPermission(this, permission)) {
                permissionRequest.put(permissionIndex++, permission);
            }
        }
        if (permissionIndex > 0) {
            final String[] array = new String[permissionIndex];
            for (int i = 0; i < array.length; i++) {
                array[i] = permissionRequest.get(i);
            }
            PermissionUtil.requestPermissions(this, array, PERMISSION_REQUEST);
        } else {
            onPermissionCheckSuccess();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            // With an empty result neither the success hook nor the dialog runs.
            if (grantResults.length > 0) {
                // One denied permission is enough to show the dialog instead of going on.
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        showPermissionSetting();
                        return;
                    }
                }

                onPermissionCheckSuccess();
            }
        }
    }

    private void showPermissionSetting() {
        if (mPermissionSetting) {
            return;
        }

        mPermissionSetting = true;
        ConfirmDialog.DialogArgs args = new ConfirmDialog.DialogArgs();
        // Not cancelable, so the user has to pick one of the two buttons; the cancel listener
        // below still closes the activity if a cancel does happen.
        args.cancelable = false;
        args.message = getString(R.string.permission_declaration_message);
        args.negativeText = getString(R.string.permission_declaration_negative_text);
        args.positiveText = getString(R.string.permission_declaration_positive_text);
        args.title = getString(R.string.permission_declaration_title);

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setDialogArgs(args);
        dialog.setOnClickListenerEx(new ConfirmDialog.OnClickListenerEx() {
            @Override
            public void onPositiveClick(DialogInterface dialog, boolean isCheckBoxChecked) {
                try {
                    Intent intent = new Intent("miui.intent.action.LICENSE_MANAGER");
                    startActivity(intent);
                    // finish runs only after startActivity returns; if the launch throws, the
                    // error is logged and this activity stays open.
                    finish();
                } catch (Exception e) {
                    MusicLog.e(TAG, "", e);
                }
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, boolean isCheckBoxChecked) {
                finish();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mPermissionSetting = false;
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
}
