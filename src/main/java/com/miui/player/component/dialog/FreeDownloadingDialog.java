/*
 * Dialog fragment shown while a free download runs. It displays the song title and album art,
 * hosts an ad frame and tells a DownloadCheckListener to continue. onCreateDialog binds the views,
 * initView wires the close button, and initData starts the local album load and the ad request.
 * Either the close click or the ad frame's load result calls onDownloadContinue(false) at most
 * once, guarded by mIsDownloadComplete. On the ad path, the album is also fetched over the network
 * if local art was missing. setDownloadData and setDownloadCheckListener must be called before the
 * dialog is created, since initData and the click handlers read them. The lifecycle callbacks
 * forward resume, pause, stop and recycle to the ad frame.
 */
package com.miui.player.component.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.android.providers.downloads.ui.view.RoundedImageView;
import com.android.volley.VolleyError;
import com.miui.player.R;
import com.miui.player.content.Filter;
import com.miui.player.content.GlobalIds;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.download.MusicDownloader;
import com.miui.player.meta.ImageManager;
import com.miui.player.phone.view.DownloadingAdFrame;
import com.miui.player.util.ViewInjector;
import com.miui.player.util.volley.LocalResourceHandler;
import com.miui.player.util.volley.VolleyHelper;
import com.miui.player.vip.DownloadVipHelper;
import com.xiaomi.miglobaladsdk.interstitialad.InterstitialAdManager;
import com.xiaomi.music.online.model.ResourceSearchInfo;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * 免费下载时的 dialog
 */
public class FreeDownloadingDialog extends DialogFragment implements DownloadingAdFrame.OnAdLoadFinishListener {
    public static final String TAG = "FreeDownloadingDialog";
    @BindView(R.id.message)
    TextView mTvMessage;
    @BindView(R.id.song_name)
    TextView mTvSongName;
    @BindView(R.id.progress_area)
    ViewGroup mProgressArea;
    @BindView(R.id.tv_progress)
    TextView mTvProgress;
    @BindView(R.id.tv_progress_detail)
    TextView mTvProgressDetail;
    @BindView(R.id.close)
    ImageView mIvClose;
    @BindView(R.id.iv_result)
    ImageView mIvResult;
    @BindView(R.id.album_ad_frame)
    DownloadingAdFrame mDownloadAdFrame;
    @BindView(R.id.album_image)
    RoundedImageView mAlbumView;

    /**
     * Not bound by annotation; initView looks it up by android.R.id.progress.
     */
    ProgressBar mProgressBar;
    private MusicDownloader.DownloadOne mDownloadOne;
    private DownloadVipHelper.DownloadCheckListener mDownloadCheckListener;
    private Dialog mDialog;
    private Disposable mDisposable;
    /**
     * One-shot guard so onDownloadContinue fires once, whichever of the close button or the ad
     * result comes first.
     */
    private boolean mIsDownloadComplete;
    private InterstitialAdManager mInterstitialAdManager;
    private boolean mInterstitialAdLoaded = false;
    /**
     * True only when a real album image, not the default placeholder, has been shown;
     * onAdLoadFinished reads it to decide on a network fetch.
     */
    private boolean mLoadAlbumImageSuccess;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        View view = LayoutInflater.from(activity).inflate(R.layout.free_downloading_dialog, null, false);
        // Binding must come before initView and initData, which use the bound fields.
        ViewInjector.bind(this, view);
        initView(view);
        initData(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Light_Dialog_Transparent);

