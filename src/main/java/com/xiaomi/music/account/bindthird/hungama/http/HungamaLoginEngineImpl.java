/*
 * Performs the third-party signup/login as one synchronous HTTP POST and turns the reply into a
 * HungamaAccountInfo. doLoginSync builds a fastjson body holding method, process and client_data.
 * It posts the body to the staging or production address, chosen by AddressConstants.IS_STAGING,
 * with fixed API-KEY and PRODUCT headers, then passes the response text to parseInfo. The result
 * is null when there is no result or no content, on an IOException, or when the reply lacks
 * result.data.
 */
package com.xiaomi.music.account.bindthird.hungama.http;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xiaomi.music.account.AccountUtils;
import com.xiaomi.music.account.bindthird.hungama.model.HungamaAccountInfo;
import com.xiaomi.music.network.AddressConstants;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MD5;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class HungamaLoginEngineImpl implements HungamaLoginEngine {

    private final String TAG = "HungamaLoginEngineImpl";
    private final String SECRET_KEY = "YOUR_SECRET_KEY";
    private final String ADDRESS_STAGING = "https://203.0.113.10/hungamacm_signup/signup_login/stag/";
    private final String ADDRESS_FORMAL = "https://203.0.113.10/hungamacm_signup/signup_login/";

    public HungamaLoginEngineImpl() {
    }

    @Override
    public HungamaAccountInfo doLoginSync(String uid, Context context) {
        MusicLog.i(TAG, String.format("doLogin,userId=" + uid));

        JSONObject clientData = new JSONObject();

        // addParamValue wraps each of these fields, so uid "abc" is sent as "uid":{"value":"abc"}.
        // The hashed uid goes out both as uid and as login_provider_uid.
        addParamValue(clientData, "uid", "value", uid);
        addParamValue(clientData, "login_provider_uid", "value", uid);
        addParamValue(clientData, "is_site_uid", "value", false);
        addParamValue(clientData, "login_provider", "value", "mi_login");
        // True only when a platform account exists, which is the same test the caller uses to mark
        // the info anonymous.
        boolean isLoginMiaccount = AccountUtils.getAccount(context.getApplicationContext()) != null;
        addParamValue(clientData, "is_login_miaccount", "value", isLoginMiaccount);

        // These three are plain top-level fields of client_data and are not wrapped in a value
        // object.
        clientData.put("device_model_name", Build.MODEL);
        clientData.put("app_code", "MYPLAY-ANDROID");
        clientData.put("update_gigya_skip", true);

        JSONObject params = new JSONObject();
        params.put("method", "signup_login");
        params.put("process", "gigya_login");
        params.put("client_data", clientData);

        String address = AddressConstants.IS_STAGING ? ADDRESS_STAGING : ADDRESS_FORMAL;

        String response = null;
        try {
            NetworkUtil.ConnectionWriter is = NetworkUtil.fromString(params.toString());
            Map<String, String> headers = getHeaderWithoutUserId();
            NetworkUtil.Result result = NetworkUtil.doHttpPost(address, is, headers);
            // nothing response.
            if (result == null || result.mContent == null || "".equals(result.mContent)) {
                return null;
            }
            response = StreamHelper.toString(result.mContent);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // After an IOException the response is still null, so parseInfo returns null.
        return parseInfo(response, uid);
    }

    private Map<String, String> getHeaderWithoutUserId() {
        Map<String, String> headers = new HashMap<String, String>(2);
        // The header carries MD5.MD5_32 of the constant key rather than the key itself. No user id
        // is sent in the headers.
        headers.put("API-KEY", MD5.MD5_32(SECRET_KEY));
        headers.put("PRODUCT", "MIMUSIC");
        return headers;
    }

    private HungamaAccountInfo parseInfo(String response, String uid) {
        if (response == null) return null;

        HungamaAccountInfo accountInfo = null;
        try {
            // Two parsers are used. org.json walks down to result.data, and fastjson then binds
            // that object's text onto HungamaAccountInfo. A missing result or data throws a
            // JSONException, which is caught below and leaves the info null.
            org.json.JSONObject resData = new org.json.JSONObject(response);
            accountInfo = JSON.parseObject(resData.getJSONObject(
                    "result").getJSONObject("data").toString(),
                    HungamaAccountInfo.class);
            // Records the hashed id used for the request, which HungamaAccountManager later uses
            // as the suffix of the preference key.
            accountInfo.setEncodedMiAccountName(uid);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return accountInfo;
    }

    private void addParamValue(JSONObject params, String key, String secondKey, Object secondValue) {
        // The initial capacity is 1 because each wrapper holds a single entry.
        JSONObject temp = new JSONObject(1);
        temp.put(secondKey, secondValue);
        params.put(key, temp);
    }
}
