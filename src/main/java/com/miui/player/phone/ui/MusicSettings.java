/*
 * A settings screen that shows the basic settings fragment under a custom navigator bar. It also
 * serves as a login host: it stores a callback given by AccountUtils and calls it when the login
 * request returns.
 */
package com.miui.player.phone.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.player.R;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.view.NavigatorView;
import com.xiaomi.music.account.AccountUtils;

public class MusicSettings extends AppCompatActivity implements AccountUtils.Loginable {
    private AccountUtils.LoginCallback mLoginCallback = null;
    private static final int REQUEST_CODE_LOGIN = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is made translucent before super.onCreate and before the layout is set.
        StatusBarHelper.setTranslucentStatus(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_setting);
        // The settings content is a BasicSettingsFragment added to the container.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, Fragment.instantiate(this, BasicSettingsFragment.class.getName())).commit();

        initActionBar((ViewGroup) findViewById(R.id.actionbar));
        StatusBarHelper.setStateBarDark(getWindow());
    }

    private void initActionBar(ViewGroup actionBar) {
        NavigatorView navigatorView = (NavigatorView) LayoutInflater.from(actionBar.getContext()).inflate(R.layout.navigator_bar, actionBar, false);
        actionBar.addView(navigatorView);
        // Pads the action bar by the status bar height, since the status bar is translucent and
        // the content draws under it.
        StatusBarHelper.setViewPaddingWithStatusBar(actionBar);
        navigatorView.setOption(7);
        navigatorView.setTitle(R.string.service_and_settings);
        navigatorView.setOnHomeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home button acts exactly like the back button.
                onBackPressed();
            }
        });
    }

    @Override
    public void setLoginCallback(AccountUtils.LoginCallback loginCallback) {
        mLoginCallback = loginCallback;
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE_LOGIN;
    }

    @Override
    public AccountUtils.LoginCallback getLoginCallback() {
        return mLoginCallback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The callback runs for any result of the login request, including a cancel, and the
        // callback decides what the result means.
        if (requestCode == REQUEST_CODE_LOGIN) {
            AccountUtils.LoginCallback callback = getLoginCallback();
            if (callback != null) {
                callback.onResponse();
            }
        }
    }
}
