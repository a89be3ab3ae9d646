/*
 * Backs AccountUtils with the platform AccountManager. getAccount returns the first account of the
 * fixed type, or null when there is none. loginAccount asks AccountManager to add an account of
 * the requested type. If the result Bundle carries an Intent, the callback starts that Intent from
 * the Activity with the Activity's own request code, so the outcome arrives in its
 * onActivityResult. The Activity must implement Loginable, which also keeps the LoginCallback for
 * that later step.
 */
package com.xiaomi.music.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.music.util.MusicLog;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class XiaomiAccount implements AccountUtils.AccountInterface {
    static String TAG = "XiaomiAccount";

    private static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";

    @Override
    public Account getAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(XIAOMI_ACCOUNT_TYPE);
        // When several accounts of this type exist, only the first one returned is used.
        return accounts.length > 0 ? accounts[0] : null;
    }

    public String getAccountName(Context context) {
        Account account = getAccount(context);
        return account != null ? account.name : null;
    }

    @Override
    public void loginAccount(final Activity activity, String accountType, AccountUtils.LoginCallback callback) {
        if (activity instanceof AccountUtils.Loginable) {
            AccountUtils.Loginable loginable = (AccountUtils.Loginable) activity;
            // The callback is stored on the Activity before the asynchronous request, so it is
            // already in place when the launched login screen returns.
            loginable.setLoginCallback(callback);
            final int requestCode = loginable.getRequestCode();
            // The AccountManager callback can run after the Activity has finished. The weak
            // reference keeps it from holding the Activity alive, and a cleared reference simply
            // skips the launch.
            final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
            // With a null Activity argument, AccountManager returns the login Intent in the Bundle
            // under KEY_INTENT instead of launching it itself. The null Handler makes the callback
            // run on the main thread.
            AccountManager.get(activity.getApplicationContext()).addAccount(accountType, null, null,
                    null, null, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        Bundle bundle = future.getResult();
                        Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                        Activity activityCon = activityRef.get();
                        if (intent != null && activityCon != null) {
                            activityCon.startActivityForResult(intent, requestCode);
                        }
                    } catch (OperationCanceledException e) {
                        MusicLog.e(TAG, "", e);
                    } catch (IOException e) {
                        MusicLog.e(TAG, "", e);
                    } catch (AuthenticatorException e) {
                        MusicLog.e(TAG, "", e);
                    }
                }
            }, null);
        } else {
            // In this case the callback is not stored and no login starts.
            MusicLog.e(TAG, "activity must implements Loginable");
        }
    }
}
