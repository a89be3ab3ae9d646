/*
 * Installs BlockCanary main-thread block monitoring for an application, using a custom context
 * that supplies the qualifier, watched package, block threshold, duration and output path. install
 * builds that context, installs it and starts monitoring in one call.
 */
package com.miui.player.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.github.moduth.blockcanary.BlockCanary;
import com.github.moduth.blockcanary.BlockCanaryContext;
import com.github.moduth.blockcanary.internal.BlockInfo;

import java.util.ArrayList;
import java.util.List;

public class BlockCanaryHelper {

    static final String TAG = "BlockCanaryHelper";


    public static void install(Application app) {
        BlockCanary.install(app, new AppBlockCanaryContext(app)).start();
        Log.i(TAG, "install success");
    }

    static final class AppBlockCanaryContext extends BlockCanaryContext {

        final Application mApp;

        public AppBlockCanaryContext(Application app) {
            mApp = app;
        }

        /**
         * Yields "versionCode_versionName_YYB", for example "100_1.0_YYB"; if the package lookup
         * fails, an empty string is returned.
         */
        @Override
        public String provideQualifier() {
            String qualifier = "";
            try {
                PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
                qualifier += info.versionCode + "_" + info.versionName + "_YYB";
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "provideQualifier exception", e);
            }
            return qualifier;
        }

        @Override
        public List<String> concernPackages() {
            List<String> returnList = new ArrayList<String>();
            returnList.add("com.miui.player");
            return returnList;
        }

        @Override
        public List<String> provideWhiteList() {
            return super.provideWhiteList();
        }

        @Override
        public void onBlock(Context context, BlockInfo blockInfo) {
            Log.w(TAG, "find block: " + blockInfo);
        }

        @Override
        public int provideBlockThreshold() {
            return 1000;
        }

        @Override
        public int provideMonitorDuration() {
            return 9999;
        }

        @Override
        public String providePath() {
            return "/blockcanary/";
        }
    }
}
