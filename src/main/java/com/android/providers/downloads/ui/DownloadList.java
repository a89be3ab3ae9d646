/*
 * Hosts the download list screen: the activity shows a layout with a container, adds a
 * MobileFragment into it and darkens the status bar. It also records the action mode reported
 * through ActivityLayout.ActionModeCallback, so that Back ends a selection mode before it leaves
 * the screen.
 */
package com.android.providers.downloads.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;

import com.android.providers.downloads.ui.fragment.MobileFragment;
import com.miui.player.R;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.view.ActivityLayout;

public class DownloadList extends AppCompatActivity implements ActivityLayout.ActionModeCallback{

    public static final String TAG = "DownlaodList";

    private MobileFragment mMobileFragment;
    /**
     * Non-null only between onActionModeStart and onActionModeFinish; onBackPressed reads it to
     * decide what Back does.
     */
    private ActionMode mActionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        View rootView = inflater.inflate(R.layout.downloadmanagerui_filter_bar, null);
        setContentView(rootView);

        mMobileFragment = new MobileFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.container,mMobileFragment).commit();
        StatusBarHelper.setStateBarDark(getWindow());
    }

    @Override
    public void onActionModeStart(ActionMode mode) {
        mActionMode = mode;
    }

    @Override
    public void onActionModeFinish(ActionMode mode) {
        mActionMode = null;
    }

    @Override
    public void onBackPressed() {
        // While an action mode is open, Back only finishes it and the screen stays.
        if (mActionMode != null){
            mActionMode.finish();
        }else {
            super.onBackPressed();
        }
    }
}
