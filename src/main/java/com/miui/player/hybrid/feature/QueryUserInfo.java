/*
 * Answers a page's request for the signed-in account, looked up through the application context of
 * the request's activity. Without an account, or with an empty account name, the page gets a
 * success whose fields are all null. When the params are missing or ask only for the id, it gets
 * the account name as userId. Any other request ends in error 10301.
 */
package com.miui.player.hybrid.feature;

import android.accounts.Account;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.music.hybrid.Callback;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.account.AccountUtils;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MediaBitmapFactory;

@JsFeature(
        APILevel = 1,
        mode = 4
)
public class QueryUserInfo extends AbsHybridFeature {

    @Override
    public void invokeCallback(Request request) {
        Context context = request.getNativeInterface().getActivity().getApplicationContext();
        Account account = AccountUtils.getAccount(context);
        Callback callback = request.getCallback();
        String raw = request.getRawParams();
        // A null args is handled below the same way as onlyId=true.
        final JsArgs args = JSON.parseObject(raw, JsArgs.class);
        // No signed-in account is still a success, with every JsResult field left null, so the
        // page can tell "not logged in" apart from an error.
        if (account == null || TextUtils.isEmpty(account.name)) {
            callback(callback, success(new JsResult()));
            return;
        }

        if (args == null || args.onlyId) {
            JsResult result = new JsResult();
            result.userId = account.name;
            callback(callback, success(result));
            return;
        }
        // The name and avatar aren't read from the account: the page is told so, not left waiting.
        callback(callback, response(10301, "fail to find user info"));
    }

    /**
     * Compresses the bitmap to WebP at quality 100 and puts a data-URI header, including the space
     * after the comma, in front of the Base64 text.
     */
    protected String getBase64(Bitmap avatar) {
        String meta = "data:image/webp;base64, ";
        return meta + Base64.encodeToString(
                MediaBitmapFactory.toByteArray(avatar, Bitmap.CompressFormat.WEBP, 100),
                Base64.DEFAULT);
    }

    static final class JsArgs {
        /**
         * Defaults to true, so params that omit onlyId get just the user id.
         */
        public boolean onlyId = true;
    }

    @JsFeatureType
    static final class JsResult {
        public String userId;
        public String userName;
        @Deprecated
        public String userAvatarUrl;
        public String userAvatarBase64;
    }
}
