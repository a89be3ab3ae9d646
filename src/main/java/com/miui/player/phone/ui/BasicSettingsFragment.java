/*
 * Shows the player's settings screen from an XML preference resource, loading each checkbox's
 * state from PreferenceCache and writing changes back. The sleep entry is the exception: toggling
 * it starts or cancels the playback service's sleep timer. The version entry shows the installed
 * version name and code, plus a red "new" marker that follows RedNewIconHelper only while the
 * fragment is resumed. The listener is added in onResume and removed in onPause, so those two must
 * stay paired. The agreement and privacy entries open their URLs in a viewer app, and page time is
 * tracked between resume and pause.
 */
package com.miui.player.phone.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.view.View;

import com.miui.player.R;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.preference.RedNewIconPreference;
import com.miui.player.preference.SleepPreference;
import com.miui.player.util.RedNewIconHelper;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.vip.AccountPermissionHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackPage;

public class BasicSettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        AccountPermissionHelper.AccountPermissionListener {
    static final String TAG = "BasicSettingsFragment";

    private static final String KEY_PRIVACY_POLICY = "privacy_policy";
    private static final String KEY_USER_AGREEMENT = "user_agreement";
    private static final String KEY_VERSION = "version";

    private RedNewIconPreference mPreVersion;
    private SleepPreference mPreSleep;
    /**
     * Non-null only between onResume and onPause, which lets onPause tell whether there is a
     * listener to remove.
     */
    private RedNewIconHelper.Item.DisplayListener mVersionDisplayListener = null;
    private long mTimeLastClickVersion = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity ctx = getActivity();
        // The preferences must be inflated first, otherwise the recursive init and the
        // findPreference lookups below would find nothing.
        addPreferencesFromResource(R.xml.music_service_and_settings_preferences);
        initPreference(ctx, getPreferenceScreen());
        // Changes to this entry reach onPreferenceChange, which falls through to storing the new
        // value under its key.
        findPreference("agree_music_user_term").setOnPreferenceChangeListener(this);
        findPreference(KEY_USER_AGREEMENT).setOnPreferenceClickListener(this);
        findPreference(KEY_PRIVACY_POLICY).setOnPreferenceClickListener(this);
        // The cast only succeeds if the XML declares the version entry as a RedNewIconPreference.
        mPreVersion = (RedNewIconPreference)findPreference(KEY_VERSION);
        mPreVersion.setSummary(getVersionInfo());
        mPreSleep = (SleepPreference) findPreference(SleepPreference.KEY);
        mPreSleep.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setPadding(0, 0, 0, 0);
        view.setBackgroundColor(getResources().getColor(R.color.music_background_color));
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

    }

    /**
     * Walks the tree depth first. For example, a category holding checkbox "x" recurses into the
     * category, then sets "x" checked from the boolean stored under "x".
     */
    private void initPreference(Context ctx, Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pg = (PreferenceGroup) p;
            final int N = pg.getPreferenceCount();
            for (int i = 0; i < N; i++) {
                initPreference(ctx, pg.getPreference(i));
            }
        } else if (p instanceof CheckBoxPreference) {
            CheckBoxPreference cp = (CheckBoxPreference) p;
            cp.setChecked(PreferenceCache.getBoolean(ctx, cp.getKey()));
        } else {
            checkPreferenceType(p);
        }
    }

    // Only these keys may appear without a stored checkbox value
    private void checkPreferenceType(Preference p) {
        // Any other entry that is neither a group nor a checkbox makes onCreate throw, so a new
        // non-checkbox entry needs its key added to this list.
        if ("agree_music_user_term".equals(p.getKey())
                || KEY_VERSION.equals(p.getKey())
                || KEY_PRIVACY_POLICY.equals(p.getKey())
                || KEY_USER_AGREEMENT.equals(p.getKey())
                ) {
        } else {
            throw new IllegalStateException("Preference is not init: key=" + p.getKey());
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        MusicTrackPage.trackPageTimeStart(getActivity(), "设置页");

        // 禁止点击Version
        mPreVersion.setOnPreferenceClickListener(null);
        // Sets the marker from the current state before subscribing, so the entry is correct even
        // if no change event ever arrives.
        refreshPreVersion(RedNewIconHelper.shouldDisplay("basic_settings_preference_version"));
        mVersionDisplayListener = new RedNewIconHelper.Item.DisplayListener() {
            @Override
            public void onChange(boolean visible) {
                refreshPreVersion(visible);
            }
        };
        // A fresh listener is registered on each resume; the matching removal in onPause uses the
        // same instance stored in the field.
        RedNewIconHelper.getItem("basic_settings_preference_version").addListener(mVersionDisplayListener);
        // The sleep entry shows the timer state and remaining time of the playback service.
        mPreSleep.setService(ServiceProxyHelper.getService());
        mPreSleep.refreshTime();
    }


    @Override
    public void onPause() {
        // Clearing the field after removal keeps a repeated onPause from trying to remove the same
        // listener twice.
        if (mVersionDisplayListener != null) {
            RedNewIconHelper.getItem("basic_settings_preference_version").removeListener(mVersionDisplayListener);
            mVersionDisplayListener = null;
        }
        super.onPause();
        MusicTrackPage.trackPageTimeEnd("设置页");
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (KEY_USER_AGREEMENT.equals(preference.getKey())) {
            openWebview(getString(R.string.user_agreement_url));
        } else if (KEY_PRIVACY_POLICY.equals(preference.getKey())) {
            openWebview(getString(R.string.privacy_policy_url));
        }
        // Returning false lets the preference carry on with its default click handling, such as an
        // intent declared for it.
        return false;
    }

    private void openWebview(String url) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(Uri.parse(url));
        startActivity(it);
    }

    /**
     * Builds text like "<current_version label> 2.1-210" for versionName "2.1" and versionCode
     * 210. If the package lookup fails, only the label and a trailing space remain.
     */
    private CharSequence getVersionInfo() {
        Context ctx = getActivity();
        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getString(R.string.current_version));
        try {
            sb.append(' ');
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            sb.append(pi.versionName);
            sb.append('-');
            sb.append(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            MusicLog.e(TAG, "get version error", e);
        }
        return sb.toString();
    }

    private static final long CLICK_VERSION_MIN_INTERVAL = 5000L;

    private void refreshPreVersion(boolean on) {
        mPreVersion.setRedNewIconVisible(on);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        FragmentActivity ctx = getActivity();
        String key = preference.getKey();
        // With a stored "sleep_time" of 30, checking passes 30 minutes to the service and
        // unchecking passes 0. Returning false makes the widget reject the toggle.
        if (SleepPreference.KEY.equals(key)) {
            // Checking starts the timer for the stored minutes, unchecking cancels it. The entry
            // keeps showing the service's state, so the stored check state is left alone.
            mPreSleep.setSleepTimeInMinutes((Boolean) newValue ? PreferenceCache.getInt(ctx, "sleep_time") : 0);
            mPreSleep.refreshTime();
            return false;
        }
        // Every other key is persisted as is, and returning true lets the widget take the new
        // value.
        PreferenceCache.put(ctx, key, newValue);
        return true;
    }

    @Override
    public void onRefreshFinished() {
    }

}
