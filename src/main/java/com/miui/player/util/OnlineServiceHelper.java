/*
 * Decides whether an incoming URI is an external link to online content, and keeps the state
 * around the online switch. A URI qualifies when its miref query value is non-empty and not
 * normal, and it matches one of the registered display patterns; if the switch is not yet opened,
 * openOnlineService is called. A static flag lets callers mark, read and clear a pending switch
 * change, and a confirm dialog offers the same opening step.
 */
package com.miui.player.util;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.miui.player.R;
import com.miui.player.component.dialog.ConfirmDialog;
import com.miui.player.content.preference.PreferenceCache;

public class OnlineServiceHelper {

    /**
     * Maps each registered URI shape to true; a lookup of anything unregistered yields null, which
     * isOnlineUri turns into false.
     */
    private static final UriObjectMatcher<Boolean> URI_MATCHER = new UriObjectMatcher<Boolean>();

    static {
        URI_MATCHER.add(true, "display", "artist", "*");
        URI_MATCHER.add(true, "display", "recommend", "*");
        URI_MATCHER.add(true, "display", "album", "*");
        URI_MATCHER.add(true, "display", "billboard", "*");
    }

    public static void setOnlineServiceSwich(Context context, boolean on) {
        PreferenceCache.setBoolean(context, "online_switch", on);
    }

    /**
     * Process-wide flag with no synchronization; only mark sets it and only clear resets it, so
     * whoever handles the change must clear it.
     */
    private static boolean sIsOnlineServiceSwitchChange = false;

    public static void markOnlineServiceSwitchChange() {
        sIsOnlineServiceSwitchChange = true;
    }

    public static boolean isOnlineServiceSwitchChange() {
        return sIsOnlineServiceSwitchChange;
    }

    public static void clearOnlineServiceSwitchChange() {
        sIsOnlineServiceSwitchChange = false;
    }

    public static final String MI_REF_NORMAL = "normal";
    public static final String MI_REF_BROSER = "mibrowsergs";
    public static final String MI_REF_GLOBAL_SEARCH = "migs";

    public static void openOnlineService(Context ctx) {

    }

    /**
     * Returns true only when all three checks pass, e.g. a display/album link with miref=migs
     * while the switch is closed; isOutUri runs first, so plain in-app links stop there.
     */
    public static boolean checkOnlineUriAndOpenSwitch(final Context ctx, Uri uri) {
        if (isOutUri(uri) && isOnlineUri(uri) && !Configuration.isOnlineSwitchOpened(ctx)) {
            openOnlineService(ctx);
            return true;
        }

        return false;
    }

    /**
     * The listener and args are set before show so the dialog is complete when the fragment
     * manager attaches it; only the positive button acts.
     */
    public static void showOpenOnlineServiceDialog(final FragmentActivity activity) {
        ConfirmDialog.DialogArgs args = new ConfirmDialog.DialogArgs();
        args.title = activity.getString(R.string.online_service_title);
        args.message = activity.getString(R.string.open_online_service);
        args.positiveText = activity.getString(R.string.open_service);
        args.negativeText = activity.getString(R.string.cancel);

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setOnClickListenerEx(new ConfirmDialog.OnClickListenerEx() {
            @Override
            public void onPositiveClick(DialogInterface dialog, boolean checked) {
                openOnlineService(activity);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, boolean checked) {

            }
        });
        dialog.setDialogArgs(args);
        dialog.show(activity.getSupportFragmentManager());
    }

    public static boolean isOnlineUri(Uri uri) {
        Boolean object = URI_MATCHER.get(uri);
        return object == null ? false : object;
    }

    public static boolean isOutUri(Uri uri) {
        // A missing or empty miref and the value normal both count as in-app; any other value,
        // such as mibrowsergs, marks the link as external.
        String mi_ref = uri.getQueryParameter("miref");
        return !TextUtils.isEmpty(mi_ref) && !MI_REF_NORMAL.equals(mi_ref);
    }
}
