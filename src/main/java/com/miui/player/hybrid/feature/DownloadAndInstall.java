package com.miui.player.hybrid.feature;

import android.text.TextUtils;

import com.miui.player.download.DownloadAndInstallApk;
import com.xiaomi.music.hybrid.Callback;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.parser.JSON;

/**
 * Downloads an app (DownloadAndInstallApk.AppInfo) with the download manager and installs it once
 * it is downloaded; each step is answered with its status: 1 downloading, 2 installing, 3
 * installed, 0 done without install.
 */
@JsFeature(APILevel = 2, mode = 4)
public final class DownloadAndInstall extends AbsHybridFeature {

    @JsFeatureType
    static final class JsResult {
        public int status;
    }

    @Override
    protected void invokeCallback(Request request) {
        Callback callback = request.getCallback();
        DownloadAndInstallApk.AppInfo info = JSON.parseObject(request.getRawParams(), DownloadAndInstallApk.AppInfo.class);
        if (info == null || TextUtils.isEmpty(info.downloadUrl)) {
            callback(callback, response(10002, "params=" + request.getRawParams()));
            return;
        }
        DownloadAndInstallApk.startDownload(request.getNativeInterface().getActivity(), info,
                DownloadAndInstallApk.APK_MIME, null, callback);
        callback(callback, 1);
    }

    public static void callback(Callback callback, int status) {
        JsResult result = new JsResult();
        result.status = status;
        callback(callback, success(result));
    }
}
