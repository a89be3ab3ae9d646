/*
 * Decides whether a download may go ahead, asking about a subscription only when the feature
 * region is India. In every other region it calls the listener with true at once. In India the
 * user must be signed in; a progress dialog stays up while permission info is requested on an io
 * thread. The io-thread step sorts a non-VIP user into batch, single-with-free-downloads or
 * single-out and writes that into a shared HungamaDownloadAlertHelper. The main-thread step
 * dismisses the progress dialog, then either continues or shows the matching alert, which leads to
 * the payment page or to a free-download dialog.
 */
package com.miui.player.vip;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.android.providers.downloads.ui.utils.DialogUtils;
import com.miui.player.R;
import com.miui.player.component.HybridUriParser;
import com.miui.player.component.dialog.AlertDialogBuilder;
import com.miui.player.component.dialog.FreeDownloadingDialog;
import com.miui.player.component.dialog.ProgressDialog;
import com.miui.player.content.cache.FreeDownloadInfoCache;
import com.miui.player.download.MusicDownloader;
import com.xiaomi.music.account.AccountUtils;
import com.xiaomi.music.payment.model.PermissionInfo;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.RegionUtil;
import com.xiaomi.music.util.ToastHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class DownloadVipHelper {
    private static final String TAG = "DownloadVipHelper";

    /**
     * A null or empty list only shows a toast and returns, so the listener is never called.
     * Outside India, `l` may be null.
     */
    public static void checkVip(Activity activity, List<MusicDownloader.DownloadOne> downloadList, int operation,
                                DownloadCheckListener l) {
        if(downloadList == null || downloadList.isEmpty()) {
            ToastHelper.toastSafe(activity, R.string.no_downloads);
            return;
        }
        // In the India region, `activity` must be a FragmentActivity, because the cast needs it to
        // reach the support fragment manager for the progress dialog.
        if(RegionUtil.Region.INDIA.isSame(RegionUtil.getFeatureRegion())) {
            checkVipForHungama((FragmentActivity) activity, downloadList, l);
        } else {
            if(l != null) {
                l.onDownloadContinue(true);
            }
        }
    }

    private static void checkVipForHungama(final FragmentActivity activity, final List<MusicDownloader.DownloadOne> downloadOneList, final DownloadCheckListener l) {
        // With no account the login dialog is shown and the listener is not called, so the
        // download simply does not start.
        if(AccountUtils.getAccount(activity) == null) {
            DialogUtils.showLoginDialog(activity);
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog();
        ProgressDialog.DialogArgs args = new ProgressDialog.DialogArgs();
        // The dialog is not cancelable, so the user cannot act again until the permission result
        // arrives and the dialog is dismissed.
        args.cancelable = false;
        args.message = activity.getString(R.string.request_subscription_status);
        progressDialog.setDialogArgs(args);
        progressDialog.show(activity.getSupportFragmentManager());
        // Any list with more than one entry counts as a batch. For example, 3 songs always get the
        // subscribe-only batch alert, whatever the free count is.
        final boolean isBatch = downloadOneList.size() > 1;
        // Only way state passes from the io-thread doOnNext to the main-thread consumer: the first
        // writes mType and mRemainCount, and the second reads them after observeOn.
        final HungamaDownloadAlertHelper alertHelper = new HungamaDownloadAlertHelper();
        AccountPermissionHelper.request().subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<PermissionInfo>() {
                    @Override
                    public void accept(PermissionInfo permissionInfo) throws Exception {
                        // For a VIP, mType stays TYPE_INVALID, and the main-thread consumer
                        // continues without looking at it.
                        if(permissionInfo.mIsVip) {
                            return;
                        }
                        if(isBatch) {
                            alertHelper.mType = HungamaDownloadAlertHelper.TYPE_BATCH;
                            return;
                        }
                        // The free-download count decides the single-song case. For example, 2
                        // left gives TYPE_SINGLE with mRemainCount 2, while 0 or less gives
                        // TYPE_SINGLE_OUT.
                        int remainCount = FreeDownloadInfoCache.instance().getRemainCount();
                        MusicLog.i(TAG, "FreeDownloadInfoCache getRemainCount: "+remainCount);
                        if(remainCount > 0) {
                            alertHelper.mType = HungamaDownloadAlertHelper.TYPE_SINGLE;
                            alertHelper.mRemainCount = remainCount;
                        } else {
                            alertHelper.mType = HungamaDownloadAlertHelper.TYPE_SINGLE_OUT;
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AccountPermissionHelper.getObserver(new Consumer<PermissionInfo>() {
                    // Runs on the main thread after the io-thread classification, so it can touch
                    // dialogs and read alertHelper.
                    @Override
                    public void accept(PermissionInfo permissionInfo) throws Exception {
                        // Dismissing can throw if the fragment state is gone. The error is only
                        // logged, so the decision below still runs.
                        try {
                            progressDialog.dismissAllowingStateLoss();
                        } catch (Exception e) {
                            MusicLog.e(TAG, "", e);
                        }
                        if(permissionInfo.mIsVip) {
                            l.onDownloadContinue(true);
                        } else {
                            switch (alertHelper.mType) {
                                case HungamaDownloadAlertHelper.TYPE_BATCH:
                                    showHungamaDownloadBatchAlert(activity);
                                    break;
                                case HungamaDownloadAlertHelper.TYPE_SINGLE:
                                    showHungamaFreeDownloadAlert(activity, l, alertHelper.mRemainCount, downloadOneList.get(0));
                                    break;
                                case HungamaDownloadAlertHelper.TYPE_SINGLE_OUT:
                                    showHungamaFreeDownloadOutAlert(activity);
                                    break;
                            }
                        }
                    }
                }));
    }

    /**
     * Alert for a non-VIP batch download. Only the positive button does anything, opening the
     * payment page; cancel just closes it.
     */
    private static void showHungamaDownloadBatchAlert(final Activity activity) {
        // The activity may have finished while the permission request ran, so no dialog is built
        // for a dead window.
        if(activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(R.string.download)
                .setMessage(R.string.hungama_batch_download_alert_summary)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.hungama_subscribe_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startHungamaPaymentPage(activity);
                    }
                });
        // Showing can still fail with BadTokenException if the window token went away after the
        // check above. It is logged and nothing is shown.
        try {
            builder.show();
        }catch (WindowManager.BadTokenException e) {
            MusicLog.e(TAG, "show subscribe dialog error", e);
        }
    }

    /**
     * Offers a free download of one song. In the plural message, remainCount is both the quantity
     * and the first format argument, and the song title is the second.
     */
    private static void showHungamaFreeDownloadAlert(final Activity activity, final DownloadCheckListener l, final int remainCount, final MusicDownloader.DownloadOne downloadOne) {
        if(activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(R.string.download)
                .setMessage(activity.getResources().getQuantityString(R.plurals.Nhungama_free_download_summary, remainCount, remainCount, downloadOne.mValue.mTitle))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records the song's global id as downloading before the dialog opens. The
                        // listener is passed to FreeDownloadingDialog, which decides whether the
                        // download goes on; it uses the framework fragment manager.
                        FreeDownloadInfoCache.instance().saveDownloadingSong(downloadOne.mValue.mGlobalId);
                        FreeDownloadingDialog freeDownloadingDialog = new FreeDownloadingDialog();
                        freeDownloadingDialog.setDownloadData(downloadOne);
                        freeDownloadingDialog.setDownloadCheckListener(l);
                        freeDownloadingDialog.show(activity.getFragmentManager(), "FreeDownloadingDialog");
                    }
                });
        try {
            builder.show();
        }catch (WindowManager.BadTokenException e) {
            MusicLog.e(TAG, "show subscribe dialog error", e);
        }
    }

    /**
     * Shown when a single-song download has no free downloads left; it only offers the subscribe
     * button.
     */
    private static void showHungamaFreeDownloadOutAlert(final Activity activity) {
        if(activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(R.string.download)
                .setMessage(R.string.hungama_free_download_out_summary)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.hungama_subscribe_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startHungamaPaymentPage(activity);
                    }
                });
        try {
            builder.show();
        }catch (WindowManager.BadTokenException e) {
            MusicLog.e(TAG, "show subscribe dialog error", e);
        }
    }

    /**
     * A VIEW intent limited to this app's own package, so the payment URI built from
     * R.string.hungama_pro is handled inside the app.
     */
    private static void startHungamaPaymentPage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(activity.getPackageName());
        intent.setData(HybridUriParser.getPaymentUri(activity.getString(R.string.hungama_pro)));
        activity.startActivity(intent);
    }

    /**
     * Holds the outcome of the io-thread classification until the main thread reads it.
     * mRemainCount is set only for TYPE_SINGLE.
     */
    private static class HungamaDownloadAlertHelper {
        private static final int TYPE_INVALID = 0;
        private static final int TYPE_BATCH = 1;
        private static final int TYPE_SINGLE = 2;
        private static final int TYPE_SINGLE_OUT = 3;
        private int mType = TYPE_INVALID;
        private int mRemainCount = 0;
    }

    /**
     * Called when the download may proceed; this class only ever passes true.
     */
    public interface DownloadCheckListener {
        void onDownloadContinue(boolean allow);
    }
}
