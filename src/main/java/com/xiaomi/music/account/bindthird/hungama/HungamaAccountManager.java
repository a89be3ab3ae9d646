/*
 * Binds the current device user to a third-party music service. bindHungama derives a hashed user
 * id, makes a blocking login through HungamaLoginEngine, and stores the returned info as JSON in
 * the default preferences, keyed by that hashed id. Without a platform account, the id comes from
 * Utils.getMd5Gaid and the stored info is marked anonymous.
 */
package com.xiaomi.music.account.bindthird.hungama;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.music.account.AccountUtils;
import com.xiaomi.music.account.bindthird.hungama.http.HungamaLoginEngine;
import com.xiaomi.music.account.bindthird.hungama.model.HungamaAccountInfo;
import com.xiaomi.music.util.PreferenceUtil;
import com.xiaomi.music.util.Utils;

public class HungamaAccountManager {

    public static final String PREF_HUNGAMA_INFO = "pref_hungama_info";

    private Context mContext;
    private HungamaLoginEngine mHungamaApiEngine;

    public HungamaAccountManager(Context context) {
        this.mContext = context;
        mHungamaApiEngine = HungamaLoginEngine.Holder.init();
    }

    /**
     * Synchronized so that two binds on one instance do not log in concurrently. Call it off the
     * main thread, because the login does network I/O. It never returns null: a failed login, or a
     * response without a user id, yields an empty HungamaAccountInfo, which is not saved.
     */
    public synchronized HungamaAccountInfo bindHungama() {
        Account miAccount = AccountUtils.getAccount(mContext);

        // Without a Xiaomi account the user is anonymous.
        boolean isAnonymousAccount = (miAccount == null);
        // The account is looked up again inside this call, so the anonymity flag and the id come
        // from separate lookups.
        String userId = getEncodedMiAccountName(mContext);

        // Blocking call
        HungamaAccountInfo accountInfo = mHungamaApiEngine.doLoginSync(userId, mContext);

        if (accountInfo != null && accountInfo.getUserId() != null && !accountInfo.getUserId().equals("")) {
            if (isAnonymousAccount) {
                accountInfo.setAnonymous(true);
            }

            // Save user info
            saveHungamaUser(accountInfo);
        } else {
            accountInfo = new HungamaAccountInfo();
        }

        return accountInfo;
    }

    private void saveHungamaUser(HungamaAccountInfo accountInfo) {
        SharedPreferences pref = PreferenceUtil.getDefault(mContext);
        // The key is pref_hungama_info-<hashed id>, so each user id keeps its own entry. apply
        // writes asynchronously.
        pref.edit().putString(PREF_HUNGAMA_INFO + "-" + accountInfo.getEncodedMiAccountName(), accountInfo.toJson()).apply();
    }

    public static String getEncodedMiAccountName(Context context) {
        Account miAccount = AccountUtils.getAccount(context);
        // Without a Xiaomi account, fall back to the hashed GAID.
        String userId = miAccount == null ? Utils.getMd5Gaid(context) : miAccount.name;

        // Both branches pass through the same SHA-256 helper, so the id has the same form whether
        // or not an account exists.
        return Utils.getSHA256(userId);
    }
}
