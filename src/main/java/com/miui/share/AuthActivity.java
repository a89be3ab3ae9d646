/*
 * Hosts one share run. onCreate passes the flag, the config bundle and the wrapped share intent to
 * ShareDelegateManager.share, which may finish the activity at once. Otherwise a launched flow's
 * result arrives in onActivityResult, goes to AuthResultManager and then closes the activity.
 */
package com.miui.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AuthActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int flag = getIntent().getIntExtra("com.miui.share.extra.flag", 0);
        ShareDelegateManager.share(flag, this, getIntent().getBundleExtra("com.miui.share.extra.config"),
                (Intent) getIntent().getParcelableExtra("com.miui.share.extra.intent"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AuthResultManager.getInstance().handleAuthResult(requestCode, resultCode, data);
        finish();
    }

}
