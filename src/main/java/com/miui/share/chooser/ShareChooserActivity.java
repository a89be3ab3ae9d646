/*
 * Hosts the share chooser when it runs as its own screen. onCreate reads a config bundle and a
 * share intent from the launching intent and hands them to ShareChooserManager to build and show
 * the chooser dialog. The dialog later calls prepareShareList to rebuild its entries from the same
 * stored intent and config. Results from any started activity go to AuthResultManager, after which
 * this activity finishes.
 */
package com.miui.share.chooser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.miui.share.AuthResultManager;

import java.util.ArrayList;

@Deprecated
public class ShareChooserActivity extends AppCompatActivity   {
    private Bundle mShareConfig;
    private Intent mShareIntent;

    public void onCreate(Bundle bundle) {
        // Saved fragment state is not restored; the chooser dialog below is rebuilt from the intent.
        super.onCreate(null);
        // Both fields must be set before the dialog is shown, because the dialog's package-change
        // rebuild reads them back through prepareShareList.
        mShareConfig = getIntent().getBundleExtra("com.miui.share.extra.config");
        mShareIntent = getIntent().getParcelableExtra("com.miui.share.extra.intent");
        ShareChooserManager.showShareChooserDialog(this, mShareIntent, mShareConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded before finish(), so the auth handler sees it even though any
        // result ends this host activity.
        AuthResultManager
                .getInstance().handleAuthResult(requestCode, resultCode, data);
        finish();
    }

    public ArrayList<ShareInfo> prepareShareList() {
        return ShareChooserManager.prepareShareList(this, mShareIntent, mShareConfig);
    }
}