        builder.setView(view);
        mDialog = builder.create();
        // Touches outside do not dismiss the dialog, leaving the close button as the visible way
        // out.
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null && getDialog().getWindow() != null) {
            final Window window = getDialog().getWindow();
            // A transparent window background lets the layout's own shape show instead of the
            // theme's frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            // Fixed width from a dimension resource; the height wraps the content.
            params.width = getActivity().getResources().getDimensionPixelSize(R.dimen.free_download_dialog_width);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDownloadAdFrame != null) {
            mDownloadAdFrame.resume();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancels any pending ad request so no result arrives after dismissal.
        if (mDownloadAdFrame != null) {
            mDownloadAdFrame.clearAdRequest();
        }
        // The interstitial is shown only if it was flagged as loaded and the manager reports it
        // ready.
        if (mInterstitialAdLoaded) {
            if (mInterstitialAdManager != null && mInterstitialAdManager.isReady()) {
                mInterstitialAdManager.showAd();
            }
        }
    }

    @Override
    public void onPause() {
        if (mDownloadAdFrame != null) {
            mDownloadAdFrame.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mDownloadAdFrame != null) {
            mDownloadAdFrame.stop();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Releases the subscription, the ad frame resources and the dialog before the view
        // hierarchy goes away.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
        if (mDownloadAdFrame != null) {
            mDownloadAdFrame.recycle();
        }
        if (null != mDialog) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroyView();
    }

    public void setDownloadCheckListener(DownloadVipHelper.DownloadCheckListener listener) {
        mDownloadCheckListener = listener;
    }

    public void setDownloadData(MusicDownloader.DownloadOne downloadOne) {
        mDownloadOne = downloadOne;
    }

    private void initView(View view) {
        mTvMessage.setText(R.string.download_processing);
        mProgressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        mIvClose.setImageResource(R.drawable.ic_download_back_down);

        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue is signalled only if the ad result has not already done it; the dialog
                // is dismissed either way.
                if (!mIsDownloadComplete) {
                    mIsDownloadComplete = true;
                    if (mDownloadCheckListener != null) {
                        mDownloadCheckListener.onDownloadContinue(false);
                    }
                }
                dismiss();
            }
        });

        // Hidden until onAdLoadFinished reports success; it stays INVISIBLE, not GONE, so its
        // space is kept.
        mDownloadAdFrame.setVisibility(View.INVISIBLE);
    }

    private void initData(Context context) {
        if (mDownloadOne != null) {
            mTvSongName.setText(mDownloadOne.mValue.mTitle);
        }
        // The album load starts before the ad request, so the art can already be set when the ad
        // result arrives.
        loadLocalAlbumImage();

        mDownloadAdFrame.setAdLoadFinishedListener(this);
        // Starts the ad load; the result comes back through onAdLoadFinished.
        mDownloadAdFrame.getPlayAd();
    }

    @Override
    public void onAdLoadFinished(boolean success) {
        MusicLog.i(TAG, "onAdLoadFinished Load Success:" + success + "; mIsDownloadComplete = " + mIsDownloadComplete);
        // A failed load leaves the frame invisible, but the download still continues below.
        mDownloadAdFrame.setVisibility(success ? View.VISIBLE : View.INVISIBLE);
        if (!mIsDownloadComplete) {
            mIsDownloadComplete = true;
            if (mDownloadCheckListener != null) {
                mDownloadCheckListener.onDownloadContinue(false);
            }
            // A network album fetch happens only on this first completion, and only if local art
            // was missing or the default.
            if (mAlbumView != null && !mLoadAlbumImageSuccess) {
                requestAlbum();
            }
        }
    }

    /**
     * Download state with the total and transferred sizes.
     */
    public class ProgressInfo {
        public int status;
        public long totalSize;
        public long progressSize;

        public ProgressInfo(int status, long totalSize, long progressSize) {
            this.status = status;
            this.totalSize = totalSize;
            this.progressSize = progressSize;
        }
    }

    private void loadLocalAlbumImage() {
        // Does nothing without download data or once the fragment has no activity.
        if (mDownloadOne != null && getActivity() != null) {
            new AsyncTaskExecutor.LightAsyncTask<Void, Bitmap>() {
                private boolean mIsDefaultAlbum;

                @Override
                protected Bitmap doInBackground(Void aVoid) {
                    Bitmap bitmap = null;
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Decodes a square bitmap whose side comes from a dimension resource.
                        int size = activity.getResources().getDimensionPixelSize(R.dimen.bluetooth_devices_album_size);
                        // Options are borrowed from a pool and returned right after the decode.
                        MediaBitmapFactory.BitmapExtraOptions options = MediaBitmapFactory.BitmapExtraOptions.Pool.acquire();
                        options.mSuggestWidth = size;
                        options.mSuggestHeight = size;
                        bitmap = ImageManager.getDisplayedAlbum(activity, GlobalIds.getSource(mDownloadOne.mValue.mGlobalId), mDownloadOne.mValue.mAlbum,
                                mDownloadOne.mValue.mArtist, mDownloadOne.mValue.mPath, true, options);

                        MediaBitmapFactory.BitmapExtraOptions.Pool.release(options);
                        // Falls back to the default artwork and marks it as such, so
                        // mLoadAlbumImageSuccess stays false.
                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.nowplaying_album_default);
                            mIsDefaultAlbum = true;
                        }
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // The result is dropped if the fragment was detached while decoding ran in the
                    // background.
                    if (bitmap != null && getActivity() != null && isAdded()) {
                        if (bitmap.isRecycled()) {
                            MusicLog.e(TAG, "send a recycled bitmap to RemoteControlClient");
                            return;
                        }
                        mAlbumView.setImageBitmap(bitmap);
                        // Default artwork does not count as success, so a later ad result can
                        // still trigger requestAlbum.
                        mLoadAlbumImageSuccess = !mIsDefaultAlbum;
                    }
                }

            }.execute(null);
        }
    }

    private void requestAlbum() {
        // Returns early when no local song matches the download's global id.
        ResourceSearchInfo resourceSearchInfo = newResourceSearchInfo(1);
        if (resourceSearchInfo == null) {
            return;
        }
        VolleyHelper.requestFile(LocalResourceHandler.get().getUrl(resourceSearchInfo, 0, 0), null,
                new VolleyHelper.ResponseListener() {
                    @Override
                    public void onResponse(VolleyError error, boolean isResponseSuccess) {
                        // Reloads the local album image on any response, success or error.
                        loadLocalAlbumImage();
                    }
                }, false);
    }

    /**
     * Returns null when there is no download data or the song is not found locally.
     */
    synchronized ResourceSearchInfo newResourceSearchInfo(int type) {
        if (mDownloadOne == null) {
            return null;
        }

        Song track = loadSong(mDownloadOne.mValue.mGlobalId);
        if (track != null) {
            return ResourceSearchInfo.create(type, track);
        }
        return null;
    }

    /**
     * Queries the local audio table by global_id and returns the first matching row. An invalid
     * id, a null result or no rows gives null.
     */
    static Song loadSong(final String globalId) {

        if (GlobalIds.isValid(globalId)) {
            Filter filter = new Filter();
            filter.setSelection("global_id=?");
            filter.setSelectionArgs(new String[] { globalId });
            com.xiaomi.music.model.Result<List<Song>> result = SongQuery.query(SongQuery.URI_AUDIOS, filter);
            if (result != null && result.mData != null && !result.mData.isEmpty()) {
                return result.mData.get(0);
            }
        }
        return null;
    }
}
