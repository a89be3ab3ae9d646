/*
 * Fetches configs from a service found by intent action and package, running the call
 * asynchronously through RemoteMethodInvoker with that intent. The reply is a JSON array of
 * objects each carrying a ct field. It goes to the listener first and is then cached per type
 * under package name plus ct. An empty reply, or a failure before delivery, hands the listener the
 * cached configs instead. Unlike the HTTP path, this path stores neither intervals nor the fetch
 * time.
 */
package com.xiaomi.ad.mediationconfig.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.ad.mediationconfig.internal.utils.AndroidUtil;
import com.xiaomi.ad.mediationconfig.internal.utils.MLog;
import com.xiaomi.ad.mediationconfig.internal.utils.RemoteMethodInvoker;

import java.security.InvalidParameterException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通过msa服务获取云控内容
 *
 */
class MediationConfigRemote {
    private static volatile MediationConfigRemote instance;
    private Context context;


    /**
     * Unlike MediationConfigCache, a null context throws here. The singleton keeps the application
     * context, so holding it does not pin an Activity.
     */
    public static MediationConfigRemote getInstance(Context context) {
        if (context == null) {
            MLog.e(MediationConfigManager.TAG, "the param context can not be null");
            throw new InvalidParameterException("the param context can not be nul");
        }
        if (instance == null) {
            synchronized (MediationConfigRemote.class) {
                if (instance == null) {
                    instance = new MediationConfigRemote(context);
                }
            }
        }
        return instance;
    }

    private MediationConfigRemote(Context context) {
        this.context = context.getApplicationContext();
        // The staging broadcast is sent only once, when the singleton is built, so setting
        // sUseStaging afterwards does not send it.
        sendStagingBroadcast();
    }


    /**
     * True when at least one service matches the action and package from buildServiceIntent.
     */
    public boolean isServiceSupport(Context context) {
        Intent intent = buildServiceIntent();
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList
                = packageManager.queryIntentServices(intent, 0);
        if (resolveInfoList == null || resolveInfoList.isEmpty()) {
            return false;
        }
        return true;
    }

    private Intent buildServiceIntent() {
        Intent intent = new Intent();
        intent.setAction("miui.intent.action.MSA_MEDIATON_CONFIG");
        // Setting the package makes the intent match only services of that package.
        intent.setPackage(AndroidUtil.getMsaPackageName(context));
        return intent;
    }

    /**
     * request msa service
     *
     * @param sdkVersion
     * @param configKeys
     */
    public void requestCloudConfig(final int sdkVersion, final String[] configKeys, final String channel, final MediationConfigManager.OnGetConfigListener listener) {
        RemoteMethodInvoker<String, IMediationConfigProxy> remoteMethodInvoker = new RemoteMethodInvoker<String, IMediationConfigProxy>(context, IMediationConfigProxy.class) {
            @Override
            public String innerInvoke(IMediationConfigProxy proxy) throws RemoteException {
                Context context = MediationConfigRemote.this.context;
                // Records whether the listener was already called, so an error while caching the
                // reply does not cause a second callback.
                boolean delivered = false;
                try {
                    String config = proxy.getCloudConfig(context.getPackageName(), AndroidUtil.getAppVersion(context), sdkVersion, configKeys, channel);
                    if (TextUtils.isEmpty(config)) {
                        // An empty reply is treated as no data and answered from cache.
                        listener.onGetConfig(MediationConfigManager.getLocalConfig(context, configKeys));
                    } else {
                        // The listener is called before caching, so the caller gets the reply even
                        // if parsing it for the cache fails.
                        listener.onGetConfig(config);
                        delivered = true;
                        // cache each config by ct
                        JSONArray jsonArray = new JSONArray(config);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            String ct = obj.getString("ct");
                            String key = context.getPackageName() + ct;
                            MediationConfigCache.getInstance(context).save(key, obj.toString());
                        }
                    }
                } catch (Exception e) {
                    // Any failure before the reply is delivered falls back to the cached
                    // configs.
                    MLog.e(MediationConfigManager.TAG, "requestCloudConfig", e);
                    if (!delivered) {
                        listener.onGetConfig(MediationConfigManager.getLocalConfig(context, configKeys));
                    }
                }
                // The return value carries nothing; results travel only through the listener.
                return null;
            }
        };
        remoteMethodInvoker.invokeAsync(buildServiceIntent());
    }

    /**
     * sendbroadcast for set staging
     */
    private void sendStagingBroadcast() {
        if (MediationConfigManager.sUseStaging) {
            Intent intent = new Intent("com.xiaomi.ad.intent.STAGING_ON");
            context.sendBroadcast(intent);
        }
    }


}
