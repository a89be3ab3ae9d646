/*
 * A static entry point for account lookup and login. Every call is delegated to one lazily created
 * AccountInterface, which is XiaomiAccount here. AccountMock is a no-op implementation that
 * reports no account. Loginable lets an Activity hold the login callback and supply the request
 * code for the login screen.
 */
package com.xiaomi.music.account;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

public abstract class AccountUtils {
    static String TAG = "AccountUtils";

    private static AccountInterface sAccountInterface;

    /**
     * Synchronized so that concurrent first calls create only one instance. This is the only place
     * the field is assigned.
     */
    private synchronized static AccountInterface getAccountInterface() {
        if (sAccountInterface == null) {
            sAccountInterface = new XiaomiAccount();
        }
        return sAccountInterface;
    }

    public static Account getAccount(Context context) {
        return getAccountInterface().getAccount(context);
    }

    public static String getAccountName(Context context) {
        Account account = getAccount(context);
        // Yields null instead of throwing when no account exists.
        return account != null ? account.name : null;
    }

    public static void loginAccount(Activity activity, String accountType, LoginCallback callback) {
        getAccountInterface().loginAccount(activity, accountType, callback);
    }

    public static final class AccountMock implements AccountInterface {

        @Override
        public Account getAccount(Context context) {
            return null;
        }

        @Override
        public void loginAccount(Activity activity, String accountType, LoginCallback callback) {
        }
    }

    public interface AccountInterface {

        Account getAccount(Context context);

        void loginAccount(Activity activity, String accountType, LoginCallback callback);

    }

    /**
     * Implemented by an Activity so the login code can store the callback on it and read the
     * request code to pass to startActivityForResult.
     */
    public interface Loginable {

        void setLoginCallback(LoginCallback callback);

        LoginCallback getLoginCallback();

        int getRequestCode();

    }

    public interface LoginCallback {
        void onResponse();
    }
}
